/*
 * Client monitor for the root of a served file set. initRoot builds a FileManager and a
 * ClientHandler pointed at the local server, and the callbacks pass outcomes on to the owning
 * FurthurServerMonitor. The root client starts only when serverReady is called. Each failure
 * callback first notifies the server monitor and then calls stopRootClient, which stops the client
 * and drops the server-monitor and file-manager references.
 */
package DataStructures.Supporting;

import Client.ClientHandler;

import DataStructures.FileManager;
import DataStructures.FileTransferInfo;

import Socket.SocketExtraction;

public class RootMonitor extends ClientMonitor
{

  private ClientHandler rootClient = null;
  private FurthurServerMonitor sm = null;
  private FileManager fileManager = null;

  public RootMonitor () {}

  public void initRoot (String ip, int openPort, int serverPort, int localOpenPort, FurthurServerMonitor sm, FileTransferInfo fti, int rootPort, 
                        String externalIP, String contactIp, boolean streaming)
  {
    try
    {
      this.sm = sm;
      this.streaming = streaming;
      amRoot = true;
      fileManager = new FileManager (fti, null);
      rootClient = new ClientHandler (ip, openPort, serverPort, 
                                      null, 0.0, this, rootPort, localOpenPort, 
                                      false, null, null, null, false, 0);
    }
    catch (Exception e) 
    {
      // A failure here is reported as level 15, code 699, which also stops the server.
      unsuccessfulConnect (15, 699, null);
    }
  }

  public void successfulConnect() 
  {
    sm.successfulStart();
  }

  public void successfulTransmit() {}
  public synchronized void unsuccessfulConnect (int errLevel, int errCode, Object th) 
  {
    // The report must come before stopRootClient, because that call sets sm to null.
    sm.unsuccessfulStart ("Root client error:" + errLevel + ", " + errCode);
    stopRootClient();
  }

  public void stopRootClient() 
  {
    if (rootClient != null) 
    {
      rootClient.setDone();
      rootClient = null;
    }
    sm = null;
    fileManager = null;
  }

  public void unsuccessfulTransmit (int errLevel, int errCode, Object th) 
  {
    sm.unsuccessfulTransmit ("Root client error:" + errLevel + ", " + errCode);
    stopRootClient();
  }

  public void serverReady() {rootClient.start();}
  /**
   * Reports 0 once the root client has been stopped.
   */
  public double getActualServingSpeed() {if (rootClient == null) return 0; return rootClient.getActualServingSpeed();}

  public boolean addRoot (String clientId) {return sm.addRoot (clientId, encodeInfo());}

  public void pushFile (String openPort, String fileName, SocketExtraction se) {rootClient.pushFile (openPort, fileName, se);}
  public FileManager getFileManager() {return fileManager;}
}
