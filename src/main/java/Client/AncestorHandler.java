package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

import furi.FurthurThread;

/**
 * Each AncestorHandler runs on its own thread and contacts an
 * ancestor with the given changes, passing received messages
 * on to the client handler.
 * 
 * Each has its own log file.
 *	
 */
public class AncestorHandler extends Handler {

	private ClientHandler ch=null;
	private SocketHandler sh=null;
	private String changes=null;

	public AncestorHandler(ClientHandler ch,String changes) {
		super();
		this.ch=ch;
		this.changes=changes;
		String logFile=ch.clientId+System.currentTimeMillis()+"_ancestor.log";
		initializeLogFile(logFile);
		LogMessage(5,"New ancestor handler started");
	}

	public void run() {
		FurthurThread.logPid("Client.AncestorHandler "+this.hashCode());
		sh=new SocketHandler(this);
		contactAncestor(changes,sh);
		closeLogFile();
	}

	protected boolean decodeMessage(Message m,SocketHandler sh) {
		return ch.decodeMessage(m,sh);			
	}

	public Handler getClientHandler() {
		return ch;
	}
}
