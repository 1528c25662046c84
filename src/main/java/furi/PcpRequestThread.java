/*
 * Serves one inbound connection already accepted elsewhere: wraps its socket extraction in a
 * SocketHandler, runs the inherited serveResponse, then closes the socket.
 */
package furi;

import Socket.SocketExtraction;
import Socket.SocketHandler;

public class PcpRequestThread extends PcpNewServiceRequestHandler
{
	SocketExtraction socketExtr = null;

	public PcpRequestThread(MainFrame mainFrame, SocketExtraction socketExtr)
	{
		this.mainFrame = mainFrame;
		this.socketExtr = socketExtr;
	}

	public void run()
	{
		FurthurThread.logPid("furi.PcpRequestThread " + this.hashCode());
		serverSocket = new SocketHandler(this, socketExtr);
		super.serveResponse(serverSocket);
		serverSocket.close();
		super.cleanup();
	}
}
