package xmlparser;

import ServerGUI.FileSetInfo;

import furi.ServiceManager;

import java.util.Vector;

/**
 * A query as NetworkSpec.encodeQueryValues writes it: an o element with the network_type,
 * i (version) and f attributes, holding one p item per parameter with a q name and an r value.
 * It matches a file set when the network types are equal and every queried parameter matches
 * the set's attribute of that name, by the parameter's type in the network spec:
 * a String is a case-insensitive part of the attribute, a Date query is a start-end range
 * (MMDDYYYY-MMDDYYYY, both ends included) holding the attribute's date, a Choice is its id.
 */
public class SearchParamSet
{
  private String networkType = null;
  private Vector names = new Vector();
  private Vector values = new Vector();
  
  public SearchParamSet(String queryXml) throws XmlException
  {
    XmlObject root = (XmlObject)XmlObject.parse(queryXml).elementAt(0);
    if (!root.getName().equals("o") || root.getAttribute("network_type") == null)
      throw new XmlException("Could not read element o");
    
    networkType = root.getAttribute("network_type").getValue();
    for (int i = 0; i < root.numAttributes(); i++)
    {
      XmlObject item = root.getAttribute(i);
      if (item.getName().equals("p"))
      {
        if (item.getAttribute("q") == null || item.getAttribute("r") == null)
          throw new XmlException("Could not read element p");
        names.add(item.getAttribute("q").getValue());
        values.add(item.getAttribute("r").getValue());
      }
    }
  }
  
  /**
   * Reads the k element that encodeInputValues writes. Text that cannot be read gives an empty
   * set, so the caller always gets one.
   */
  public static AttributeSet generateAttributeSet(String xml)
  {
    try
    {
      return new AttributeSet((XmlObject)XmlObject.parse(xml).elementAt(0));
    }
    catch (Exception e)
    {
      return new AttributeSet();
    }
  }
  
  public String getNetworkType()
  {
    return networkType;
  }
  
  /**
   * Matches a shared file set, with the network spec the main window holds for its type.
   */
  public boolean matches(FileSetInfo fileSet)
  {
    return matches(fileSet.networkType, fileSet.getAttributes(),
                   ServiceManager.getManager().getMainFrame().getNetworkSpec(fileSet.networkType));
  }
  
  /**
   * A queried name the spec does not know, or the set lacks, never matches.
   */
  public boolean matches(String setNetworkType, AttributeSet attributes, NetworkSpec spec)
  {
    if (!networkType.equals(setNetworkType) || attributes == null || spec == null)
      return false;
    
    for (int i = 0; i < names.size(); i++)
    {
      String name = (String)names.elementAt(i);
      String query = (String)values.elementAt(i);
      Param param = spec.getParam(name);
      String value = attributes.getAttributeValue(name);
      if (param == null || value == null)
        return false;
      
      if (param.getType().equals(Param.PARAM_TYPE_STRING))
      {
        if (value.toLowerCase().indexOf(query.toLowerCase()) < 0)
          return false;
      }
      else if (param.getType().equals(Param.PARAM_TYPE_DATE))
      {
        if (!dateInRange(value, query))
          return false;
      }
      else if (!value.equals(query))
        return false;
    }
    
    return true;
  }
  
  /**
   * Dates are MMDDYYYY, compared as YYYYMMDD so that the order is the calendar's; the open
   * ends the query gui writes (00000000, 99999999) stay the lowest and highest.
   */
  private static boolean dateInRange(String date, String range)
  {
    int dash = range.indexOf("-");
    if (dash < 0 || date.length() != 8)
      return false;
    String start = range.substring(0, dash);
    String end = range.substring(dash + 1);
    if (start.length() != 8 || end.length() != 8)
      return false;
    
    String key = sortKey(date);
    return key.compareTo(sortKey(start)) >= 0 && key.compareTo(sortKey(end)) <= 0;
  }
  
  private static String sortKey(String date)
  {
    return date.substring(4, 8) + date.substring(0, 4);
  }
}
