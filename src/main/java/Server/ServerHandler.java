/*
 * Holds the state of one server's distribution tree: the PcpHeap, the nick list, the file transfer
 * info and the flags that connection handlers read. run starts two ServerSocketHandler listeners
 * on port plus two offsets, then waits until setDone sets done and notifies. cleanup then releases
 * the state and reports serverDone. addRoot must succeed before any client joins, since addClient
 * replies WAI until rootFound is set.
 */
package Server;

import DataStructures.FileTransferInfo;
import DataStructures.PcpHeap;
import DataStructures.Supporting.ClientData;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.FurthurServerMonitor;

import furi.FurthurThread;

import java.util.Vector;

public class ServerHandler extends Thread {
    
    private int port = 0;
    private ServerSocketHandler mainSocketHandler = null;
    private ServerSocketHandler requestSocketHandler = null;
    private FurthurServerMonitor monitor = null;
    private ServerConnectionHandler connectionHandler = null;
    /**
     * Shared with every connection handler and used as the lock for all tree edits and nick list
     * changes.
     */
    public PcpHeap h = new PcpHeap();
    public boolean rootFound = false;
    public FileTransferInfo fileInfo = null;
    public boolean done = false;
    public boolean finishUp = false;
    public String serverId = null;
    public String serverIp = null;
    public long timestamp = 0;
    private int numListening = 0;
    /**
     * Entries have the form "id|nick" and are added and removed by ServerConnectionHandler.
     */
    public Vector nickList = new Vector();
    public int totalSuccessfulDownloads = 0;
    
    public ServerHandler(int port, FurthurServerMonitor monitor) {
        this.port = port;
        this.monitor = monitor;
    }


    public void run() {
        
        FurthurThread.logPid("Server.ServerHandler " + hashCode());

        mainSocketHandler = new ServerSocketHandler(this, port + Constants.SERVER_PORT_OFFSET, monitor);
        requestSocketHandler = new ServerSocketHandler(this, port + Constants.MAINTENANCE_PORT_OFFSET, monitor);
        mainSocketHandler.start();
        requestSocketHandler.start();

        while (!done) {
            Wait();
        }
        cleanup();
    }

    public synchronized void setDone() {
        if (mainSocketHandler != null)
            mainSocketHandler.setDone();
        if (requestSocketHandler != null)
            requestSocketHandler.setDone();    
        done = true;
        notify();
    }

    /**
     * Makes addClient refuse new clients with NLS. Both counts subtract one so that the root and
     * its insert are not counted.
     */
    public void finishUp(boolean stayOnline) {
        finishUp = true;
        monitor.updateClientCount(h.getCurrentSize() - 1, h.numInserts - 1L, stayOnline);
    }

    public void restart() {
        finishUp = false;
    }

    /**
     * serverReady fires once all listeners have reported, when the count reaches
     * TOTAL_PORTS_PER_SERVER.
     */
    public synchronized void listening() {
        numListening++;
        if (numListening == Constants.TOTAL_PORTS_PER_SERVER)
            monitor.serverReady();
    }
    
    /**
     * The handler has no socket and is kept in connectionHandler so that cleanup can release it.
     */
    public String addClient(String clientID, String ip, String version, boolean isFirewall, String transmitHost, String nick, boolean supp) {
        connectionHandler = new ServerConnectionHandler(this, monitor, null, -1);
        return connectionHandler.addClient(clientID, ip, version, isFirewall, transmitHost, nick, supp);
    }

    public int getPort() {
        return port;
    }

    public void Sleep(int period) {
        try {
            sleep(period);
        }
        catch (Exception e) {}
    }
    
    /**
     * An interrupt or other failure falls back to a one-second sleep, after which run checks done
     * again.
     */
    protected synchronized void Wait() {
        try {
            wait();
        }
        catch (Exception e) {
            Sleep(1000);
        }
    }

    /**
     * Only the first successful call inserts the root. Later calls, or a malformed speed or
     * transfer info, return false.
     */
    public boolean addRoot(String encodedInfo, String transferInfo) {
        try {        
            if (rootFound)
                return false;
            double speed = Common.extractSpeed(encodedInfo);
            synchronized (h) {
                h.insert(speed, new ClientData(encodedInfo));
            }
            rootFound = true;
            fileInfo = new FileTransferInfo(transferInfo);
            return true;
        }
        catch (Exception e) {
            return false;            
        }    
    }
    
    /**
     * Nicks come back in the heap's ID order, with null for an ID that has no nick entry.
     */
    public Vector getNicks() {
        synchronized (h) {
            Vector ids = h.getIDList();
            Vector nicks = new Vector();
            for (int i = 0; i < ids.size(); i++) {
                nicks.add(getNick((String)ids.elementAt(i)));
            }
            return nicks;
        }
    }
    
    private String getNick(String id) {
        try {
            for (int i = 0; i < nickList.size(); i++) {
                String entry = (String)nickList.elementAt(i);
                if (entry.indexOf(id + "|") == 0) {
                    // The nick is everything after "id|", so entry "A_1|bob" with ID "A_1" gives
                    // "bob".
                    return entry.substring(id.length() + 1);
                }
            }
        }
        catch (Exception e) {}
        return null;
    }
    
    /**
     * A NullPointerException from partly released state is ignored. setDone runs only if done is
     * not yet set, so the listeners are closed at most once from here.
     */
    public void cleanup() {
        try {
            if (connectionHandler != null) {
                connectionHandler.cleanup();
                connectionHandler = null;
            }

            mainSocketHandler = null;
            requestSocketHandler = null;
            if (monitor != null)
                monitor.serverDone();
        }
        catch (NullPointerException e) {}
        monitor = null;
        h = null;
        fileInfo = null;
        
        serverId = null;
        serverIp = null;
            
        if (!done)
            setDone();
    }    
}
