package furi;

import Socket.SocketHandler;

public class PcpPushThread extends PcpNewServiceRequestHandler
{
	String pushHost = null;
	int pushPort = 0;
	int pushOpenPort = 0;

	public PcpPushThread(MainFrame mainFrame, String pushHost, int pushOpenPort, int pushPort)
	{
		this.mainFrame = mainFrame;
		this.pushHost = pushHost;
		this.pushOpenPort = pushOpenPort;
		this.pushPort = pushPort;
	}

	public void run()
	{
		FurthurThread.logPid("furi.PcpPushThread " + this.hashCode());
		serverSocket = new SocketHandler(this);
		// Connects out to the host that asked for a push, then answers it through the inherited
		// decodeMessage.
		serverSocket.connect(pushHost, pushOpenPort /*used for upnp*/, pushPort);
		super.serveResponse(serverSocket);
		// As in the request thread, the socket is closed and the references dropped at the end.
		serverSocket.close();
		super.cleanup();
	}

}
