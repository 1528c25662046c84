/*
 * Runs the download of one file set on its own thread: run checks the download limit, refreshes
 * the host list if needed, prepares folders, starts a FileManager and an AssembleThread, then
 * alternates establishConnections and waitForEvent until done is set. Monitors call back through
 * statusChange, setDone, fatalError, validateFileTransferInfo and the byte-count methods, which
 * wake the loop through this object's wait/notify lock. Each pass reaps finished monitors and may
 * start one new monitor on the best host taken from downloadObject.hostList, with
 * isTooManyMonitors capping parallel connections near the end. After the loop, monitors and the
 * assembler are stopped, and mainFrame is told of completion only when every MD5 matches.
 */
package Client;

import ClientGUI.ClientGuiConstants;

import DataStructures.FileManager;
import DataStructures.FileTransferInfo;
import DataStructures.Supporting.AssembleThread;
import DataStructures.Supporting.ClientMonitor;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.DownloadTracker;
import DataStructures.Supporting.SpeedManager;

import ServerGUI.FileSetInfo;

import furi.FurthurThread;
import furi.MainFrame;
import furi.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.SwingUtilities;

import xmlparser.QueryResultItem;

/**
 * <p>Title: ClientManager</p>
 *
 * <p>Description:
 *
      this class is responsible for managing the download of a single file set.
      it picks hosts from the host list and starts a monitor for each of them,
      then waits for status changes until the transfer is done.

 * </p>
 */
public class ClientManager
    extends Thread {

  /**
   * MAX_ACTIVE_MONITORS
   */
  private static final int MAX_ACTIVE_MONITORS = 5;

  /**
   * mainFrame
   */
  private MainFrame mainFrame = null;

  /**
   * downloadObject
   */
  private QueryResultItem downloadObject = null;

  /**
   * assembleThread
   */
  private AssembleThread assembleThread = null;

  /**
   * statusChange
   */
  private boolean statusChange = false;

  /**
   * monitors
   */
  private Vector monitors = new Vector();

  /**
   * fileSetInfo
   */
  private FileSetInfo fileSetInfo = null;

  /**
   * tempFolder
   */
  private String tempFolder = null;

  /**
   * saveFolder
   */
  private String saveFolder = null;

  /**
   * parentSaveFolder
   */
  private String parentSaveFolder = null;

  /**
   * fileManager
   */
  private FileManager fileManager = null;

  /**
   * done
   */
  private boolean done = false;

  /**
   * fileTransferInfo
   */
  private FileTransferInfo fileTransferInfo = null;

  /**
   * completeTransmission
   */
  private boolean completeTransmission = false;

  /**
   * userCancelled
   */
  private boolean userCancelled = false;

  /**
   * canTryAgain
   */
  private boolean canTryAgain = true;

  /**
   * errorCode
   */
  private int errorCode = 0;

  /**
   * errorId
   */
  private int errorId = 0;

  /**
   * lastHostUpdate
   */
  private long lastHostUpdate = 0;

  /**
   * gui
   */
  private DownloadFrame gui = null;

  /**
   * pendingPcpPacket
   */
  private volatile long pendingPcpPacket = -1;

  /**
   * ClientManager
   * Constructor
   * @param mainFrame MainFrame
   * @param downloadObject QueryResultItem
   * @param tempFolder String
   * @param saveFolder String
   */
  public ClientManager(MainFrame mainFrame,
                       QueryResultItem downloadObject,
                       String tempFolder,
                       String saveFolder){
    // parentSaveFolder keeps the caller's save folder, because createTempFolder later replaces
    // saveFolder with a subfolder named after the file set.
    this.mainFrame = mainFrame;
    this.downloadObject = downloadObject;
    this.tempFolder = tempFolder;
    this.saveFolder = saveFolder;
    this.parentSaveFolder = this.saveFolder;
    fileSetInfo = new FileSetInfo();
    fileSetInfo.fileSetName = this.downloadObject.getSaveName();
    fileSetInfo.targetByteCount = this.downloadObject.size;
    fileSetInfo.networkType = this.downloadObject.networkType;
    fileSetInfo.fileId = this.downloadObject.id;
    fileSetInfo.signature = this.downloadObject.signature;
    fileSetInfo.userID = this.downloadObject.user;
    fileSetInfo.furthurAttributes = this.downloadObject.attributes.getXml();
  }

  //------------------------------------------------------------------main run
  /**
   * run
   */
  public void run(){

    FurthurThread.logPid("Client.ClientManager "+hashCode());

    // Returning before DownloadTracker.addDownload means a download refused at the limit is never
    // registered, so it needs no removal.
    if (mainFrame.reachedMaxDownloads() == true){
      updateDownloadStatus("Stopped");
      return;
    }
    DownloadTracker.addDownload(this);

    if (downloadObject.hostList == null || downloadObject.needsHostUpdate()){
      updateDownloadStatus("Updating Hosts");
      // updateFileSetHostList may return null, which the next check turns into "No Hosts Found".
      downloadObject.hostList = mainFrame.updateFileSetHostList(downloadObject,
                                                                this);
    }

    // "No Hosts Found" stays visible for 15 seconds before "Stopped", and the download is
    // unregistered since it was added above.
    if (downloadObject.hostList == null){
      updateDownloadStatus("No Hosts Found");
      try{
        Thread.sleep(15000);
      }catch (Exception e){}
      updateDownloadStatus("Stopped");
      DownloadTracker.removeDownload(this);
      return;
    }
    lastHostUpdate = System.currentTimeMillis();

    updateDownloadStatus("Connecting");

    // Must run before FileManager is built, because it rewrites tempFolder and saveFolder; if it
    // fails it sets done, so the transfer loop below never runs and run goes straight to shutdown.
    createTempFolder();

    //initialize the download manager
    fileManager = new FileManager(tempFolder, saveFolder,
                                  downloadObject.getSaveName(), this);

    //start the assembler
    assembleThread = new AssembleThread(this);
    assembleThread.start();

    //start the transfer loop
    while (!done){
      // Each pass reaps finished monitors and may start one new one, then blocks until a callback
      // arrives or 15 seconds pass.
      establishConnections();
      waitForEvent();
    }

    // Completion is checked before cancellation and errors; an end with no cancel and errorCode 0
    // shows "Disconnecting", any other code is mapped through ClientGuiConstants.
    if (completeTransmission == true){
      updateDownloadStatus("Finishing");
    }
    else if (userCancelled == true){
      updateDownloadStatus("Cancelled");
    }
    else if (errorCode == 0){
      updateDownloadStatus("Disconnecting");
    }
    else{
      updateDownloadStatus(ClientGuiConstants.getStatusFromError(errorCode,
          errorId));
    }

    try{
      // stopAllMonitors can still set completeTransmission if every packet arrived meanwhile,
      // which is why the completion check below comes after it.
      stopAllMonitors();
    }catch (Exception e){}

    try{
      Thread.sleep(15000);
    }catch (Exception e){}

    try{
      // stopAssembler joins the assembler thread, so assembly has ended before the MD5 check below
      // reads the files.
      stopAssembler();
    }catch (Exception e){}

    DownloadTracker.removeDownload(this);

    if (completeTransmission == true){
      fileSetInfo.fileSetName = downloadObject.getSaveName();
      boolean allMD5sMatch = fileManager.allMD5sMatch();
      // A complete transfer whose MD5s do not all match is neither reported to mainFrame nor
      // counted as an error.
      if (allMD5sMatch == true){
        mainFrame.transmissionFullyDone(fileSetInfo, fileTransferInfo,
                                        saveFolder, allMD5sMatch);
      }
    }
    else{
      // Every end without completeTransmission, including a user cancel, adds one to the item's
      // error count.
      downloadObject.incNumErrors();
    }

    // A status not starting with "Active" also closes any open DownloadFrame through
    // updateDownloadStatus.
    updateDownloadStatus("Stopped");

  }

  //------------------------------------------------------establish connections
  /**
   * establishConnections
   */
  private void establishConnections(){
    // Walks backwards so removeElementAt only shifts entries already visited; when a finished
    // monitor leaves with every packet received, the download is complete.
    for (int c = monitors.size() - 1; c >= 0; c--) {
      ClientMonitor m = (ClientMonitor) monitors.elementAt(c);
      //status 3: the monitor has stopped
      if (m.getStatus() == ClientMonitor.FINISHED){
        m.stopThreads();
        monitors.removeElementAt(c);
        try {
	      if (fileManager.getMapManager().allPacketsReceived()){
	        done = true;
	        completeTransmission = true;
	      }
        }catch (Exception e){}
      }
    }

    // At most one new monitor is started per call, and only when readyForNextConnection allows it.
    if (done != true && readyForNextConnection()){

      int numActiveMonitors = monitors.size();
      try {
        // With no monitors and no hosts left the download ends; canTryAgain is cleared here and
        // only set back by a successful validateFileTransferInfo.
        if (numActiveMonitors == 0 && downloadObject.hostList.size() == 0){
          if (canTryAgain == false){
            setDone();
          }
          else{
            canTryAgain = false;
            if (downloadObject.hostList.size()==0){
              setDone();
            }
            else{
              establishConnections();
            }
          }
        }
        else{
          if (downloadObject.hostList.size() > 0){
           // Tests the monitor count as it would be after starting this one, so the cap applies to
           // the new total.
           if (isTooManyMonitors(numActiveMonitors+1, fileManager.
               getPacketsRemaining()) == false){

             // getBestRemainingHost removes the chosen host from hostList, so a host rejected by
             // the version test below is dropped without a monitor.
             QueryResultItem chainSeed = getBestRemainingHost(downloadObject.
                 hostList);
             if (chainSeed != null){
               // remoteVer is compared as a String, lexically; a host failing the test is used
               // only when no monitor exists yet.
               if (chainSeed.remoteVer.compareTo("1.5.4") >= 0 ||
                   monitors.size() == 0){
                 // needPcpMonitor is true only while no connected monitor is a PCP monitor.
                 startMonitor(chainSeed, needPcpMonitor());
               }
             }
           }
         }
        } //otherwise wait for a monitor to return for more instructions
      }
      catch (Exception e) {
        e.printStackTrace();
        // An exception ends the download only when no monitor is still CONNECTED.
        if (getNumActiveMonitors() == 0){
          setDone();
        }
      }
    }
  }

  //---------------------------------------------------- get best remaining host
  /**
   * getBestRemainingHost
   * @param remainingHosts Vector
   * @return QueryResultItem
   */
  public QueryResultItem getBestRemainingHost(Vector remainingHosts){

    int bestHostIndex;
    QueryResultItem bestHost = null;
    QueryResultItem currHost;

    bestHostIndex = 0;
    // With at least one connected monitor the Antelope ordering is used, otherwise the PCP
    // ordering, where the lowest speed value wins.
    boolean isHighPriority = getNumActiveMonitors() > 0;

    for (int c = 0; c < remainingHosts.size(); c++){

      currHost = (QueryResultItem) remainingHosts.elementAt(c);
      // The first host becomes the starting best without a comparison, so it can never be dropped
      // by the catch below.
      if (bestHost == null){
        bestHost = currHost;
        bestHostIndex = c;
      } else{
        try{
          if (isHighPriority && betterAntelopeHost(currHost, bestHost) ||
              !isHighPriority && betterPcpHost(currHost, bestHost)){
            bestHost = currHost;
            bestHostIndex = c;
          }

        }catch (Exception e){
          // A host whose comparison throws is dropped from the list; c steps back so the
          // host shifted into its slot is still compared.
          remainingHosts.removeElementAt(c);
          c--;
        }
      }
    }

    if (bestHost != null){
      // The winner leaves the list, so repeated calls hand out each host once; an empty list
      // yields null.
      remainingHosts.removeElementAt(bestHostIndex);
    }
    return bestHost;
  }

  /**
   * betterAntelopeHost
   * @param possible QueryResultItem
   * @param compareTo QueryResultItem
   * @return boolean
   */
  private boolean betterAntelopeHost(QueryResultItem possible,
                                     QueryResultItem compareTo){

    double possibleSpeed = new Double(possible.speed);
    double compareToSpeed = new Double(compareTo.speed);
    // A host at or below this threshold beats one above it; among hosts at or below it the higher
    // value wins, among hosts above it the lower value wins. With threshold 3: 2 beats 5, 2 beats
    // 1, 5 beats 7.
    double lowestAllowable = SpeedManager.getCurrentIndex();

    if (possibleSpeed <= lowestAllowable && compareToSpeed > lowestAllowable){
      return true;
    }
    if (compareToSpeed <= lowestAllowable && possibleSpeed > lowestAllowable){
      return false;
    }
    if (possibleSpeed <= lowestAllowable && compareToSpeed <= lowestAllowable){
      return possibleSpeed > compareToSpeed;
    }

    return possibleSpeed < compareToSpeed;

  }

  /**
   * betterPcpHost
   * @param possible QueryResultItem
   * @param compareTo QueryResultItem
   * @return boolean
   */
  private boolean betterPcpHost(QueryResultItem possible,
                                QueryResultItem compareTo){

    // Smaller speed value wins; on a tie the earlier host in the list is kept.
    return new Double(possible.speed) <
        new Double(compareTo.speed);

  }

  //--------------------------------------------------------------------- utils
  /**
   * waitForEvent
   */
  synchronized private void waitForEvent(){
    // Skipping the wait when the flag is already set keeps a callback that arrived between passes
    // from being lost; the 15-second timeout makes the loop re-poll monitors even with no
    // callback.
    if (done == true || statusChange == true){
    }
    else{
      try{
        this.wait(15000);
      }catch (Exception e){}
    }
    // Cleared after the wait, so several callbacks during one pass collapse into a single extra
    // pass.
    statusChange = false;
  }

  /**
   * statusChange
   */
  synchronized public void statusChange(){
    // The flag is set under the same lock as waitForEvent, so notify cannot slip between its check
    // and its wait.
    statusChange = true;
    updateStatus();
    this.notify();
  }

  /**
   * startMonitor
   * @param host QueryResultItem
   * @param isPcpMonitor boolean
   */
  private void startMonitor(QueryResultItem host, boolean isPcpMonitor){

    String firewallId = null;
    // firewallId stays null for hosts not behind a firewall.
    if (host.firewall == true){
      firewallId = host.remoteId;
    }

    ClientMonitor newMonitor = new ClientMonitor();
    // antelopePriority is evaluated before the add below, so the first monitor gets 0, the second
    // 1, and so on.
    newMonitor.connect(this,
                       host.pcpIp,
                       host.openPort,
                       host.pcpPort,
                       ServiceManager.getListener().getListeningPort(),
                       MainFrame.getPcpPassword(),
                       tempFolder,
                       saveFolder,
                       host.getName(),
                       host.id,
                       firewallId,
                       isPcpMonitor,
                       host.remoteUserNick,
                       antelopePriority(),
                       false);
    synchronized (monitors){
      monitors.add(newMonitor);
    }
  }

  //----------------------------------------------------------------- stop stuff
  /**
   * stopAssembler
   */
  public void stopAssembler(){
    if (assembleThread != null){
      // setDone then join waits for the thread to end; the field is nulled so a second call does
      // nothing.
      assembleThread.setDone();
      try{
        assembleThread.join();
      }catch (Exception e){}
      assembleThread = null;
    }
  }

  /**
   * notifyAssembler
   */
  public void notifyAssembler() {
    // Only usable between assembleThread.start in run and stopAssembler, since the field is null
    // outside that span.
    assembleThread.filesReady();
  }

  /**
   * stopAllMonitors
   */
  private void stopAllMonitors(){
    // Stops every monitor whatever its status, walking backwards so removals do not skip entries.
    for (int c = monitors.size() - 1; c >= 0; c--) {
      ClientMonitor m = (ClientMonitor) monitors.elementAt(c);
      m.stopThreads();
      monitors.removeElementAt(c);
    }

    if (fileManager.getMapManager().allPacketsReceived()){
      done = true;
      completeTransmission = true;
    }
  }

  //------------------------------------------------------------create temp files
  /**
   * createTempFolder
   */
  private void createTempFolder(){
    try{

      String fileName = downloadObject.getSaveName();
      String tempBase = Common.appendDel(tempFolder);
      String saveBase = Common.appendDel(parentSaveFolder);
      // Rejects a null name or one that would resolve outside either base folder, for example a
      // name of "../x".
      if (fileName == null ||
          !isInsideFolder(tempBase, tempBase + fileName) ||
          !isInsideFolder(saveBase, saveBase + fileName)){
        done = true;
        return;
      }
      // Both folders become per-file-set subfolders ending in a delimiter, so file names can be
      // appended directly.
      tempFolder = Common.appendDel(Common.appendDel(tempFolder) + fileName);
      saveFolder = Common.appendDel(Common.appendDel(parentSaveFolder) +
                                    fileName);
      File dir = new File(tempFolder);
      // An existing directory returns early, so furthur_info.cfg is written only when the folder
      // is first created and a resumed download keeps its old file.
      if (dir.exists() == true && dir.isDirectory() == true){
        return;
      }
      else{
        dir.mkdirs();
      }
      // The file holds, one per line, the network type, the item XML, the parent save folder and
      // the file name; getBytes uses the platform default charset.
      String info = downloadObject.networkType+"\n"+downloadObject.getXml()+"\n";
      FileOutputStream fos = new FileOutputStream(tempFolder + "furthur_info.cfg");
      try{
        fos.write(info.getBytes());
        fos.write(new String (parentSaveFolder + "\n").getBytes());
        fos.write(new String (fileName + "\n").getBytes());
      }finally{
        fos.close();
      }
    }
    catch (Exception e){
      // Any I/O failure sets done, so run skips the transfer loop.
      done = true;
    }
  }

  /**
   * isInsideFolder
   * @param base String
   * @param child String
   * @return boolean
   * @throws IOException
   */
  private static boolean isInsideFolder(String base, String child)
      throws IOException{
    // Canonical paths resolve ".." and symbolic links before comparing.
    String basePath = new File(base).getCanonicalPath();
    String childPath = new File(child).getCanonicalPath();
    // The trailing separator keeps "/tmp/ab" from counting as inside "/tmp/a".
    if (!basePath.endsWith(File.separator)){
      basePath = basePath + File.separator;
    }
    // The length test rejects a child equal to the base, for example a file name of "." that
    // canonicalizes to the base itself.
    return childPath.startsWith(basePath) &&
        childPath.length() > basePath.length();
  }

  //---------------------------------------------------------------- set done
  /**
   * setDone
   */
  synchronized public void setDone(){
    done = true;
    // Wakes run if it is blocked in waitForEvent, so the loop sees done at once instead of after
    // the timeout.
    this.notify();
  }

  //------------------------------------------------------------------ fatal error
  /**
   * fatalError
   * @param errorNumber int
   * @param subErrorNumber int
   */
  public void fatalError(int errorNumber, int subErrorNumber) {
    // The error is recorded before ending, so run's status selection sees it.
    updateErrorInfo(errorNumber, subErrorNumber);
    setDone();
  }

  //---------------------------------------------------------------- get id
  /**
   * getObjectId
   * @return String
   */
  public String getObjectId(){
    return downloadObject.id;
  }

  //---------------------------------------------------------------- get display name
  /**
   * getObjectDisplayName
   * @return String
   */
  public String getObjectDisplayName(){
    return downloadObject.getName();
  }

  //----------------------------------------------------------------- is chained
  /**
   * isChained
   * @return boolean
   */
  public boolean isChained(){
    // True when any monitor reports a positive upload speed.
    return (getUpstreamSpeed() > 0);
  }

  //---------------------------------------------------------------- update download status
  /**
   * updateDownloadStatus
   * @param status String
   */
  synchronized private void updateDownloadStatus(String status){
    // Any status not starting with "Active" closes the download window, on the event thread:
    // dispose would otherwise wait for it while this lock is held, and View waits for this lock.
    if (status.indexOf("Active") != 0 && gui != null){
      SwingUtilities.invokeLater(gui::dispose);
    }
    downloadObject.status = status;
  }

  //------------------------------------------------------------------- update status
  /**
   * updateStatus
   */
  private void updateStatus(){
    // Status is rewritten only while at least one monitor is CONNECTED; the speed suffix is added
    // only when the summed speed is positive.
    if (getNumActiveMonitors() > 0){
      double downloadSpeed = getDownstreamSpeed();
      String topPart = "";
      if (downloadSpeed > 0){
        topPart = " "+Common.generateSpeedString(downloadSpeed);
      }
      updateDownloadStatus("Active"+topPart);
    }
  }

  /**
   * activateGui
   * @return String
   */
  synchronized public String activateGui() {
    try{
      // The frame is built lazily once and reused; the method returns null on success or a message
      // for the caller to show.
      if (downloadObject.status.indexOf("Active") != 0){
        return "You may only view downloads while they are active.";
      }
      if (gui == null){
        gui = new DownloadFrame(this);
      }
      if (gui.isVisible() == true){
        gui.maximize();
      }
      else{
        gui.activate();
      }
      try{
        gui.requestFocus();
      }catch (Exception ex){}
      return null;
    }catch (Exception e){
      e.printStackTrace();
      return "Unknown error: 618";
    }
  }

  //----------------------------------------------- validate file transfer info
  /**
   * validateFileTransferInfo
   * @param fInfo FileTransferInfo
   * @param fileSetSignature String
   * @return boolean
   */
  public boolean      validateFileTransferInfo(FileTransferInfo fInfo,
                                               String fileSetSignature){

    // The first call, from whichever monitor arrives first, fixes the transfer info and prepares
    // the FileManager once; later calls only check the signature against it.
    if (fileTransferInfo == null){
      fileTransferInfo = fInfo;
      fileManager.setFileTransferInfo(fInfo);
      fileManager.prepareForTransfer();
    }
    try{
      if (fileManager.validateMD5(fileSetSignature) == false){
        return false;
      }
    }catch (Exception ex){
      return false;
    }

    // A validated source re-arms the retry that establishConnections uses when hosts run out.
    canTryAgain = true;
    return true;
  }

  /**
   * getInfo
   * @return FileTransferInfo
   */
  public FileTransferInfo getInfo() {
    return fileTransferInfo;
  }

  /**
   * getFileManager
   * @return FileManager
   */
  public FileManager getFileManager() {
    return fileManager;
  }

  //------------------------------------------------------------------ only one PCP monitor
  /**
   * needPcpMonitor
   * @return boolean
   */
  synchronized private boolean needPcpMonitor(){
    // Synchronized on this object, not on the monitors vector that startMonitor locks when adding.
    for (int c = 0; c < monitors.size(); c++) {
      //status 2: the monitor is downloading
      if (((ClientMonitor)monitors.elementAt(c)).isPcpMonitor() &&
          (((ClientMonitor)monitors.elementAt(c)).getStatus() == ClientMonitor.CONNECTED)){
        return false;
      }
    }
    return true;
  }

  /**
   * readyForNextConnection
   * @return boolean
   */
  synchronized private boolean readyForNextConnection(){
    boolean noEstablishingTransfers = true;
    for (int c = 0; c < monitors.size(); c++) {
      ClientMonitor monitor = (ClientMonitor) monitors.elementAt(c);
      // A connected PCP monitor allows a new connection even while others are connecting;
      // otherwise any CONNECTING monitor blocks one, and an empty list allows it.
      if (monitor.isPcpMonitor() &&
          monitor.getStatus() == ClientMonitor.CONNECTED){
        return true;
      }
      //status 1: the monitor is still connecting
      else if (monitor.getStatus() == ClientMonitor.CONNECTING){
        noEstablishingTransfers = false;
      }
    }
    return noEstablishingTransfers;

  }

  //--------------------------------------------------------------- update error info
  /**
   * updateErrorInfo
   * @param errorCode int
   * @param errorId int
   */
  synchronized public void updateErrorInfo(int errorCode, int errorId){
    // The first nonzero code is always kept, then only lower codes replace it: with 7 stored, 3
    // replaces it, while 9 does not.
    if (errorCode < this.errorCode || this.errorCode == 0){
      this.errorCode = errorCode;
      this.errorId = errorId;
    }
  }

  /**
   * updateByteCountOnly
   * @param totalBytesReceived long
   */
  public void updateByteCountOnly(long totalBytesReceived) {
    // Unlike updateByteCount, this takes no lock and does not refresh the status text.
    downloadObject.bytesReceived = totalBytesReceived;
  }

  /**
   * updateByteCount
   * @param totalBytesReceived long
   */
  synchronized public void updateByteCount(long totalBytesReceived) {
    downloadObject.bytesReceived = totalBytesReceived;
    //calc speed and update
    updateSpeed();
  }

  /**
   * cancelDownload
   */
  public void cancelDownload(){
    userCancelled = true;
    setDone();
  }

  /**
   * getPercentDone
   * @return double
   */
  public double getPercentDone(){
    // Needs fileTransferInfo, set by the first validateFileTransferInfo; 250 bytes of 1000 gives
    // 25.0.
    return ( ( (double) 100 * (double) fileManager.totalBytesReceived) /
            (double) fileTransferInfo.totalSize());
  }

  /**
   * getDownstreamSpeed
   * @return double
   */
  public double getDownstreamSpeed() {
    double toReturn = 0;
    for (int c=0;c<monitors.size();c++){
      try{
        // A monitor that throws adds nothing; the result is the sum over the rest.
        toReturn += ((ClientMonitor)monitors.elementAt(c)).getDownloadSpeed();
      }catch (Exception e){}
    }
    return toReturn;
  }

  /**
   * getUpstreamSpeed
   * @return double
   */
  public double getUpstreamSpeed() {
    double toReturn = 0;
    for (int c=0;c<monitors.size();c++){
      try{
        toReturn += ((ClientMonitor)monitors.elementAt(c)).getUploadSpeed();
      }catch (Exception e){}
    }
    return toReturn;
  }

  /**
   * removeExtraMonitor
   * @return boolean
   */
  public boolean removeExtraMonitor(){

    long packetsRemaining = fileManager.getPacketsRemaining();
    // Uses the current connected count, unlike establishConnections, which tests the count plus
    // one.
    if (isTooManyMonitors(getNumActiveMonitors(), packetsRemaining)){
      return true;
    }
    return false;

  }

  /**
   * isTooManyMonitors
   * @param numActiveMonitors int
   * @param packetsRemaining long
   * @return boolean
   */
  private boolean isTooManyMonitors(int numActiveMonitors, long packetsRemaining) {
    // Limits apply only with fewer packets left than 20-2*index and more than one monitor. With
    // index 2: the limit is 16 packets, the hard cap 5 and the standard cap 4; with 8 packets left
    // the cap scales to 8/16*4 = 2, so 3 monitors are too many and 2 are not.
    int index = (int) SpeedManager.getCurrentIndex();
    int remainingMax = 20-(2*index);
    if (packetsRemaining < remainingMax && numActiveMonitors > 1){
      if (numActiveMonitors > (12-index)/2){
        return true;
      }
      else{
        int maxInStandardMode = (10-index)/2;
        //if remaining packets are under remaining max
        //calculate percent of remaining packets and modify
        if (packetsRemaining < remainingMax){
          maxInStandardMode = (int) (((double)packetsRemaining/(double)remainingMax)*maxInStandardMode);
        }
        if (numActiveMonitors > maxInStandardMode){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * getPendingPcpPacket
   * @return long
   */
  public long getPendingPcpPacket() {
    // Starts at -1; volatile so a value set by one thread is seen by others without locking.
    return pendingPcpPacket;
  }

  /**
   * setPendingPcpPacket
   * @param pendingPcpPacket long
   */
  public void setPendingPcpPacket(long pendingPcpPacket) {
    this.pendingPcpPacket = pendingPcpPacket;
  }

  /**
   * updateSpeed
   */
  public void updateSpeed() {
    // The check keeps a terminal status such as "Stopped" from being overwritten by a late
    // byte-count callback.
    if (downloadObject.status.indexOf("Active") == 0){
      double downloadSpeed = getDownstreamSpeed();
      String bottomPart = "";
      if (downloadSpeed > 0){
        bottomPart += (" "+Common.generateSpeedString(downloadSpeed));
      }
      updateDownloadStatus("Active"+bottomPart);
    }
  }

  /**
   * getNumActiveMonitors
   * @return int
   */
  public int getNumActiveMonitors(){
    // Counts only CONNECTED monitors; any exception during the scan yields 0.
    try{
      int numActiveMonitors = 0;
      for (int c=0;c<monitors.size();c++){
        if (((ClientMonitor)monitors.elementAt(c)).getStatus() == ClientMonitor.CONNECTED){
          numActiveMonitors++;
        }
      }
      return numActiveMonitors;
    }
    catch (Exception e){
      return 0;
    }
  }

  /**
   * echoHostList
   */
  private void echoHostList(){
    for (int c=0;c<downloadObject.hostList.size();c++){
      // Prints each host's pcpIp to standard output.
      System.out.println(((QueryResultItem)downloadObject.hostList.elementAt(c)).pcpIp);
    }
  }

  private boolean findInMonitors(String serverHost, String serverPort){
    try{
      synchronized (monitors){
        for (int c=0;c<monitors.size();c++){
          if (((ClientMonitor)monitors.elementAt(c)).matches(serverHost,serverPort)){
            return true;
          }
        }
        return false;
      }
    }catch (Exception e){
      // Any exception while scanning reports a match.
      return true; //true is safer at the cost of some slowdown
    }
  }

  public Vector getNicks(){
    Vector toReturn = new Vector();
    try{
      // Collects non-empty nicks of CONNECTED monitors; an exception returns those gathered so
      // far.
      for (int c=0;c<monitors.size();c++){
        ClientMonitor m = (ClientMonitor)monitors.elementAt(c);
        if (m.getStatus() == ClientMonitor.CONNECTED){
          String nick = m.getNick();
          if (nick != null && nick.length() > 0){
            toReturn.add(nick);
          }
        }
      }
    }catch (Exception e){
    }
    return toReturn;
  }

  private int antelopePriority(){
    // Equals the number of monitors already in the list.
    return monitors.size();
  }

}
