package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

import furi.FurthurThread;

/**
 * Runs the client's requests to the server about its place in the tree on its own thread:
 * other threads queue a parent update (RPU) or a reposition of the children (RCR), and the
 * ancestor info the server answers is passed on to the client handler.
 */
public class RepositionHandler extends Handler {

	private ClientHandler ch = null;
	private SocketHandler sh = null;
	private boolean done = false;
	private boolean parentUpdateRequested = false;
	private String[] childrenToReposition = null;

	public RepositionHandler(ClientHandler ch) {
		this.ch = ch;
	}

	public void run() {
		FurthurThread.logPid(new StringBuffer().append("Client.RepositionHandler ").append(hashCode()).toString());
		initializeLogFile(new StringBuffer().append(ch.clientId).append("_reposition.log").toString());
		sh = new SocketHandler(this);

		String request;
		while ((request = nextRequest()) != null) {
			boolean success = false;

			LogMessage(4, "Trying to connect to server to update my position.");
			sh.connect(ch.serverIp, ch.serverOpenPort, ch.serverPort);
			if (sh.isConnected()) {
				success = serveMessage(sh, request);
			}
			if (!success) {
				LogMessage(1, "Could not reach server for position update.");
			}
			if (sh.isConnected()) sh.close();
		}
		closeLogFile();
	}

	/**
	 * Waits for a queued request; null once setDone is called.
	 */
	private synchronized String nextRequest() {
		while (!done) {
			if (parentUpdateRequested) {
				parentUpdateRequested = false;
				return new StringBuffer().append("RPU\n1\n").append(ch.clientId).append("\n").toString();
			}
			if (childrenToReposition != null) {
				String[] ids = childrenToReposition;
				childrenToReposition = null;
				return new StringBuffer().append("RCR\n3\n").append(ch.clientId).append("\n").
				       append(ids[0]).append("\n").append(ids[1]).append("\n").toString();
			}
			Wait();
		}
		return null;
	}

	/**
	 * ask the server for my parent's connections
	 */
	public synchronized void getParentConnectionsFromServer() {
		parentUpdateRequested = true;
		notify();
	}

	/**
	 * ask the server to put my faster child in my place
	 */
	public synchronized void repositionChildren(String leftId, String rightId) {
		childrenToReposition = new String[] {leftId, rightId};
		notify();
	}

	public synchronized void setDone() {
		done = true;
		notify();
	}

	public void cleanup() {
		ch = null;
		sh = null;
		childrenToReposition = null;
	}

	/**
	 * RIN carries the relay for an ancestor, as AIN does; everything else, AIN included, is the
	 * client handler's.
	 */
	protected boolean decodeMessage(Message m, SocketHandler s) {
		try {
			if (m == null) return false;
			if (m.messageType == null) return false;

			if (m.messageType.equals("RIN")) {
				s.send("OKB\n0\n");
				s.close();
				ch.contactAncestor(m.params[0]);
				return true;
			}
			return ch.decodeMessage(m, s);
		} catch (Exception e) {
			return false;
		}
	}

	protected Handler getClientHandler() {
		return ch;
	}
}
