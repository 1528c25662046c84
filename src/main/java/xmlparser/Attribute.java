package xmlparser;

public class Attribute {
  public Attribute(String name, String value) {}
  public String getName() {throw new UnsupportedOperationException("issue 6");}
  public String getValue() {throw new UnsupportedOperationException("issue 6");}
  public String getDisplayValue() {throw new UnsupportedOperationException("issue 6");}
  public Attribute setDisplayValue(String value) {throw new UnsupportedOperationException("issue 6");}
}
