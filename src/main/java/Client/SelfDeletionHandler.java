/*
 * Runs self-deletion on its own thread: run builds a socket owned by this handler and passes it,
 * with the downloaded packet count, to the client handler's performSelfDeletion, whose decoder
 * also handles that socket's messages.
 */
package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

import furi.FurthurThread;

public class SelfDeletionHandler extends Handler {

    private ClientHandler ch = null;
    private SocketHandler sh = null;
    private long numPackets = 0;

    public SelfDeletionHandler(ClientHandler ch, long numPackets) {
        this.ch = ch;
        this.numPackets = numPackets;
        // Appending the current time in milliseconds keeps each instance's log file name distinct.
        this.initializeLogFile(this.ch.clientId + System.currentTimeMillis() + "_selfdel.log");
        LogMessage(5, "New self deletion handler started");
    }

    public void run() {
        FurthurThread.logPid("Client.SelfDeletionHandler " + hashCode());
        sh = new SocketHandler(this);
        ch.performSelfDeletion(sh, numPackets);
        this.closeLogFile();
    }

    protected boolean decodeMessage(Message query, SocketHandler sender) {
        return ch.decodeMessage(query, sender);
    }

    public Handler getClientHandler() {
        return ch;
    }

}
