package xmlparser;

/**
 * Keeps the display/id pairs of choice parameters: a choice shows its display text and is
 * stored and searched by its id.
 */
public interface ReplacementManager {
  public void addReplacement(String display, String id);
  public String getDisplayValue(String id);
  public String getIdValue(String display);
}
