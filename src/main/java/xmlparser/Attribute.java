package xmlparser;

/**
 * One name/value pair of an AttributeSet; the display value stays null until one is set.
 */
public class Attribute
{
  private String name = null;
  private String value = null;
  private String displayValue = null;
  
  public Attribute(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public String getDisplayValue()
  {
    return displayValue;
  }
  
  public Attribute setDisplayValue(String value)
  {
    displayValue = value;
    return this;
  }
}
