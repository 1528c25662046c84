package xmlparser;

import DataStructures.Supporting.Common;

import java.util.Vector;

/**
 * A search result: one file set as one host offers it. Its XML is a result element with one
 * child per field that is set (id, name, size, network_type, signature, user, save_loc,
 * pcp_ip, open_port, pcp_port, speed, remote_ver, firewall, remote_id, remote_user_nick) and
 * the set's attributes as the k element encodeInputValues writes, e.g.
 * <result><id>..</id><name>band1999-07-04.flac16</name>..<firewall>false</firewall><k>..</k></result>.
 * Text is written as it is, like the rest of the attribute XML, and getXml gives one line.
 * hostList, status, bytesReceived and the error count are the download's state, not written.
 */
public class QueryResultItem
{
  public String id, size, networkType, signature, user, saveLoc;
  public String name;
  public AttributeSet attributes;
  public String pcpIp, openPort, pcpPort, speed, remoteVer, remoteId, remoteUserNick;
  public boolean firewall;
  public Vector hostList;
  public String status;
  public long bytesReceived;
  
  private int numErrors = 0;
  
  /**
   * An empty item whose fields the caller fills before getXml.
   */
  public QueryResultItem()
  {
  }
  
  public QueryResultItem(String xml) throws XmlException
  {
    this((XmlObject)XmlObject.parse(xml).elementAt(0));
  }
  
  /**
   * The id and the k element must be there; a missing field is left null (firewall false).
   */
  public QueryResultItem(XmlObject elem) throws XmlException
  {
    if (!elem.getName().equals("result"))
      throw new XmlException("Could not read element result");
    if (elem.getAttribute("id") == null || elem.getAttribute("k") == null)
      throw new XmlException("A result needs an id and attributes");
    
    id = field(elem, "id");
    name = field(elem, "name");
    size = field(elem, "size");
    networkType = field(elem, "network_type");
    signature = field(elem, "signature");
    user = field(elem, "user");
    saveLoc = field(elem, "save_loc");
    pcpIp = field(elem, "pcp_ip");
    openPort = field(elem, "open_port");
    pcpPort = field(elem, "pcp_port");
    speed = field(elem, "speed");
    remoteVer = field(elem, "remote_ver");
    firewall = "true".equals(field(elem, "firewall"));
    remoteId = field(elem, "remote_id");
    remoteUserNick = field(elem, "remote_user_nick");
    attributes = new AttributeSet(elem.getAttribute("k"));
  }
  
  private static String field(XmlObject elem, String tag)
  {
    XmlObject o = elem.getAttribute(tag);
    if (o == null)
      return null;
    return o.getValue();
  }
  
  private static void appendField(StringBuffer buff, String tag, String value)
  {
    if (value != null)
      buff.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">");
  }
  
  public String getName()
  {
    return name;
  }
  
  /**
   * The folder name the download is saved under.
   */
  public String getSaveName()
  {
    return Common.setFolderName(getName());
  }
  
  public String getXml()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("<result>");
    appendField(buff, "id", id);
    appendField(buff, "name", name);
    appendField(buff, "size", size);
    appendField(buff, "network_type", networkType);
    appendField(buff, "signature", signature);
    appendField(buff, "user", user);
    appendField(buff, "save_loc", saveLoc);
    appendField(buff, "pcp_ip", pcpIp);
    appendField(buff, "open_port", openPort);
    appendField(buff, "pcp_port", pcpPort);
    appendField(buff, "speed", speed);
    appendField(buff, "remote_ver", remoteVer);
    appendField(buff, "firewall", Boolean.toString(firewall));
    appendField(buff, "remote_id", remoteId);
    appendField(buff, "remote_user_nick", remoteUserNick);
    // A k element with no items leaves the AttributeSet without xml.
    if (attributes == null || attributes.getXml() == null)
      buff.append("<k></k>");
    else
      buff.append(attributes.getXml());
    buff.append("</result>");
    return buff.toString();
  }
  
  /**
   * A download with no hosts left, or one that has already ended without completing, asks for
   * fresh hosts before it starts again.
   */
  public boolean needsHostUpdate()
  {
    return numErrors > 0 || hostList == null || hostList.size() == 0;
  }
  
  public synchronized void incNumErrors()
  {
    numErrors++;
  }
}
