/*
 * Serves a file set as the top of a distribution tree. startServer builds a FileTransferInfo from
 * the set, reserves a block of three ports, creates a RootMonitor that runs the local root client,
 * and starts a ServerHandler on the first port. Outcomes come back through callbacks:
 * successfulStart records the root and reports success to the set's request handler, while
 * unsuccessfulStart and unsuccessfulTransmit report an error and stop. stopServer does its work
 * only once, guarded by the inherited stopping flag, and also runs when the client count reaches
 * zero or the root reports no children.
 */
package DataStructures.Supporting;

import DataStructures.FileTransferInfo;

import Server.ServerHandler;

import ServerGUI.FileSetInfo;

import Socket.SocketExtraction;

import furi.MainFrame;

import java.util.Vector;

public class FurthurServerMonitor extends ServerMonitor
{
  private MainFrame mainFrame = null;
  private boolean hasRoot = false;
  private int consecutiveRootTimeouts = 0;
  private boolean streaming = false;

  public FurthurServerMonitor() {}

  /**
   * Returns the server port, or -1 if the transfer info could not be built or an exception was
   * thrown. errorPos counts the steps passed, so the exception message shows how far startup got.
   */
  public int startServer (MainFrame mf, FileSetInfo fileSet, int openPort, int basePort, String externalIP, boolean streaming)
  {
    int errorPos = 0;
    try
    {
      mainFrame = mf;
      fileInfo = fileSet;
      this.externalIP = externalIP;
      this.localOpenPort = openPort;
      this.streaming = streaming;

      type = 2;
      typeString = new String ("file set");
      previousTotalDownloads = fileInfo.numTotalDownloads;
      errorPos++;     
      fti = generateTransferInfo (fileInfo);
      errorPos++;     
      // generateTransferInfo has already reported the failure through unsuccessfulStart before
      // returning null.
      if (fti == null) return -1;

      errorPos++;
      // Takes three ports as one block from PortManager; only the count is used, not the basePort
      // range. Example: if the next free port is 6000, serverPort is 6000, 6001 is also reserved,
      // and rootPort is 6002.
      serverPort = getAvailableBasePort (3, basePort, basePort + 1000);
      rootPort = serverPort + 2;

      errorPos++;
      // When no port is available, the error is reported, but the method still returns this
      // non-positive serverPort rather than -1.
      if (serverPort <= 0)
        unsuccessfulStart ("Furthur is unable to start serving " + fti.getName() + 
                           ".  There is no valid port range.  Please add more available ports using the Edit->Settings option.");
      else {

        errorPos++;
        root = new RootMonitor();
        // The root client connects back to this host on localOpenPort and serverPort, with no
        // contact ip.
        root.initRoot ("127.0.0.1", localOpenPort, serverPort, localOpenPort,
                       this, fti, rootPort, this.externalIP, null, this.streaming);
        errorPos++;
        server = new ServerHandler (serverPort, this);
        server.start();
        errorPos++;
      }
    }
    catch (Exception e)
    {
      // The request handler first gets a generic message, then unsuccessfulStart sends a second
      // one with the step count and stops the server.
      notifyRequestHandler ("Exception starting server."); 
      unsuccessfulStart ("Exception in FurthurServerMonitor at error position " + errorPos + " ");
      return -1;
    }
    return serverPort;
  }

  public synchronized void serverReady() {root.serverReady();}
  
  public synchronized void stopServer()
  {
    // Callbacks reached from inside stopServer, such as updateClientCount(0), call it again, and
    // this flag turns those repeat calls into no-ops.
    if (!stopping)
    {
      stopping = true;
      updateStatus ("Not Serving");
      // Clears the file set's reference to this monitor.
      updateMonitor (null);
      try
      {
        try {root.stopRootClient();}
        catch (Exception ex) {}
        if (server != null)
          server.setDone();
      }
      catch (Exception e) {}
      // Records zero current downloads and repaints. Because stopping is already true, this does
      // not re-enter stopServer.
      updateClientCount (0);
      cleanup();
    }
  }

  public synchronized void successfulStart()
  {
    // Depends on server having been created in startServer, and takes the id that the
    // ServerHandler assigned.
    serverId = server.serverId;
    hasRoot = true;
    notifyRequestHandler (null);
    updateStatus ("Serving");
    mainFrame.repaintList();
  }

  public void updateTotal (String newTotal)
  {
    try 
    {
      // newTotal is a decimal packet count added to the global total. A download counts as
      // complete when the count equals the file set's total packets. Parse errors and null values
      // are ignored.
      long newData = new Long (newTotal).longValue();
      ServerMonitor.totalPacketsTransmitted += newData;
      if (newData == server.fileInfo.totalNumPackets())
        fileInfo.numTotalDownloads++;
    }
    catch (Exception e) {}
  }

  public void updateClientCount (int newCount) {updateClientCount (newCount, -1, false);}
  public void updateClientCount (int newCount, long arrivalTime) {updateClientCount (newCount, arrivalTime, false);}

  public void updateClientCount (int newCount, long arrivalTime, boolean silence)
  {
    // Negative counts are clamped to 0, and 0 stops the server unless it is already stopping. Any
    // positive count resets the root-timeout streak. silence skips the list repaint.
    if (newCount < 0) newCount = 0;
    if ((newCount == 0) && (!stopping)) stopServer();
    if (newCount > 0) consecutiveRootTimeouts = 0;
    fileInfo.numCurrentDownloads = newCount;
    if (!silence) mainFrame.repaintList();
  }

  private void updateStatus (String newStatus)
  {
    if (fileInfo != null)
      fileInfo.changeStatus (newStatus);
  }
  
  private void updateMonitor (FurthurServerMonitor monitor)
  {
    fileInfo.pcpMonitor = monitor;
  }

  public void unsuccessfulStart() {unsuccessfulStart (null);}
  public void unsuccessfulStart (String sbem) {unsuccessfulStart (sbem, new String (""));}
  public synchronized void unsuccessfulStart (String startBadErrMsg, String endBadErrMsg)
  {
    String errMsg = null;
    // Without an explicit message, builds one from typeString and the transfer name, e.g. "...
    // serving file set <name>".
    if (startBadErrMsg == null)
      errMsg = new String ("Furthur is unable to start serving " + typeString +
                           " " + fti.getName());
    else errMsg = startBadErrMsg;
    notifyRequestHandler ("unsuccessfulStart-" + errMsg);
    stopServer();
    // Set again after stopServer, so stopping is true even when stopServer had already run and
    // returned early.
    stopping = true;
  }

  public void unsuccessfulTransmit() 
  {
    unsuccessfulTransmit ("The " + typeString + " " + fti.getName() + 
                          " stopped serving unexpectedly.");
  }
  
  public synchronized void unsuccessfulTransmit (String errMsg)
  {
    notifyRequestHandler ("unsuccessfulTransmit-" + errMsg);
    stopServer();
    stopping = true;
  }

  public void finishUpServer (boolean cancel)
  {
    updateStatus ("Finishing");
    // Marks the inherited done flag before asking the handler to finish, cancelling if requested.
    done = true;
    server.finishUp (cancel);
  }

  public void restartServer()
  {
    updateStatus ("Serving");
    server.restart();
  }

  public void serverDone()
  {
    updateStatus ("Not Serving");
    stopServer();    
  }
 
  /**
   * Copies each file's name, path and size into a new transfer info. If any file no longer exists,
   * it sets the set's status to an error, reports an unsuccessful start and returns null.
   */
  private FileTransferInfo generateTransferInfo (Object fSet)
  {
    FileTransferInfo newFTI = new FileTransferInfo();
    FileSetInfo fileSet = (FileSetInfo) fSet;
    newFTI.numFiles = fileSet.numFiles;
    newFTI.fileSetName = fileSet.fileSetName;
    
    for (int i=0; i < fileSet.numFiles; i++)
    {
      if (!fileSet.files[i].exists())
      {
        fileSet.changeStatus ("Error:Changed File Set"); 
        unsuccessfulStart ("Furthur is unable to start serving file set " + fileSet.fileSetName +
                           " because the file " + fileSet.files[i].getFileName() + " no longer exists.");
        return null;
      }
      newFTI.fileName[i] = fileSet.files[i].getFileName();
      newFTI.filePath[i] = fileSet.files[i].getFilePath();
      newFTI.fileSize[i] = fileSet.files[i].length();
    }
    return newFTI;
  }

  /**
   * Only n is used; the minOpen and maxOpen bounds are never consulted.
   */
  private static synchronized int getAvailableBasePort (int n, int minOpen, int maxOpen)
  {
    return PortManager.getNextAvailablePort (n);
  }

  public synchronized String addClient (String clientId, String clientOpenIp, String clientIp,
                                        boolean ancestorIsFirewall, String ancestorId, String ancestorChainJoinId, boolean needToJoinTree)
  { 
    return server.addClient (clientId, clientOpenIp, clientIp, ancestorIsFirewall, ancestorId, ancestorChainJoinId, needToJoinTree);
  }

  public synchronized boolean hasRoot() {return hasRoot;}

  public void rootHasNoChildren() 
  {
    consecutiveRootTimeouts++;
    // The threshold is 1, so the first report of a root with no children stops the server.
    if (consecutiveRootTimeouts >= 1) stopServer();
  }

  private void notifyRequestHandler (String errMsg)
  {
    // A null message means success and any other text is passed on as the failure reason.
    if (errMsg == null)
      fileInfo.requestHandler.serverSuccessful();
    else fileInfo.requestHandler.serverUnsuccessful (errMsg);
  }

  public void pushFile (String openPort, String clientInfo, SocketExtraction se)
  {
    root.pushFile (openPort, clientInfo, se);
  }

  public Vector getNicks() {return server.getNicks();}
}
