package Socket;

import DataStructures.DataList;
import DataStructures.Message;
import DataStructures.Supporting.ClientMonitor;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.PortManager;
import DataStructures.Supporting.SpeedCalculator;

import ServerGUI.ServerGuiConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * One connection of a handler, plus an optional listening socket whose accepted connections go
 * through PortManager like those of the program's listener.
 *
 * A message is a type line, a parameter-count line and that many parameter lines. HER, PHB and
 * PHC then carry one more line with a byte count, followed by that many raw bytes.
 */
public class SocketHandler
{
  private static final int CONNECT_TIMEOUT = 15000;
  private static final int DEFAULT_TIMEOUT = 45000;
  private static final String CHARSET = "UTF-8";

  private Handler owner = null;
  private SocketExtraction conn = null;
  private ServerSocket serverSocket = null;
  private Vector pending = new Vector();

  public SocketHandler (Handler owner)
  {
    this.owner = owner;
  }

  public SocketHandler (Handler owner, SocketExtraction se)
  {
    this.owner = owner;
    conn = se;
  }

//-----------------------------------------------------------------

  /**
   * Directly to ip:port; when port is the open port, or the direct connect is refused, through
   * the remote listener on ip:openPort, which hands the connection to whatever is registered for
   * port. Never throws; on failure isConnected() is false.
   */
  public void connect (String ip, int openPort, int port)
  {
    close();
    SocketExtraction se = null;
    try
    {
      if (port != openPort)
      {
        try {se = open (ip, port);}
        catch (ConnectException refused) {}
      }
      if (se == null)
      {
        se = open (ip, openPort);
        se.out.write (("FURTHURNET CONNECT/" + ServerGuiConstants.VERSION + " " + port + "\n").getBytes (CHARSET));
        se.out.flush();
      }
      setConnection (se);
    }
    catch (Exception e)
    {
      if (se != null) closeQuietly (se);
      if (owner != null) owner.LogMessage (4, "Could not connect to " + ip + ":" + port + " (" + e + ")");
    }
  }

  private SocketExtraction open (String ip, int port) throws IOException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect (new InetSocketAddress (ip, port), CONNECT_TIMEOUT);
      return extract (socket);
    }
    catch (IOException e)
    {
      try {socket.close();} catch (IOException ce) {}
      throw e;
    }
  }

  public static SocketExtraction extract (Socket socket) throws IOException
  {
    SocketExtraction se = new SocketExtraction();
    se.socket = socket;
    se.in = new DataInputStream (new BufferedInputStream (socket.getInputStream()));
    se.out = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream()));
    return se;
  }

//-----------------------------------------------------------------

  /**
   * Binds a server socket on port; each accepted connection goes to
   * PortManager.forwardConnection, the same path as the program's listener.
   */
  public boolean startListening (final int port)
  {
    final ServerSocket ss;
    try {ss = new ServerSocket (port);}
    catch (IOException e) {return false;}
    synchronized (this) {serverSocket = ss;}
    Thread acceptThread = new Thread ("SocketHandler accept " + port)
    {
      public void run()
      {
        while (!ss.isClosed())
        {
          try
          {
            SocketExtraction se = extract (ss.accept());
            PortManager.forwardConnection (se, port);
          }
          catch (Exception e) {}
        }
      }
    };
    acceptThread.setDaemon (true);
    acceptThread.start();
    return true;
  }

  /**
   * Queues a handed-over connection for getConnection / checkForConnection.
   */
  public void forwardConnection (SocketExtraction se)
  {
    synchronized (pending)
    {
      pending.addElement (se);
      pending.notifyAll();
    }
  }

  /**
   * The next queued connection, waiting up to ms for one; null when none came.
   */
  public SocketExtraction getConnection (int ms)
  {
    long deadline = System.currentTimeMillis() + ms;
    synchronized (pending)
    {
      while (pending.isEmpty())
      {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) return null;
        try {pending.wait (left);}
        catch (InterruptedException e) {return null;}
      }
      return (SocketExtraction) pending.remove (0);
    }
  }

  /**
   * Waits up to ms for a queued connection and makes it this handler's own.
   */
  public void checkForConnection (int ms)
  {
    SocketExtraction se = getConnection (ms);
    if (se != null) overrideSocketInfo (se);
  }

  /**
   * Hands the current connection over; this handler is left unconnected, so closing it later
   * does not close the handed-over connection. Null when not connected.
   */
  public synchronized SocketExtraction getSocketExtraction()
  {
    SocketExtraction se = conn;
    conn = null;
    return se;
  }

  public void overrideSocketInfo (SocketExtraction se)
  {
    setConnection (se);
  }

  public void setSocket (Socket socket)
  {
    try {setConnection (extract (socket));}
    catch (IOException e) {close();}
  }

  private void setConnection (SocketExtraction se)
  {
    SocketExtraction old;
    synchronized (this)
    {
      old = conn;
      conn = se;
    }
    if (old != null && old != se) closeQuietly (old);
  }

  /**
   * Nothing to keep: the handler that owns the parent connection reports received packets to the
   * monitor itself, once it has checked them.
   */
  public void setMonitor (ClientMonitor monitor)
  {
  }

//-----------------------------------------------------------------

  public void send (String text)
  {
    send (text, null, 0, null);
  }

  public void send (String text, SpeedCalculator calc)
  {
    send (text, null, 0, calc);
  }

  /**
   * Sends text and then numBytes bytes read from in. The bytes written are added to calc when one
   * is given. A failed write (or a packet that cannot be read) closes the connection and gives
   * false.
   */
  public boolean send (String text, DataInputStream in, int numBytes, SpeedCalculator calc)
  {
    SocketExtraction se = current();
    if (se == null) return false;
    try
    {
      byte[] head = text.getBytes (CHARSET);
      // one write for the whole message, so the packet does not wait behind its header
      byte[] buf = new byte[head.length + numBytes];
      System.arraycopy (head, 0, buf, 0, head.length);
      if (numBytes > 0) in.readFully (buf, head.length, numBytes);
      se.out.write (buf);
      se.out.flush();
      if (calc != null) calc.addBytes (buf.length);
      return true;
    }
    catch (Exception e)
    {
      drop (se);
      return false;
    }
  }

//-----------------------------------------------------------------

  public Message getMessage()
  {
    return getMessage (DEFAULT_TIMEOUT);
  }

  /**
   * The next message, or null when none starts within ms, the connection ends or the message is
   * malformed. A time-out before the message starts keeps the connection; once a message has
   * begun, any failure closes it, since the stream is no longer in step.
   */
  public Message getMessage (int ms)
  {
    SocketExtraction se = current();
    if (se == null) return null;
    long deadline = System.currentTimeMillis() + ms;
    int first;
    try
    {
      se.socket.setSoTimeout (Math.max (1, ms));
      first = se.in.read();
    }
    catch (SocketTimeoutException te) {return null;}
    catch (Exception e)
    {
      drop (se);
      return null;
    }
    if (first < 0)
    {
      drop (se);
      return null;
    }
    try
    {
      se.socket.setSoTimeout ((int) Math.max (1, deadline - System.currentTimeMillis()));
      Message m = new Message();
      m.originHost = se.socket.getInetAddress();
      m.originPort = se.socket.getPort();
      m.messageType = readLine (se.in, first);
      m.numParams = Integer.parseInt (readLine (se.in, -1).trim());
      m.params = new String[m.numParams];
      for (int i = 0; i < m.numParams; i++)
        m.params[i] = readLine (se.in, -1);
      if (m.messageType.equals ("HER") || m.messageType.equals ("PHB") || m.messageType.equals ("PHC"))
      {
        DataList data = new DataList();
        data.numBytes = Integer.parseInt (readLine (se.in, -1).trim());
        data.data = new byte[data.numBytes];
        se.in.readFully (data.data);
        m.data = data;
      }
      return m;
    }
    catch (Exception e)
    {
      drop (se);
      return null;
    }
  }

  /**
   * Reads up to the end of a line (first, when not -1, is its first byte already read); the
   * line ends with \n, a \r before it is dropped.
   */
  public static String readLine (DataInputStream in, int first) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b = (first == -1) ? in.read() : first;
    while (b != '\n')
    {
      if (b < 0) throw new IOException ("Connection closed");
      line.write (b);
      b = in.read();
    }
    String s = line.toString (CHARSET);
    if (s.endsWith ("\r")) s = s.substring (0, s.length() - 1);
    return s;
  }

//-----------------------------------------------------------------

  public synchronized boolean isConnected()
  {
    return conn != null && conn.socket != null && !conn.socket.isClosed();
  }

  /**
   * Closes this handler's connection (not the listening socket, nor queued connections).
   */
  public void close()
  {
    SocketExtraction se;
    synchronized (this)
    {
      se = conn;
      conn = null;
    }
    if (se != null) closeQuietly (se);
  }

  /**
   * Closes the connection, the listening socket and any connection still queued.
   */
  public void closeAll()
  {
    close();
    ServerSocket ss;
    synchronized (this)
    {
      ss = serverSocket;
      serverSocket = null;
    }
    if (ss != null)
    {
      try {ss.close();} catch (IOException e) {}
    }
    synchronized (pending)
    {
      while (!pending.isEmpty())
        closeQuietly ((SocketExtraction) pending.remove (0));
    }
  }

  public String getHostAddress()
  {
    SocketExtraction se = current();
    if (se == null || se.socket == null) return null;
    return se.socket.getInetAddress().getHostAddress();
  }

//-----------------------------------------------------------------

  private synchronized SocketExtraction current()
  {
    return conn;
  }

  /**
   * Closes se after a failure on it, and forgets it if it is still this handler's connection.
   */
  private void drop (SocketExtraction se)
  {
    synchronized (this)
    {
      if (conn == se) conn = null;
      else return;
    }
    closeQuietly (se);
  }

  private static void closeQuietly (SocketExtraction se)
  {
    try {se.socket.close();} catch (Exception e) {}
  }
}
