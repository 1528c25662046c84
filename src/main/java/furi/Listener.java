package furi;

import DataStructures.Supporting.PortManager;

import Socket.SocketExtraction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
			SocketExtraction se = new SocketExtraction();
			se.socket = socket;
			se.in = new DataInputStream(socket.getInputStream());
			se.out = new DataOutputStream(socket.getOutputStream());
			String firstLine = readLine(se.in);
			socket.setSoTimeout(0);

			ConnectionRequest request = new ConnectionRequest(firstLine);
			if (request.getMethod().equals(ConnectionRequest.sFurthurConnect))
				PortManager.forwardConnection(se, Integer.parseInt(request.getUri()), Thread.currentThread());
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

	/**
	 * Reads up to the end of the line and not one byte further, so what follows stays in the
	 * stream for the handler.
	 */
	private static String readLine(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b < 0)
				throw new IOException("Connection closed");
			if (b != '\r')
				line.write(b);
		}
		return line.toString("ISO-8859-1");
	}
}
