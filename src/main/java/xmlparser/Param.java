/*
 * Abstract base for one network attribute. generateParameter reads a parameter element, picks the
 * subclass from data_type and fills the shared name, type, required and hide fields. Subclasses
 * build the input and query GUIs, and displayValue turns a stored value into the form that is
 * shown.
 */
package xmlparser;

public abstract class Param
{
  //Parameter types that we support
  public static final String PARAM_TYPE_STRING = "String";
  public static final String PARAM_TYPE_DATE = "Date";
  public static final String PARAM_TYPE_CHOICE = "Choice";
  
  public static final String TRUE_FLAG = "True";
  public static final String FALSE_FLAG = "False";
  
  //Child class interface
  public abstract ParamInputGui createInputGui(AutoPopulator auto);
  public abstract ParamQueryGui createQueryGui();
  public abstract boolean hasDisplayValue();
  
  //Member fields
  protected String name = null;
  protected String type = null;
  protected boolean required = false;
  protected boolean hide = false;
  
  /**
   * data_type must be exactly String, Date or Choice, or an XmlException is thrown; only Choice
   * gets the replacement manager. required is true only for the exact text True.
   */
  public static Param generateParameter(XmlObject elem, ReplacementManager mgr) throws XmlException
  {
    if (!elem.getName().equals("parameter"))
      throw new XmlException("Could not read element parameter");
    
    Param param = null;
    String dataType = elem.getAttribute("data_type").getValue();
    
    if (dataType.equals(PARAM_TYPE_STRING))
      param = new StringParam(elem);
    else if (dataType.equals(PARAM_TYPE_DATE))
      param = new DateParam(elem);
    else if (dataType.equals(PARAM_TYPE_CHOICE))
      param = new ChoiceParam(elem, mgr);
    else
      throw new XmlException("Invalid parameter type : " + dataType);
    
    param.type = dataType;
    param.name = elem.getAttribute("name").getValue();
    param.required = elem.getAttribute("required").getValue().equals(TRUE_FLAG);
    
    try //Might not have hidden flag
    {
      // Any failure here leaves hide false.
      param.hide = elem.getAttribute("hide").getValue().equals(TRUE_FLAG);
    }
    catch (Exception e){}
    
    return param;
  }
  
  /**
   * A Date value is reordered from its character positions. For example, 12312001 gives
   * 2001-12-31. An unknown or null type, or a date value that is null or shorter than eight
   * characters, gives an empty string.
   */
  public static String displayValue(String type, String realValue)
  {
    try
    {
      if (type.equals(PARAM_TYPE_STRING))
        return realValue;
      else if (type.equals(PARAM_TYPE_DATE))
        return new StringBuffer().append(realValue.substring(4, 8)).append("-")
                                 .append(realValue.substring(0, 2)).append("-")
                                 .append(realValue.substring(2, 4)).toString();
      else if (type.equals(PARAM_TYPE_CHOICE))
        return realValue;
    }
    catch (Exception e){}
    return new String("");
  }
  
  public String getName()
  {
    return name;
  }
  public String getType()
  {
    return type;
  }
  public boolean getHide()
  {
    return hide;
  }
  public boolean getRequired()
  {
    return required;
  }
}
