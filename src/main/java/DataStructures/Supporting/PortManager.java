package DataStructures.Supporting;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import java.util.Hashtable;

// hands incoming connections to the listener registered for their port,
// and gives out port numbers

public class PortManager
{
  private static Hashtable list = new Hashtable (20);
  private static int nextPort = 0;

  public static synchronized void forwardConnection (SocketExtraction se, int port)
  {
    try
    {
      ConnectionListener ch = null;
      // If the port has no listener yet, waits 2 s, letting addListener in, and looks once more.
      for (int i = 0; i < 2; i++)
      {
        ch = (ConnectionListener) list.get (new Integer (port));
        if (ch != null) break;
        else if (i == 0) PortManager.class.wait (2000);
      }
      // A listener still missing after both tries makes this throw, and the connection is
      // rejected.
      if (!ch.getDone()) 
      {
        ch.forwardConnection (se);
        return;
      }
      // A finished listener is dropped and the connection rejected.
      list.remove (new Integer (port));
    }
    catch (Exception e) {}
    // no usable listener for this port: reject the connection
    SocketHandler nullSh = new SocketHandler (null,se);
    nullSh.send ("IVP\n0\n");
    nullSh.close();
  }

  public static synchronized void addListener (int port, ConnectionListener ch) {list.put (new Integer (port), ch);}
  public static synchronized void removeHandler (int port) {list.remove (new Integer (port));}
  public static synchronized void setNextPort (int port) {nextPort = port;}
  public static synchronized int getNextAvailablePort() {return getNextAvailablePort (1);}
  /**
   * Hands out width consecutive ports, e.g. nextPort 5000 with width 3 returns 5000 and leaves
   * 5003. There is no range check.
   */
  public static synchronized int getNextAvailablePort (int width) 
  {
    int retPort = nextPort;
    nextPort += width;
    return retPort;
  }

}
