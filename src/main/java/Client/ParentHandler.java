package Client;

import DataStructures.Message;
import DataStructures.PacketMap;
import DataStructures.PacketWriter;
import DataStructures.Supporting.BandwidthUser;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.NewParentInfo;
import DataStructures.Supporting.SpeedCalculator;
import DataStructures.Supporting.SpeedManager;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.FurthurThread;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ParentHandler extends Handler implements BandwidthUser {
    public boolean done = false;
    private String parentID = null;
    private boolean parentChanged = false;
    private NewParentInfo newParent = new NewParentInfo();   // Parent change info
    private String newChildChanges = null;     // New child changes to be sent up
    private SocketHandler parentSocket = null;     // Connection to parent
    private PacketWriter packetWriter = null;

    // Flags
    private boolean newChildInfoReply = false; // any child changes were just sent up
    private boolean isTimingParent = false;    // currently timing the parent connection

    // Timers
    private boolean orphanNotificationDone = false;
    private long lastCommunicationTime;
    String finalParentInfo = null;
    boolean finalParentInfoArrived = false;
    long finalParentTimeStamp = -1;

    ClientHandler ch = null;

    // measure the running speed of the thread
    public SpeedCalculator speedCalculator = new SpeedCalculator();
    public static Object diskWriteObject = new Object();

    public boolean started = false;
    private boolean returnImmediately = false;

    private static byte[] testArray = new byte[Constants.PACKET_SIZE];
    private static int chunksize = 1024;
    private byte[] writeBuf = new byte[chunksize];
    // pcp related
    private long segmentPos = 0;

    public ParentHandler(ClientHandler ch) {
        this.ch = ch;
        packetWriter = new PacketWriter(this.ch.monitor.getFileManager());
    }

    public void run() {
        FurthurThread.logPid("Client.ParentHandler " + hashCode());
        started = true;
        if (returnImmediately)
            return;

        try {
            initializeLogFile(ch.clientId + "_parent.log");

            // open the connection to the parent
            parentSocket = new SocketHandler(this);
            parentSocket.setMonitor(ch.monitor);

            // set up bandwidth management stuff
            SpeedManager.addBandwidthUser(this);

            // ensure that the file locations are set up on server before attempting to get packets.
            synchronized (this) {
                // Packets cannot be placed before the map manager exists. readyToReceive and
                // setDone notify this wait.
                while (ch.monitor.getFileManager().getMapManager() == null && !done) {
                    this.Wait();
                }
            }

            // assuming we're on demand
            if (!ch.monitor.isPcpMonitor())
                initNewSegment();

            // Speed is measured from the start of the receive loop, not from thread start.
            speedCalculator.reset();

            // receiving file now
            while (!done) {
                updateParent();
                Thread.yield();
                getNextPacket();
                Thread.yield();
                insureNotOrphan();

                // Sleep only while disconnected with no parent change pending. Otherwise reconnect
                // or request at once.
                if (!parentChanged && !parentSocket.isConnected() && !done)
                    Sleep(1000);
            }
        } catch (Exception e) {
            LogMessage(1, "Parent thread closing :" + e.getMessage());

            // Any exception ends the loop. The transfer is reported failed with code 15/301.
            parentSocket.closeAll();
            ch.monitor.unsuccessfulTransmit(15, 301, this);

        }
        try {
            packetWriter.closeOut();
        } catch (Exception e) {
        }
        try {
            packetWriter.closeOut();
        } catch (Exception e) {
        }
        // Must run while parentSocket is still open, because it sends the final message to the
        // parent.
        stopReceiving();
        SpeedManager.removeBandwidthUser(this);
        try {
            parentSocket.closeAll();
        } catch (Exception e) {
        }

        // ok!
        ch.monitor.successfulTransmit();

        closeLogFile();
    }

    private void getNextPacket() {
        if (parentSocket.isConnected()) {
            // send the next packet request
            LogMessage(5, "Requesting next packet.");

            boolean outcome = false;
            if (newChildInfoReply) {
                newChildInfoReply = false;
                // Messages are a type, a parameter count, then one parameter per line. A CHI is
                // sent once, right after child info arrived, carrying the received map.
                outcome = serveMessage(parentSocket, "CHI\n" + "1\n" + getRequestString() + "\n");
            } else {
                // are we streaming? must check
                if (ch.monitor.isStreaming()) {
                    // In streaming mode, wait for children's maps before requesting. The retries
                    // allow up to 30 sleeps of 2 s, about 60 s, before failing with 322.
                    int retries = 0;
                    boolean childrenHaveSent = false;
                    do {
                        // wait for all the recent child's map messages to be received
                        childrenHaveSent = ch.allChildMapsReceived();
                        if (!childrenHaveSent) {
                            Sleep(2000);

                            // retry as necessary
                            retries++;
                            if (retries > 30) {
                                ch.monitor.unsuccessfulTransmit(15, 322, this);
                                return;
                            }
                        }
                    } while (!childrenHaveSent);
                }

                // are we PCP?
                if (ch.monitor.isPcpMonitor()) {
                    outcome = serveMessage(parentSocket, "PAC\n2\n" + getRequestString() + "\n" + ch.clientId + "\n");
                } else {
                    // awaiting a segment or have the next packet?
                    synchronized (ch.monitor.getFileManager().getMapManager()) {
                        // Pick a new segment when the current position is already held, is the
                        // packet PCP has pending, or is past the last packet. Otherwise we would
                        // ask for data we have or that does not exist.
                        if ((ch.monitor.getFileManager().getMapManager().includesPacket(segmentPos)) ||
                                ((ch.monitor.getPendingPcpPacket() == segmentPos)) ||
                                (segmentPos >= ch.monitor.getFileManager().getMapManager().getTotalNumPackets())) {
                            initNewSegment();
                        }
                    }
                    outcome = serveMessage(parentSocket, "RSP\n2\n" + segmentPos + "\n" + ch.clientId + "\n");
                }
            }
            // A failed send drops the connection, so insureNotOrphan starts timing the parent on
            // this pass.
            if (!outcome)
                parentSocket.close();
            // check to see if we're all done
            if (packetWriter.allPacketsReceived()) {
                LogMessage(4, "all packets have been received...");
                ch.monitor.successfulTransmit();
            }
        }
    }

    // Contact an ancestor for the system
    // Called by ch directly
    public String contactAncestor(String ancestorList) {
        // The first value in the ancestor list, the ancestor's id, is returned.
        String ancestorId = Common.extractValues(ancestorList, 1)[0];
        contactAncestor(ancestorList, parentSocket);
        return ancestorId;
    }

    // Change some status variables
    // Make sure the new parent is connected, etc.
    private void updateParent() {
        if (parentChanged) {
            NewParentInfo pInfo = getNewParentInfo();

            // Say goodbye to the old parent before dropping the connection.
            if (parentSocket.isConnected())
                parentSocket.send("OKB\n0\n");
            parentSocket.close();

            // A supplied SocketExtraction means the connection is already open and is taken over
            // instead of dialled.
            if (pInfo.socketExtraction == null) {
                if (Handler.isFirewall)
                    firewallConnectToParent(pInfo.newParentId, pInfo.newParentPort);
                else
                    parentSocket.connect(Common.extractIp(pInfo.newParentId),
                            Common.extractOpenPort(pInfo.newParentId), pInfo.newParentPort);
            } else {
                parentSocket.overrideSocketInfo(pInfo.socketExtraction);
            }

            // parentID changes only once a connection to the new parent exists.
            if (parentSocket.isConnected()) {
                parentID = pInfo.newParentId;
            }
        }
        updatePosition();
    }

    private void firewallConnectToParent(String parentId, int port) {
        boolean success = false;
        boolean needToTryAgain = false;
        int maxTries = 0;
        do {
            LogMessage(5, "Trying to connect to parent. (firewall)");
            parentSocket.connect(Common.extractIp(parentId),
                    Common.extractOpenPort(parentId), port);

            if (parentSocket.isConnected()) {
                // A firewalled child announces itself with FIC and its client id.
                success = serveMessage(parentSocket, "FIC\n1\n" + ch.clientId + "\n");
            }
            if (success && !parentSocket.isConnected()) {
                Sleep(1000);
                needToTryAgain = true;
            }
            maxTries++;
        } while (needToTryAgain && maxTries < 0);
        // On failure, ask the server for other parents and stop the orphan timer.
        if (!success) {
            parentSocket.close();
            LogMessage(4, "Could not connect to parent (firewall).  Automatic parent timeout.");
            ch.getParentConnectionsFromServer();
            stopTimingParent();
        }
    }

    private synchronized void updatePosition() {
    }

    // Message decoding
    protected boolean decodeMessage(Message query, SocketHandler sh) {
        try {
            if (query == null)
                return false;
            if (query.messageType == null)
                return false;
            if (query.messageType.equals("HER")) { // here is packet
                // The index of the packet id differs by type: HER uses params[1], PHB params[0],
                // PHC params[2].
                savePacket(query, new Long(query.params[1]).longValue());
            } else if (query.messageType.equals("PHB")) { // here is packet, goodbye
                sh.close();
                // PHB's params[1] carries firewall info. It is handled before the packet is saved.
                firewallUpdateInfo(query.params[1]);
                savePacket(query, new Long(query.params[0]).longValue());
                LogMessage(4, "Parent sent my packet, then disconnected me.");
            } else if (query.messageType.equals("PNR")) { // I don't have
                LogMessage(4, "Parent does not have my requested packet.  I'll wait then try again.");
                try {
                    // The back-off scales with the current speed index, in seconds.
                    Sleep((int) (SpeedManager.getCurrentIndex() * 1000));
                } catch (Exception ex) {
                }
            } else if (query.messageType.equals("IRB")) { // I recognize you but I don't have the packet
                sh.close();
                firewallUpdateInfo(query.params[0]);
                LogMessage(4, "Parent disconnected me without sending my requested packet.");
            } else if (query.messageType.equals("OKB")) { // Ok.  Good bye
                LogMessage(4, "Communication successful.  Closing connection.");
                sh.close();
            } else if (query.messageType.equals("SET")) { // Map; New child changes
                LogMessage(4, "New child information recieved.");
                newChildInfoPassedDown(query.params[0], new Long(query.params[1]).longValue());
            } else if (query.messageType.equals("PHC")) { // Map; New child changes; Packet
                LogMessage(4, "Packet recieved and new child information recieved.");
                newChildInfoPassedDown(query.params[0], new Long(query.params[1]).longValue());
                savePacket(query, new Long(query.params[2]).longValue());
            } else if (query.messageType.equals("AIN")) { // ancestor info
                sh.send("OKB\n0\n");
                sh.close();
                contactAncestor(query.params[0]);
            } else if (query.messageType.equals("WCH")) { // keep alive msg
            } else if (query.messageType.equals("DIS")) { // disconnect
                sh.send("OKB\n0\n");
                sh.close();
                LogMessage(1, "Server has removed me from the tree.  I cannot continue.");
                ch.monitor.unsuccessfulTransmit(14, 323, this);
            } else if (query.messageType.equals("FCA")) { // firewall connect ack
                LogMessage(5, "Firewall child successfully connected to new parent.");
            } else if (query.messageType.equals("KEP")) { // keep alive
            } else if (query.messageType.equals("RES")) { // response, keep alive message
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void savePacket(Message query, long packetId) throws IOException {
        LogMessage(4, "Packet " + packetId + " recieved on parent port, " + packetSize(packetId) + " bytes");

        // The packet is not marked pending here, so it stays missing and is requested again later.
        if (query.data == null) {
            // oops..
            LogMessage(3, "Corrupt packet, requesting again.");
            return;
        }

        // make sure we don't already have this
        synchronized (ch.monitor.getFileManager().getMapManager()) {
            if ((ch.monitor.getFileManager().getMapManager().includesPacket(packetId))||
               (ch.monitor.getFileManager().getMapManager().isPendingPacket(packetId))){
                LogMessage(4, "Already have this packet.");
                return;
            }
            else
                ch.monitor.getFileManager().getMapManager().setPendingPacket(packetId);
        }

        // tell them we got it
        ch.monitor.packetReceived(packetId);

        // are we ondemand?  this way we can do this without having an infinite loop
        if (!ch.monitor.isPcpMonitor())
            segmentPos = packetId + 1;

        // ensure we have disk space
        if (packetId % 20 == 0)
            checkFreeSpace(20);

        boolean success = false;
        // A static lock, so disk writes from every parent handler happen one at a time.
        synchronized (diskWriteObject){
        // write the packet out to disk
        try {
            DataOutputStream stream = packetWriter.prepareWrite(packetId);
            stream.write(query.data.data, 0, query.data.numBytes);
            stream.flush();
            packetWriter.writeComplete(packetId);
            // UPDATE SPEED INFORMATION
            speedCalculator.addBytes(query.data.numBytes);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed write closes the writer and reports failure code 303. The packet is still
        // marked pending.
        if (!success){
            try {
                packetWriter.closeOut();
            } catch (Exception e) {}
            ch.monitor.unsuccessfulTransmit(1, 303, this);
        }

        } // end synchronized diskwrite

    }

    private void stopReceiving() {
        LogMessage(5, "Finishing transmission.");

        // notify server that we are done if we are leechers
        long numDownloaded = 0;
        try {
            numDownloaded = ch.monitor.getFileManager().getMapManager().countPacketsReceived();
        } catch (Exception ex) {
        }

        // two paths:  leechers, or those with firewalled children
        if (ch.getNumFirewallChildren() > 0) {
            if (parentSocket.isConnected())
                parentSocket.send("IDW\n0\n");

            // start a new thread that will start servicing firewall children
            SelfDeletionHandler sdh = new SelfDeletionHandler(ch, numDownloaded);
            sdh.start();

            // wait for a message from the new thread
            LogMessage(5, "Waiting for final parent info.");
            // Wait at most 20 s. setFinalParentInfo sets the flag and notifies when the self
            // deletion thread replies.
            if (!finalParentInfoArrived)
                this.Wait(20000); // 20 seconds max

            LogMessage(5, "Final parent info recieved.");
            // With no final parent info, report only the packet count. Otherwise pass the new
            // parent and its timestamp up.
            if (finalParentInfo == null) { // now we know who we are sending to
                if (parentSocket.isConnected())
                    parentSocket.send("DON\n1\n" + numDownloaded + "\n"); // we are done!!
            } else { // pass to the new parent
                parentSocket.send("FPI\n2\n" + finalParentInfo + "\n" + new Long(finalParentTimeStamp).toString() + "\n");
            }
        } else if (parentSocket.isConnected()) {
            parentSocket.send("DON\n1\n" + numDownloaded + "\n"); // we are done!!
        }
    }

    public synchronized void setFinalParentInfo(String fpi, long ts) {
        finalParentInfo = fpi;
        finalParentTimeStamp = ts;
        finalParentInfoArrived = true;
        this.notify(); // wake up the thread waiting for the final parent info
    }

    public void setNewParentInfo(String newParentInfo, long timeStamp) {
        setNewParentInfo(newParentInfo, timeStamp, null);
    }

    // Called by another thread when a new parent needs to be chosen
    public synchronized void setNewParentInfo(String newParentInfo, long timeStamp, SocketExtraction sx) {
        // Info whose timestamp the client handler rejects is ignored entirely.
        if (ch.isValidParentTimestamp(timeStamp)) {
            LogMessage(4, "New parent info passed in.");
            parentChanged = true;
            newParent.newParentId = newParentInfo;
            newParent.newParentPort = Common.extractInfoPort(newParentInfo);
            newParent.socketExtraction = sx;
            // A new parent is on the way, so the orphan timer stops.
            if (isTimingParent)
                stopTimingParent();
            this.notify();
        }
    }

    public synchronized NewParentInfo getNewParentInfo() {
        // Clears the flag and hands back a copy. A later setNewParentInfo cannot change the values
        // while updateParent is using them.
        parentChanged = false;
        NewParentInfo tempInfo = new NewParentInfo();
        tempInfo.copyValues(newParent);
        return tempInfo;
    }

    private void newChildInfoPassedDown(String newChildInfo, long timeStamp) {
        newChildInfoReply = true;
        ch.updateChildren(null, newChildInfo, timeStamp, null, false);
    } // New child info in CHI; Used only when serving a CHI

    private void firewallUpdateInfo(String info) {
        if (info == null)
            return;
        if (info.length() < 1)
            return;
        // Braced info is passed on without its braces, so "{x}" becomes "x". "D" is reported as
        // connect failure 304.
        if (info.charAt(0) == '{') {
            ch.firewallUpdateInfo(info.substring(1, info.length() - 1));
        } else if (info.equals("D")) {
            ch.monitor.unsuccessfulConnect(9, 304, this);
        }
    }

    // Get the size of the specified packet
    private int packetSize(long packetId) {
        return ch.monitor.getFileManager().getInfo().getPacketSize(packetId);
    }

    // Returns the currently selected parent

    public String getCurrentParentId() {
        return parentID;
    }

    // Wait to see if parent reconnects
    private void stopTimingParent() {
        isTimingParent = false;
    }

    private void startTimingParent() {
        if (!isTimingParent) {
            // The timer starts only at the first disconnected pass, and the notice flag is reset
            // with it.
            lastCommunicationTime = (new Date()).getTime();
            orphanNotificationDone = false;
            isTimingParent = true;
        }
    }

    private String getRequestString() {
        try {
            // Returns null if the map cannot be built or encoded.
            return generateReceivedPacketMap().encodeData();
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    private PacketMap generateReceivedPacketMap() {
        PacketMap returnMap = null;

        // get the request maps
        PacketMap[] requestMaps = null;
        try {
            requestMaps = ch.getChildRequestMaps();
        }
        catch (Exception ex){
            LogMessage(4, "Could not get child request maps : " + ex.getMessage());
            // Without child request maps, only our own map is sent.
            return ch.monitor.getFileManager().getMapManager().getCopyOfMap();
        }

        // generate the received packet map
            synchronized (requestMaps) {
                try {
                    returnMap = ch.monitor.getFileManager().getMapManager().generateReceivedPacketMap(requestMaps);
                }
                catch (Exception e){
                    // An exception whose message is "reposition" asks children to reposition.
                    // Every failure falls back to a copy of our own map.
                    if (Common.equalStrings(e.getMessage(), "reposition")){
                        ch.requestChildReposition();
                    }
                    return ch.monitor.getFileManager().getMapManager().getCopyOfMap();
                }
            }
        return returnMap;
    }

    private void insureNotOrphan() {
        // set up communication timer
        if (!parentSocket.isConnected()) {
            startTimingParent();
        } else if (isTimingParent) {
            stopTimingParent();
        }

        // check if we need to notify the server
        long currentTime = (new Date()).getTime();
        // Last stage of the orphan timer. If the server was already asked for new parents at 45 s
        // and the parent is still not reconnected at 75 s (30 s later), the parent is reported as
        // dead and the timer stops.
        if (orphanNotificationDone && isTimingParent && (currentTime - lastCommunicationTime > 75000)) {
            deleteMyParent(getFutureParentId());
            stopTimingParent();
        } else if (isTimingParent && (currentTime - lastCommunicationTime > 45000) && !orphanNotificationDone) {
            ch.getParentConnectionsFromServer();
            orphanNotificationDone = true;
        }
    }

    // Let the server know that there is a dead parent
    private void deleteMyParent(String parentToDelete) {
        // Nothing is reported once the client is done or no parent is known.
        if (ch.getDone())
            return;
        if (parentToDelete == null)
            return;

        boolean connected = false;
        int count = 0;
        if (parentSocket.isConnected())
            parentSocket.close();

        count = 0;
        LogMessage(4, "Trying to notify server of parent delete.");
        // Up to 3 attempts to reach the server, 1 s apart. Failure ends the transfer with code
        // 305.
        while (!connected && (count < 3)) {
            parentSocket.connect(ch.serverIp, ch.serverOpenPort, ch.serverPort);
            if (parentSocket.isConnected()) {
                connected = serveMessage(parentSocket, "DEL\n" + "2\n" + parentToDelete + "\n" + ch.clientId + "\n");
            }
            count++;
            if (!connected)
                Sleep(1000);
        }
        if (!connected) {
            LogMessage(1, "Could not connect to server. Exiting.");
            ch.monitor.unsuccessfulTransmit(5, 305, this);
        }
    }

    // Set the flag for completion
    public synchronized void setDone() {
        // Before the thread has started there is no loop to stop. References are dropped instead.
        if (started) {
            done = true;
            this.notify();
        } else {
            ch = null;
            packetWriter = null;
        }
    }

    // ACCESSORS AND MUTATORS

    public Handler getClientHandler() {
        return ch;
    }

    // Write a test file to the drive to see if we actually have the space.
    private void checkFreeSpace(int numPacketsToRequest) {
        FileOutputStream fOut = null;
        File file = null;

        try {
            file = new File("test.tst");
            // If the test file cannot even be created, the check is skipped without reporting.
            fOut = new FileOutputStream(file);
        } catch (Exception e) {
            return;
        }

        try {
            // write the file
            for (int i = 0; i < numPacketsToRequest; i++) {
                fOut.write(testArray);
            }

            // close the stream
            fOut.close();
        } catch (Exception e) {
            // A failed test write means too little disk space. Remove the test file, close the
            // packet file and report 306.
            try {
                fOut.close();
                file.delete();
                // close the incomplete file
                packetWriter.closeOut();
            } catch (Exception e1) {
            }
            ch.monitor.unsuccessfulTransmit(1, 306, this);
        }

        try {
            file.delete();
        } catch (Exception e) {}
    }

    public double getActualSpeed() {
        return speedCalculator.getSpeed();
    }

    public int getBandwidthType() {
        return 1;
    }

    public synchronized void readyToReceive() {
        try {
            this.notify();
        } catch (Exception e) {
        }
    }

    public void cleanup() {
        parentID = null;
        newParent = null;
        newChildChanges = null;     // New child changes to be sent up
        parentSocket = null;    // Connection to parent
        packetWriter = null;
        finalParentInfo = null;
        ch = null;
        speedCalculator = null;

        try {
            SpeedManager.removeBandwidthUser(this);
        } catch (Exception e) {
        }

        // Starting the thread with returnImmediately set makes run return right after marking it
        // started.
        if (!started) {
            returnImmediately = true;
            this.start();
        }
    }

    // start a new segment of the file
    private void initNewSegment() {

        segmentPos = ch.monitor.getFileManager().getMapManager().initNewSegment(ch.monitor.getFileManager().getInfo(), ch.monitor.getPendingPcpPacket());
    }
}
