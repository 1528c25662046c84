package xmlparser;

import java.util.Vector;

/**
 * One element read from XML text. Its XML attributes and its child elements both count as
 * "attributes": the XML attributes come first, then the children in document order. The text is
 * taken as written: entities are not decoded, so the unescaped & that encodeInputValues and
 * encodeQueryValues write reads back as itself, and getXml writes it back the same way.
 */
public class XmlObject
{
  private String name = null;
  private String value = "";
  private Vector attributes = new Vector();
  private boolean xmlAttribute = false;
  
  private XmlObject() {}
  
  private XmlObject(String name, String value, boolean xmlAttribute)
  {
    this.name = name;
    this.value = value;
    this.xmlAttribute = xmlAttribute;
  }
  
  /**
   * Returns the root elements of the text in order. An XML declaration, comments and a doctype
   * between them are skipped; other text outside an element, or a tag left open or closed
   * under another name, throws.
   */
  public static Vector parse(String xml) throws XmlException
  {
    Vector roots = new Vector();
    int pos = 0;
    
    if (xml == null)
      throw new XmlException("No XML to read");
    
    while (true)
    {
      pos = skipMarkup(xml, skipSpace(xml, pos));
      if (pos >= xml.length())
        break;
      if (!isTagStart(xml, pos))
        throw new XmlException("Text outside of an element at " + pos);
      XmlObject root = new XmlObject();
      pos = root.read(xml, pos);
      roots.add(root);
    }
    
    return roots;
  }
  
  private static int skipSpace(String xml, int pos)
  {
    while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos)))
      pos++;
    return pos;
  }
  
  /**
   * Skips any run of declarations, comments and doctypes (with the space after them) at pos.
   */
  private static int skipMarkup(String xml, int pos) throws XmlException
  {
    while (true)
    {
      String end = null;
      if (xml.startsWith("<?", pos))
        end = "?>";
      else if (xml.startsWith("<!--", pos))
        end = "-->";
      else if (xml.startsWith("<!", pos))
        end = ">";
      else
        return pos;
      
      int close = xml.indexOf(end, pos + 2);
      if (close < 0)
        throw new XmlException("Unclosed markup at " + pos);
      pos = skipSpace(xml, close + end.length());
    }
  }
  
  /**
   * A < counts as a tag only when a name follows it, so "a < b" in a value stays text.
   */
  private static boolean isTagStart(String xml, int pos)
  {
    if (pos + 1 >= xml.length() || xml.charAt(pos) != '<')
      return false;
    char c = xml.charAt(pos + 1);
    return Character.isLetter(c) || c == '_' || c == ':';
  }
  
  private static int readName(String xml, int pos)
  {
    while (pos < xml.length())
    {
      char c = xml.charAt(pos);
      if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=')
        break;
      pos++;
    }
    return pos;
  }
  
  /**
   * Reads the element whose tag starts at pos and returns the position after its end tag.
   */
  private int read(String xml, int pos) throws XmlException
  {
    int end = readName(xml, pos + 1);
    name = xml.substring(pos + 1, end);
    pos = end;
    
    //XML attributes up to the end of the start tag
    while (true)
    {
      pos = skipSpace(xml, pos);
      if (pos >= xml.length())
        throw new XmlException("Unclosed tag " + name);
      if (xml.startsWith("/>", pos))
        return pos + 2;
      if (xml.charAt(pos) == '>')
        break;
      
      end = readName(xml, pos);
      if (end == pos)
        throw new XmlException("Bad attribute in tag " + name);
      String attrName = xml.substring(pos, end);
      pos = skipSpace(xml, end);
      if (pos >= xml.length() || xml.charAt(pos) != '=')
        throw new XmlException("Attribute " + attrName + " has no value");
      pos = skipSpace(xml, pos + 1);
      if (pos >= xml.length() || (xml.charAt(pos) != '"' && xml.charAt(pos) != '\''))
        throw new XmlException("Attribute " + attrName + " is not quoted");
      end = xml.indexOf(xml.charAt(pos), pos + 1);
      if (end < 0)
        throw new XmlException("Attribute " + attrName + " is not closed");
      attributes.add(new XmlObject(attrName, xml.substring(pos + 1, end), true));
      pos = end + 1;
    }
    pos++;
    
    //Content: text and child elements up to the matching end tag
    StringBuffer text = new StringBuffer();
    while (true)
    {
      int next = xml.indexOf('<', pos);
      if (next < 0)
        throw new XmlException("Unclosed element " + name);
      text.append(xml.substring(pos, next));
      pos = next;
      
      if (xml.startsWith("</", pos))
      {
        end = xml.indexOf('>', pos);
        if (end < 0 || !xml.substring(pos + 2, end).trim().equals(name))
          throw new XmlException("Element " + name + " is closed by another tag");
        value = text.toString().trim();
        return end + 1;
      }
      else if (xml.startsWith("<!", pos) || xml.startsWith("<?", pos))
      {
        pos = skipMarkup(xml, pos);
      }
      else if (isTagStart(xml, pos))
      {
        XmlObject child = new XmlObject();
        pos = child.read(xml, pos);
        attributes.add(child);
      }
      else
      {
        text.append('<');
        pos++;
      }
    }
  }
  
  public String getName()
  {
    return name;
  }
  
  /**
   * The text of the element with surrounding space trimmed (for an XML attribute, its value).
   */
  public String getValue()
  {
    return value;
  }
  
  /**
   * Returns the first XML attribute or child element with this name, or null when there is none.
   */
  public XmlObject getAttribute(String name)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      XmlObject o = (XmlObject)attributes.elementAt(i);
      if (o.name.equals(name))
        return o;
    }
    return null;
  }
  
  public XmlObject getAttribute(int i)
  {
    return (XmlObject)attributes.elementAt(i);
  }
  
  public int numAttributes()
  {
    return attributes.size();
  }
  
  /**
   * Writes the element back on one line without added space; child elements replace the text.
   */
  public String getXml()
  {
    if (xmlAttribute)
      return name + "=\"" + value + "\"";
    
    StringBuffer buff = new StringBuffer();
    StringBuffer children = new StringBuffer();
    buff.append("<").append(name);
    for (int i = 0; i < attributes.size(); i++)
    {
      XmlObject o = (XmlObject)attributes.elementAt(i);
      if (o.xmlAttribute)
        buff.append(" ").append(o.getXml());
      else
        children.append(o.getXml());
    }
    buff.append(">");
    if (children.length() > 0)
      buff.append(children);
    else
      buff.append(value);
    buff.append("</").append(name).append(">");
    return buff.toString();
  }
}
