/*
 * Holder for a new parent's id, port and socket extraction, with -1 and null meaning unset.
 * copyValues shares the same SocketExtraction object.
 */
package DataStructures.Supporting;

import Socket.SocketExtraction;

public class NewParentInfo 
{

  public String newParentId;
  public int newParentPort;
  public SocketExtraction socketExtraction;
  
  public NewParentInfo()
  {
    newParentId = null;
    newParentPort = -1;
    socketExtraction = null;
  }

  public void copyValues (NewParentInfo npi)
  {
    newParentId = npi.newParentId;
    newParentPort = npi.newParentPort;
    socketExtraction = npi.socketExtraction;
  }
 
}
