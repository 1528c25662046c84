package Socket;

import DataStructures.Message;
import DataStructures.Supporting.ConnectionListener;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.PortManager;
import DataStructures.Supporting.SpeedCalculator;

import furi.Listener;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

public class SocketHandlerTest
{
  static final byte[] PACKET = new byte[70000];
  static { for (int i = 0; i < PACKET.length; i++) PACKET[i] = (byte) (i * 31); }

  Listener listener;

  /** Serves one request: takes a queued connection, reads a message, hands the connection on to
   *  a second handler (as ChildHandler does with KEP), which answers HER with PACKET. */
  static class Server extends Handler implements ConnectionListener
  {
    SocketHandler sh = new SocketHandler (this);
    Message got;
    SpeedCalculator calc = new SpeedCalculator();
    public boolean getDone() {return false;}
    public void forwardConnection (SocketExtraction se) {sh.forwardConnection (se);}
    public void run()
    {
      sh.checkForConnection (5000);
      serveResponse (sh, 5000);
    }
    protected boolean decodeMessage (Message m, SocketHandler s)
    {
      got = m;
      SocketExtraction se = s.getSocketExtraction();
      s.close();  // must not close the connection handed on
      SocketHandler next = new SocketHandler (null, se);
      return next.send ("HER\n3\n2\n7\n0.0\n" + PACKET.length + "\n",
                        new DataInputStream (new ByteArrayInputStream (PACKET)), PACKET.length, calc);
    }
    protected Handler getClientHandler() {return null;}
  }

  static class Client extends Handler
  {
    Message got;
    boolean ask (SocketHandler sh, String text) {return serveMessage (sh, text, 5000);}
    protected boolean decodeMessage (Message m, SocketHandler s) {got = m; return true;}
    protected Handler getClientHandler() {return null;}
  }

  static int freePort() throws Exception
  {
    ServerSocket s = new ServerSocket (0);
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  /** The program's listener: its first-line classification hands the port on. */
  int startAcceptor() throws Exception
  {
    int port = freePort();
    listener = new Listener (port);
    assertTrue (listener.bind());
    listener.start();
    return port;
  }

  @After
  public void tearDown() throws Exception
  {
    if (listener != null) listener.shutdown();
  }

  /** A text message with an empty parameter one way, a HER packet with its bytes back, over a
   *  connection handed on with getSocketExtraction. */
  void exchange (SocketHandler clientSh, Server server) throws Exception
  {
    assertTrue (clientSh.isConnected());
    Client client = new Client();
    assertTrue (client.ask (clientSh, "REQ\n3\nid\n\nlast\n"));
    server.join (5000);
    assertEquals ("REQ", server.got.messageType);
    assertArrayEquals (new String[] {"id", "", "last"}, server.got.params);
    assertNull (server.got.data);
    assertFalse (server.sh.isConnected());

    assertEquals ("HER", client.got.messageType);
    assertArrayEquals (new String[] {"2", "7", "0.0"}, client.got.params);
    assertEquals (PACKET.length, client.got.data.numBytes);
    assertArrayEquals (PACKET, client.got.data.data);
    clientSh.close();
  }

  @Test
  public void directToListeningPort() throws Exception
  {
    int port = freePort();
    Server server = new Server();
    SocketHandler listening = new SocketHandler (server);
    assertTrue (listening.startListening (port));
    PortManager.addListener (port, server);
    server.start();
    try
    {
      SocketHandler sh = new SocketHandler (null);
      sh.connect ("127.0.0.1", freePort() /* nothing there: must not be used */, port);
      exchange (sh, server);
    }
    finally
    {
      listening.closeAll();
      PortManager.removeHandler (port);
    }
  }

  @Test
  public void throughListenerWhenRefusedOrSamePort() throws Exception
  {
    int open = startAcceptor();
    int port = freePort();  // registered but not bound: the direct connect is refused
    Server server = new Server();
    PortManager.addListener (port, server);
    server.start();
    try
    {
      SocketHandler sh = new SocketHandler (null);
      sh.connect ("127.0.0.1", open, port);
      exchange (sh, server);
    }
    finally
    {
      PortManager.removeHandler (port);
    }

    // port == openPort goes through the listener; nothing registered there: IVP
    SocketHandler sh = new SocketHandler (null);
    sh.connect ("127.0.0.1", open, open);
    Message m = sh.getMessage (5000);
    assertEquals ("IVP", m.messageType);
    assertEquals (0, m.numParams);
    assertNull (sh.getMessage (5000));  // then the connection ends
    assertFalse (sh.isConnected());
  }

  @Test
  public void timeOutsAndFailures() throws Exception
  {
    SocketHandler nowhere = new SocketHandler (null);
    nowhere.connect ("127.0.0.1", freePort(), freePort());
    assertFalse (nowhere.isConnected());
    assertNull (nowhere.getMessage (100));
    assertFalse (nowhere.send ("X", null, 0, null));
    assertNull (new SocketHandler (null).getConnection (100));

    ServerSocket ss = new ServerSocket (0);
    try
    {
      SocketHandler sh = new SocketHandler (null);
      sh.connect ("127.0.0.1", ss.getLocalPort(), ss.getLocalPort());
      // port == openPort sends the connect line first; the peer then stays silent
      Socket peer = ss.accept();
      DataInputStream in = new DataInputStream (peer.getInputStream());
      StringBuilder first = new StringBuilder();
      for (int b; (b = in.read()) != '\n'; ) first.append ((char) b);
      assertEquals ("FURTHURNET CONNECT/", first.substring (0, 19));
      assertTrue (first.toString().endsWith (" " + ss.getLocalPort()));

      long t = System.currentTimeMillis();
      assertNull (sh.getMessage (300));
      assertTrue (System.currentTimeMillis() - t < 3000);
      assertTrue (sh.isConnected());  // a time-out before a message keeps the connection

      peer.getOutputStream().write ("PHB\n2\n5\n\n3\nab".getBytes());  // one byte short
      peer.getOutputStream().flush();
      assertNull (sh.getMessage (300));
      assertFalse (sh.isConnected());  // a message cut off closes
      peer.close();
    }
    finally
    {
      ss.close();
    }
  }

  @Test
  public void connectionWaitsForLateListener() throws Exception
  {
    int port = freePort();
    Server server = new Server();
    SocketHandler listening = new SocketHandler (server);
    assertTrue (listening.startListening (port));
    try
    {
      SocketHandler sh = new SocketHandler (null);
      sh.connect ("127.0.0.1", freePort(), port);
      Thread.sleep (500);  // the connection is in before its port is registered
      PortManager.addListener (port, server);
      server.start();
      exchange (sh, server);
    }
    finally
    {
      listening.closeAll();
      PortManager.removeHandler (port);
    }
  }
}
