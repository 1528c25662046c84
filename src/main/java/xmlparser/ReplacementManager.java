package xmlparser;

public interface ReplacementManager {
  public void addReplacement(String id, String display);
  public String getDisplayValue(String id);
  public String getIdValue(String display);
}
