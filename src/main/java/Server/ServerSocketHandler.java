/*
 * Listens on one server port in its own thread and starts a new ServerConnectionHandler thread for
 * each accepted connection until ServerHandler.done is set. It registers with PortManager so that
 * connections can also be passed in through forwardConnection. If listening fails, it reports
 * unsuccessfulStart and never calls listening, so the server is never marked ready.
 */
package Server;

import DataStructures.Message;
import DataStructures.Supporting.ConnectionListener;
import DataStructures.Supporting.FurthurServerMonitor;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.PortManager;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.FurthurThread;
import furi.ServiceManager;

import java.util.Date;

public class ServerSocketHandler extends Handler implements ConnectionListener {
    
    private SocketHandler serverSocket = null;
    private int serverPort = 0;
    private FurthurServerMonitor monitor = null;
    private ServerHandler serverHandler = null;
    private boolean done = false;
    
    public ServerSocketHandler(ServerHandler serverHandler, int port, FurthurServerMonitor monitor) {

        this.serverHandler = serverHandler;
        this.serverPort = port;
        this.monitor = monitor;
    }

    
    public void run() {

        FurthurThread.logPid("Server.ServerSocketHandler " + hashCode());

        // Each listener of a ServerHandler runs this, so serverId keeps the port and time of
        // whichever listener ran last.
        initServer();
        
        serverSocket = new SocketHandler(this);
        
        if (!serverSocket.startListening(serverPort)) {
            monitor.unsuccessfulStart();
            return;
        }
        PortManager.addListener(serverPort, this);

        serverHandler.listening();
        
        int instanceNo = -1;
        
        while (!serverHandler.done) {

            // The 5000 ms timeout lets the loop recheck done even when no client connects.
            SocketExtraction conn = serverSocket.getConnection(5000);
            if (conn != null) {
                LogMessage(5, "Passing connection to new connection handler " + instanceNo);
                // instanceNo is never changed, so every handler gets -1.
                new ServerConnectionHandler(serverHandler, monitor, conn, instanceNo).start();
            }
        }

        done = true;
        PortManager.removeHandler(serverPort);
        closeLogFile();
        cleanup();
        serverSocket = null;
        serverHandler = null;
    }

    private void initServer() {
        serverHandler.serverId = "SERVER_" + serverPort + "_" + (new Long((new Date()).getTime()).toString());
        serverHandler.serverIp = getLocalIp();
    }
    
    private String getLocalIp() {
        return ServiceManager.getManager().getMainFrame().getEffectiveIP();
    }
    
    protected boolean decodeMessage(Message msg, SocketHandler connectionSocket) {
        return true;
    }

    /**
     * Closes all sockets of this listener. Errors are ignored, including a null socket when run
     * has not created it yet.
     */
    public void setDone() {
        try {
            serverSocket.closeAll();
        }
        catch (Exception e) {}
    }

    protected Handler getClientHandler() {
        return null;
    }

    public void forwardConnection(SocketExtraction conn) {
        serverSocket.forwardConnection(conn);
    }
    
    public boolean getDone() {
        return done;
    }
    
    /**
     * run also removes the port from PortManager, so failures here are ignored.
     */
    public void cleanup() {
        try {
            PortManager.removeHandler(serverPort);
        }
        catch (Exception e) {}
        serverSocket = null;
        monitor = null;
    }
}
