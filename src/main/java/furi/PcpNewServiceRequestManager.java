package furi;

import DataStructures.Message;
import DataStructures.Supporting.ConnectionListener;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.PortManager;

import Socket.SocketExtraction;
import Socket.SocketHandler;

/**
 * Listens on one port and gives each accepted connection its own PcpRequestThread; push requests
 * get a PcpPushThread.
 */
public class PcpNewServiceRequestManager extends Handler implements ConnectionListener
{
	private SocketHandler		serverSocket	= null;
	private int					port			= 0;
	private MainFrame			mainFrame		= null;


	public PcpNewServiceRequestManager(MainFrame mainFrame, int port)
	{
		this.port = port;
		this.mainFrame = mainFrame;
	}

	public void run()
	{
		FurthurThread.logPid("furi.PcpNewServiceRequestManager " + this.hashCode());
		serverSocket = new SocketHandler(this);
		PortManager.addListener(port, this);
		while(true) //we keep looping here forever, always waiting for more connections
		{
			serverSocket.checkForConnection(5000); //check for a connection every 5 seconds
			// Exceptions are swallowed so one bad connection never stops the listener, which never
			// exits.
			try {
				if(serverSocket.isConnected()) //this probably won't be the case, most of the time
					//A new connection was established with the server, start a new serverThread to handle it
				{
					// A thread per connection lets the loop go straight back to listening.
					PcpRequestThread serverRequest = new PcpRequestThread(mainFrame, serverSocket.getSocketExtraction());
					serverRequest.start();
				}
			}
			catch(Exception e) {
			}
		}
	}

	public synchronized void requestPush( String pushHost, int pushOpenPort, int pushPort)
	{
		PcpPushThread pushRequest = new PcpPushThread( mainFrame, pushHost, pushOpenPort, pushPort);
		pushRequest.start();
	}

	/**
	 * serverSocket is only set in run(), so this must not be called before run() starts.
	 */
	public void forwardConnection( SocketExtraction extraction) //used only for upnp to forward connections onward
	{
		serverSocket.forwardConnection(extraction);
	}

	public boolean getDone()
	{
		return false; //never ends
	}
	protected Handler getClientHandler()
	{
		return null;
	}


	/**
	 * Every message is accepted here, since connections are handed to request threads.
	 */
	public boolean decodeMessage( Message m, SocketHandler s)
	{
		return true;

	}

}
