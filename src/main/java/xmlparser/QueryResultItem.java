package xmlparser;

import java.util.Vector;

public class QueryResultItem {
  public String id, size, networkType, signature, user, saveLoc;
  public AttributeSet attributes;
  public String pcpIp, openPort, pcpPort, speed, remoteVer, remoteId, remoteUserNick;
  public boolean firewall;
  public Vector hostList;
  public String status;
  public long bytesReceived;
  public String getName() {throw new UnsupportedOperationException("issue 6");}
  public String getSaveName() {throw new UnsupportedOperationException("issue 6");}
  public String getXml() {throw new UnsupportedOperationException("issue 6");}
  public boolean needsHostUpdate() {throw new UnsupportedOperationException("issue 6");}
  public void incNumErrors() {throw new UnsupportedOperationException("issue 6");}
}
