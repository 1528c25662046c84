/*
 * Serves one client connection for the server's distribution tree and answers each request with a
 * newline-separated reply of the form type, value count, then that many values. run reads at most
 * two messages, passes each to decodeMessage, closes the socket and log, and calls cleanup.
 * decodeMessage dispatches on the message type to helpers that add, delete or reposition nodes in
 * the PcpHeap shared through ServerHandler. Each helper edits the tree and the nick list only
 * inside a synchronized block on that heap. ServerHandler also builds an instance with no
 * connection just to call addClient directly.
 */
package Server;

import DataStructures.Message;
import DataStructures.PcpHeap;
import DataStructures.Supporting.ClientData;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.FirewallParentDeletionInfo;
import DataStructures.Supporting.FurthurServerMonitor;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.HeapItem;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.FurthurThread;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Handler supplies the thread behaviour (start, isAlive) and the LogMessage, initializeLogFile and
 * closeLogFile calls used here.
 */
public class ServerConnectionHandler extends Handler {

    private SocketHandler connectionSocket = null;
    private InetAddress host = null;
    private FurthurServerMonitor monitor = null;
    private ServerHandler serverHandler = null;
    /**
     * Set only by cleanup, so that a thread that was never started can be started and leave run at
     * once.
     */
    private boolean returnImmediately = false;
        
    /**
     * With a null connection no log file or socket is made, so only addClient is usable. The log
     * name joins the server id and the instance number, for example "<serverId>_sch_-1.log" for
     * instance -1.
     */
    public ServerConnectionHandler(ServerHandler serverHandler, FurthurServerMonitor monitor, SocketExtraction connection, int instanceNo) {
        this.serverHandler = serverHandler;
        this.monitor = monitor;

        if (connection != null) {
            initializeLogFile(serverHandler.serverId + "_sch_" + instanceNo + ".log");
            connectionSocket = new SocketHandler(this, connection);
        }
    }

    public void run() {

        FurthurThread.logPid("Server.ServerConnectionHandler " + hashCode());

        if (returnImmediately)
            return;

        // The loop handles at most two requests per connection and stops early once the peer is
        // disconnected. The value decodeMessage returns does not affect the loop.
        for (int i = 0; i < 2; i++) {
            Message msg = connectionSocket.getMessage();
            decodeMessage(msg, connectionSocket);
            if (!connectionSocket.isConnected())
                break;
        }
        // Errors on close are ignored because the connection is finished either way.
        try {
            connectionSocket.close();
        }
        catch (Exception e) {}
        closeLogFile();
        // The thread is alive at this point, so cleanup only drops references and does not start
        // it again.
        cleanup();
    }

    private void serviceRequest() {

        int numWaiting = 0;

        LogMessage(5, "Trying to recieve request.");

        serveResponse(connectionSocket);
        return;
    }

    /**
     * Returns the reply text and never sends it itself. The checks run in order: version,
     * shutdown, root present, then under the heap lock total capacity, firewall capacity and the
     * supplemental rule. The first check that fails decides the reply.
     */
    public String addClient(String clientID, String ip, String version, boolean isFirewall, String transmitHost, String nick, boolean supp) {
        SocketHandler newControl = null;
        SocketHandler newServer = null;
        ClientData client = null;
        if (isFirewall) {
            // Firewall clients get an 'F' prefix, so their ID never equals that of a non-firewall
            // client with the same base ID.
            clientID = 'F' + clientID;
        }

        // Accepts versions from 2.2 up to but not including 3, so "2.1" gets VER and "2.5" passes.
        // A non-numeric version throws, and decodeMessage turns that into a false return with no
        // reply.
        if (!validateVersion(version, "2.3"))
            return "VER\n0\n";
            
        // While ServerHandler.finishUp is set, new clients get NLS; before addRoot has succeeded
        // they get WAI.
        if (serverHandler.finishUp)
            return "NLS\n0\n";

        if (!serverHandler.rootFound)
            return "WAI\n0\n";
            
        PcpHeap heap = serverHandler.h;
        String ins;
        synchronized (heap) {

            if (heap.reachedMaxConnections()) {
                String toSend = "FUL\n1\n" + 65000 + "\n";
                LogMessage(4, "Client rejected.  Too many clients for this license.");
                return toSend;
            }
            else if (isFirewall && heap.reachedMaxFirewallConnections()) {
                String toSend = "NFS\n0\n";
                LogMessage(4, "Client rejected.  No firewall spots.");
                return toSend;
            }
            else if (!supp && heap.getCurrentSize() > 1) {
                System.out.println(heap.echoHeap(true));
                String toSend = "SAD\n1\nNo Supplemental connections available\n";
                LogMessage(4, "Client rejected.  PCP tree.");
                return toSend;
            }

            // The insert position comes from the speed encoded in the ID. A null result means no
            // place was found, which becomes NFS below. The nick is stored as "id|nick" so
            // deleteNick and getNick can match it by prefix.
            ins = heap.insert(Common.extractSpeed(clientID), new ClientData(clientID));
            if (ins != null)
                serverHandler.nickList.add(clientID + "|" + nick);
        }
            
        if (ins == null)
            return "NFS\n0\n";

        // The count 7 covers the values that follow: insert result, encoded file info, packet
        // size, client ID, license info, port and the monitor's MD5 encoding.
        String toSend = "INS\n" + 7 + "\n" + ins + "\n" + serverHandler.fileInfo.encodeInfo() + "\n" + 
            Constants.PACKET_SIZE + "\n" + clientID + "\n" + Constants.SERVER_LICENSE_INFO + 
            "\n" + serverHandler.getPort() + "\n" + monitor.encodeMD5() + "\n";
        LogMessage(4, "Client added " + clientID);
        // The reported client count excludes the root, hence the minus one.
        monitor.updateClientCount(heap.getCurrentSize() - 1);
        return toSend;
    }

    private String replaceId(String clientID, String realIP, boolean isFirewall) {
        int underscore = 0;

        if (realIP.equals("127.0.0.1"))
            return clientID;
            
        underscore = clientID.indexOf("_");
        if (isFirewall)
            return 'F' + realIP + clientID.substring(underscore);
        else
            return realIP + clientID.substring(underscore);
    }

    /**
     * findNode is not relied on for the root, so the root is matched by its ID instead. When the
     * root asks and it is the only node, the monitor is told the root has no children. An unknown
     * ID gets DIS.
     */
    private void updateClientWithChildInfo(String clientID) {
        String toSend = null;
        HeapItem node = null;

        PcpHeap heap = serverHandler.h;
        synchronized (heap) {
            node = heap.findNode(clientID);
            if (node == null) {
                HeapItem root = heap.getRoot();
                if (clientID != null && clientID.equals(root.getData().getId())) {
                    node = heap.getRoot();

                    if (heap.getCurrentSize() == 1) {
                        monitor.rootHasNoChildren();
                    }
                }
            }

            if (node != null)
                toSend = heap.encodeChanges(node);
        }
        if (node == null) {
            // client is gone
            connectionSocket.send("DIS\n0\n");
            return;
        }
        // The SET reply carries the fourth and third extracted fields of the encoded changes, in
        // that order, plus an empty third value, matching its count of 3.
        String[] list = Common.extractValues(toSend, 3);
        toSend = "SET\n3\n" + list[3] + "\n" + list[2] + "\n" + "" + "\n";
        connectionSocket.send(toSend);
        LogMessage(5, "Client connections updated " + clientID); 
    }


    /**
     * Looks up the parent of clientID and sends its encoded changes as AIN, or DIS when no parent
     * is found.
     */
    private void updateClientWithParentInfo(String clientID) {
        String toSend = null;
        HeapItem node = null;

        PcpHeap heap = serverHandler.h;
        synchronized (heap) {
            node = heap.findParent(clientID);
            if (node != null)
                toSend = heap.encodeChanges(node);
        }
        if (node == null) {
            // client is gone
            connectionSocket.send("DIS\n0\n");
        }
        else {
            toSend = "AIN\n1\n" + toSend + "\n";
            connectionSocket.send(toSend);
            LogMessage(4, "Orphaned client parent connections sent " + clientID); 
        }
    }
    
    /**
     * A null result from heap.delete is acknowledged with OKB. Otherwise the reply is SVD when
     * only the root is left, or AIN carrying the changes. Only DLD requests pass downloaded as
     * true, which adds to the success total.
     */
    private void deleteClient(String clientID, String leftOrRight, boolean downloaded) {

        String toSend = null;

        PcpHeap heap = serverHandler.h;
        synchronized (heap) {
            toSend = heap.delete(clientID, leftOrRight);
            // The nick is removed under the same lock even when the delete found nothing.
            deleteNick(clientID);
        }

        if (toSend == null) {
            connectionSocket.send("OKB\n0\n");

        }
        else {

            LogMessage(4, "Deleted node " + clientID);

            if (heap.getCurrentSize() == 1) {
                connectionSocket.send("SVD\n0\n");
            }
            else {
                toSend = "AIN\n1\n" + toSend + "\n";
                connectionSocket.send(toSend);
            }
            
            if (downloaded)
                serverHandler.totalSuccessfulDownloads++;
                    
            monitor.updateClientCount(heap.getCurrentSize() - 1, serverHandler.totalSuccessfulDownloads);
        }
    }
    
    /*
        Deletes the client leaving its children as orphans.
    */
    private void deleteFirewallParent(String clientID) {
        // A null result sends FDI with no values. Otherwise the six values are the parent changes,
        // left ID and changes, right ID and changes, and the timestamp. Every firewall-parent
        // deletion is counted as a successful download.
        FirewallParentDeletionInfo info = null;

        PcpHeap heap = serverHandler.h;
        synchronized (heap) {
            info = heap.deleteFirewallParent(clientID);
            deleteNick(clientID);
        }

        if (info == null) {
            connectionSocket.send("FDI\n0\n");
        }
        else {
            LogMessage(4, "Deleted firewall parent " + clientID);
            String toSend = "FDI\n6\n" + info.parentChanges + "\n" + info.leftId + "\n" + 
                info.leftChanges + "\n" + info.rightId + "\n" + info.rightChanges + "\n" +
                new Long(info.timeStamp).toString() + "\n";
            connectionSocket.send(toSend);
            
            serverHandler.totalSuccessfulDownloads++;
                    
            monitor.updateClientCount(heap.getCurrentSize() - 1, serverHandler.totalSuccessfulDownloads);
        }
    }
    

    /**
     * heap.repositionParent moves the slow child. A null result is acknowledged with OKB;
     * otherwise the changes go back as RIN.
     */
    private void repositionSlowClient(String clientID, String child) {

        String toSend = null;

        PcpHeap heap = serverHandler.h;
        synchronized (heap) {
            toSend = heap.repositionParent(clientID, child);
        }

        if (toSend == null) {
            connectionSocket.send("OKB\n0\n");
        }
        else {
            LogMessage(4, "Repositioned slow node " + child + " as requested by node "  + clientID); 

            toSend = "RIN\n1\n" + toSend + "\n";
            connectionSocket.send(toSend);
        }
    }

    /**
     * Follows the same reply rule as repositionSlowClient: OKB when the heap returns null, RIN
     * with the changes otherwise.
     */
    private void repositionChildren(String clientID, String leftId, String rightId) {

        String toSend = null;

        PcpHeap heap = serverHandler.h;
        synchronized (heap) {
            toSend = heap.repositionChildren(clientID, leftId, rightId);
        }

        if (toSend == null) {
            connectionSocket.send("OKB\n0\n");
        }
        else {
            LogMessage(4, "Repositioned children " + leftId + ", " + rightId + " as requested by node "  + clientID); 

            toSend = "RIN\n1\n" + toSend + "\n";
            connectionSocket.send(toSend);
        }
    }
    
    /**
     * Replies go through connectionSocket, not the handler argument. A request with too few
     * parameters throws inside the try and yields false.
     */
    protected boolean decodeMessage(Message msg, SocketHandler handler) {

        // decodes the message, and calls the proper routine to
        // service the request.

        // The return value is whether or not to keep the connection open.

        PcpHeap heap = serverHandler.h;
        
        try {
            if (msg == null)
                return false;

            if (msg.messageType == null)
                return false;

            if (msg.messageType.equals("REQ")) {
                // REQ parameters 5, 6 and 7 are optional and fall back to "Unknown", true and 5
                // when absent or malformed. Parameter 3 equal to "F" marks a firewall client.
                String nick = "Unknown";                
                try {
                    nick = msg.params[5];
                }
                catch (Exception e) {}
                boolean supp = true;
                int minutes = 5;
                try {
                    supp = msg.params[6].equals("Y");
                }
                catch (Exception e) {}                    
                try {
                    minutes = Integer.parseInt(msg.params[7]);                    
                }
                catch (Exception e) {}
                                
                String retMsg = addClient(msg.params[0], msg.params[1], msg.params[2], Common.equalStrings(msg.params[3], "F"), connectionSocket.getHostAddress(), nick, supp);

                if (retMsg != null)
                    connectionSocket.send(retMsg);
                heap.echoHeap(this, true);
            }
            else if (msg.messageType.equals("DEL")) {
                deleteClient(msg.params[0], msg.params[1], false);
                heap.echoHeap(this, true);
            }
            else if (msg.messageType.equals("DLD")) {
                // DLD and FPD may carry an extra running total for the monitor, taken from the
                // third and second parameter respectively.
                if (msg.params.length >= 3) {
                    monitor.updateTotal(msg.params[2]);
                }
                deleteClient(msg.params[0], msg.params[1], true);
                heap.echoHeap(this, true);
            }
            else if (msg.messageType.equals("CTC")) {
                // CTC names the client in its second parameter, while RCU uses the first.
                updateClientWithChildInfo(msg.params[1]);
            }
            else if (msg.messageType.equals("RCU")) {
                updateClientWithChildInfo(msg.params[0]);
            }
            else if (msg.messageType.equals("RPU")) {
                updateClientWithParentInfo(msg.params[0]);
            }
            else if (msg.messageType.equals("RPR")) {
                // RPR is only acknowledged; no repositioning is done for it.
                connectionSocket.send("OKB\n0\n");
            }
            else if (msg.messageType.equals("RCR")) {
                repositionChildren(msg.params[0], msg.params[1], msg.params[2]);
                heap.echoHeap(this, true);
            }
            else if (msg.messageType.equals("FPD")) {
                if (msg.params.length >= 2) {
                    monitor.updateTotal(msg.params[1]);
                }
                deleteFirewallParent(msg.params[0]);                
                heap.echoHeap(this, true);
            }
            else if (msg.messageType.equals("LIC")) {
                // The socket is closed before the monitor is told about the license error.
                LogMessage(1, "Invalid server license.");
                connectionSocket.close();
                invalidLicense();
            }
            else if (msg.messageType.equals("OKB")) {
                LogMessage(5, "Request successfully processed.");
                connectionSocket.close();
            }
            else if (msg.messageType.equals("RES")) {
                // RES keeps the connection open without sending anything.
                return true;
            }
            else
                return false;
                
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so that notify wakes a thread waiting on this handler after the socket is
     * swapped.
     */
    public synchronized void setSocket(Socket sock) {
        connectionSocket.setSocket(sock);
        notify();
    }

    private boolean validateVersion(String version, String svrVer) {
        if (new Double(version) < 2.2 || new Double(version) >= 3)
            return false;
        return true;
    }

    private void invalidLicense() {
        monitor.unsuccessfulTransmit("A license error has occurred.  Please insure that you are running a licensed version of PCP Server.");
    }
    
    public synchronized void setDone() {
        try {
            connectionSocket.close();
        }
        catch (Exception e) {}
        notify();
    }

    protected Handler getClientHandler() {
        return null;
    }

    /**
     * Drops all references. If the thread never ran, it is started with returnImmediately set so
     * run returns at once. A thread that already finished throws IllegalThreadStateException,
     * which is ignored.
     */
    public void cleanup() {

        connectionSocket = null;
        host = null;
        monitor = null;
        serverHandler = null;

        if (!isAlive()) {
            returnImmediately = true;
            try {
                start();
            }
            catch (IllegalThreadStateException e) {}
        }
    }

    
    /**
     * Removes every entry beginning with "id|". The "|" stops "A1" from matching "A12|bob", and
     * i-- rechecks the element that shifted into the freed slot. Exceptions, such as from a null
     * serverHandler after cleanup, are swallowed.
     */
    private void deleteNick(String id) {
        try {
            for (int i = 0; i < serverHandler.nickList.size(); i++) {
                if (((String)serverHandler.nickList.elementAt(i)).indexOf(id + "|") == 0) {
                    serverHandler.nickList.removeElementAt(i);
                    i--;
                }
            }
        }
        catch (Exception e) {}
    }

}
