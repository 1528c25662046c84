package furi;

import DataStructures.Supporting.PortManager;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts on the listening port and sorts each connection by its first line: a FurthurNet
 * connect goes to the handler registered for its virtual port, the network greeting goes to the
 * network manager, anything else is closed.
 */
public class Listener extends Thread
{
	private int port;
	private ServerSocket serverSocket = null;

	public Listener(int port)
	{
		this.port = port;
	}

	/**
	 * False when the port is taken, e.g. by a running copy.
	 */
	public boolean bind()
	{
		try
		{
			serverSocket = new ServerSocket(port);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getListeningPort()
	{
		return port;
	}

	public void shutdown()
	{
		try
		{
			serverSocket.close();
		}
		catch (Exception e)
		{}
	}

	public void run()
	{
		FurthurThread.logPid("furi.Listener " + this.hashCode());
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				new Thread()
				{
					public void run()
					{
						handle(socket);
					}
				}.start();
			}
			catch (IOException e)
			{}
		}
	}

	private void handle(Socket socket)
	{
		try
		{
			socket.setSoTimeout(45000);
			SocketExtraction se = SocketHandler.extract(socket);
			// What follows the line stays in se.in, read ahead or not, and goes on with it to the handler.
			String firstLine = SocketHandler.readLine(se.in, -1);
			socket.setSoTimeout(0);

			ConnectionRequest request = new ConnectionRequest(firstLine);
			if (request.getMethod().equals(ConnectionRequest.sFurthurConnect))
				PortManager.forwardConnection(se, Integer.parseInt(request.getUri()));
			else if (request.getMethod().equals(ConnectionRequest.sGnutellaConnect))
				ServiceManager.getNetworkManager().acceptConnection(se, firstLine);
			else
				socket.close();
		}
		catch (Exception e)
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{}
		}
	}
}
