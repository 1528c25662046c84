package furi;

import Socket.SocketExtraction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Vector;

/**
 * One connection to another copy of the program. Each message is one line of tab-separated
 * fields; a tab, line break or backslash inside a field is written as a backslash escape. The
 * thread reads the lines and hands each message to the network manager.
 */
public class PeerConnection extends Thread
{
	private NetworkManager	manager		= null;
	private Socket			socket		= null;
	private BufferedReader	in			= null;
	private Writer			out			= null;

	public PeerConnection(NetworkManager manager, SocketExtraction se) throws IOException
	{
		this(manager, se.socket, se.in, se.out);
	}

	public PeerConnection(NetworkManager manager, Socket socket) throws IOException
	{
		this(manager, socket, socket.getInputStream(), socket.getOutputStream());
	}

	private PeerConnection(NetworkManager manager, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		this.manager = manager;
		this.socket = socket;
		this.in = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		this.out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
	}

	public void run()
	{
		FurthurThread.logPid("furi.PeerConnection " + this.hashCode());
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				// A message that cannot be handled is dropped; the connection stays.
				try
				{
					manager.handleMessage(this, decode(line));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (IOException e)
		{}
		close();
		manager.peerClosed(this);
	}

	/**
	 * Used before the thread starts, to read the answer to the greeting.
	 */
	String readLine() throws IOException
	{
		return in.readLine();
	}

	synchronized boolean sendLine(String line)
	{
		try
		{
			out.write(line);
			out.write('\n');
			out.flush();
			return true;
		}
		catch (IOException e)
		{
			close();
			return false;
		}
	}

	public boolean send(String[] fields)
	{
		return sendLine(encode(fields));
	}

	public String getRemoteAddress()
	{
		return socket.getInetAddress().getHostAddress();
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{}
	}

	static String encode(String[] fields)
	{
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
				line.append('\t');
			String field = (fields[i] == null) ? "" : fields[i];
			for (int c = 0; c < field.length(); c++)
			{
				char ch = field.charAt(c);
				if (ch == '\\')
					line.append("\\\\");
				else if (ch == '\t')
					line.append("\\t");
				else if (ch == '\n')
					line.append("\\n");
				else if (ch == '\r')
					line.append("\\r");
				else
					line.append(ch);
			}
		}
		return line.toString();
	}

	static String[] decode(String line)
	{
		Vector fields = new Vector();
		StringBuffer field = new StringBuffer();
		for (int c = 0; c < line.length(); c++)
		{
			char ch = line.charAt(c);
			if (ch == '\t')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (ch == '\\' && c + 1 < line.length())
			{
				char next = line.charAt(++c);
				if (next == 't')
					field.append('\t');
				else if (next == 'n')
					field.append('\n');
				else if (next == 'r')
					field.append('\r');
				else
					field.append(next);
			}
			else
				field.append(ch);
		}
		fields.add(field.toString());
		return (String[]) fields.toArray(new String[fields.size()]);
	}
}
