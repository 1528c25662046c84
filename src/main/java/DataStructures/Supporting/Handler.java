/*
 * Base thread for network peers that exchange line-based text messages through a SocketHandler.
 * serveMessage sends a message and waits for a reply, serveResponse only waits, and both hand any
 * reply to the subclass's decodeMessage, whose result becomes the success flag. contactAncestor
 * uses serveMessage to pass a new tree to an ancestor, either directly or through the ancestor's
 * buddy, and on failure asks the server to delete that ancestor. Subclasses supply decodeMessage
 * and getClientHandler, which deleteAncestor and getMyId cast to ClientHandler. LogMessage and the
 * log-file methods have empty bodies.
 */
package DataStructures.Supporting;

import Client.ClientHandler;

import DataStructures.Message;

import Socket.SocketHandler;

import java.io.PrintWriter;

//-----------------------------------------------------------------
//-----------------------------------------------------------------

public abstract class Handler extends Thread 
{
  private PrintWriter fileWriter = null;
  private boolean loggingDisabled = false;
  /**
   * Written by contactAncestor before it tries to connect; the accessors synchronize on this
   * handler.
   */
  private String futureParentId = null;
  /**
   * Static, so the one value is shared by every handler in the process.
   */
  public static boolean isFirewall;

  protected boolean serveMessage (SocketHandler sh, String msgText) 
  {
    return serveMessage (sh, msgText, Constants.MESSAGE_WAIT_TIME);
  }

  /**
   * Returns false when no reply arrives within timeout milliseconds; otherwise returns what
   * decodeMessage makes of the reply.
   */
  protected boolean serveMessage (SocketHandler sh, String msgText, 
                                  int timeout) 
  {
    boolean success = false;

    LogMessage (5, "Trying to serve message.");
    sh.send (msgText);
    LogMessage (5, "Waiting " + timeout + " millis for response");
    Message reply = sh.getMessage (timeout);
    if (reply != null) success = decodeMessage (reply, sh);
    LogMessage (5, "success=" + new Boolean(success).toString());
    return success;
  }

  protected boolean serveResponse (SocketHandler sh) 
  {
    return serveResponse (sh, Constants.MESSAGE_WAIT_TIME);
  }

  protected boolean serveResponse (SocketHandler sh, int timeout) 
  {
    boolean success = false;

    LogMessage (5, "Trying to recieve message.");
    Message reply = sh.getMessage (timeout);
    if (reply != null) success = decodeMessage (reply, sh);
    LogMessage (5, "success=" + new Boolean(success).toString());
    return success;
  }

//-----------------------------------------------------------------
//-----------------------------------------------------------------

  public void contactAncestor (String completeDest, SocketHandler sh)
  {
    contactAncestor (completeDest, sh, true);
  }

  /**
   * completeDest packs the destination id, buddy info, timestamp and encoded tree. With no buddy
   * info, the ancestor is sent the lines SET, 3, tree, timestamp, own id, and when addPerson is
   * false the id line is empty. With buddy info, the buddy gets RCI, 3, destination id, tree,
   * timestamp.
   */
  public void contactAncestor (String completeDest, SocketHandler sh, boolean addPerson)
  {
    String destId, encodedTree, timeStamp, destBuddyInfo;
    boolean connectedToAncestor = false;

    // Fields are read in order: destination id, buddy info, timestamp, encoded tree.
    String[] destInfo = Common.extractValues (completeDest, 3);
    destId = destInfo [0];
    destBuddyInfo = destInfo [1];
    timeStamp = destInfo [2];
    encodedTree = destInfo [3];
    // Recorded before any connection attempt, so getFutureParentId returns this id even when the
    // contact then fails.
    setFutureParentId(destId);
    // Missing or empty buddy info means the ancestor is contacted directly at the address in its
    // id.
    if ((destBuddyInfo == null) || (destBuddyInfo.length() < 1))
    {
      // try to handshake with ancestor at contact ip
      LogMessage (5, "Trying to connect to ancestor contact.");
      sh.connect (Common.extractIp(destId), Common.extractOpenPort(destId), Common.extractInfoPort(destId));
      String newId = getMyId();
      if (!addPerson) newId = "";
      if (sh.isConnected())
      {
        connectedToAncestor = serveMessage (sh, "SET" + "\n" +
                                            "3" + "\n" +
                                            encodedTree + "\n" + timeStamp + "\n" + newId + "\n");
      }
    }
    else {
      // try to handshake with buddy of ancestor's contactIp
      LogMessage (5, "Trying to connect to buddy of firewall contact.");
      sh.connect (Common.extractIp(destBuddyInfo), Common.extractOpenPort(destBuddyInfo), Common.extractInfoPort(destBuddyInfo));
      if (sh.isConnected())
      {
        connectedToAncestor = serveMessage (sh, "RCI" + "\n" +
                                            "3" + "\n" +
                                            destId + "\n" + encodedTree + "\n" + timeStamp + "\n");
      }
    }          

    // Covers both a failed connect and a missing or rejected reply: the socket is closed and the
    // ancestor is reported as gone.
    if (!connectedToAncestor)
    {
      sh.close();
      LogMessage (4, "Could not send new tree info to ancestor contact.  Deleting them.");
      deleteAncestor (destId, sh);
    }
  }

//-----------------------------------------------------------------

  private void deleteAncestor (String ancestorId, SocketHandler sh)
  {
    if (ancestorId == null) return;

    // The same SocketHandler is reused: it is closed if still open, then reconnected to the server
    // address held by the client handler.
    if (sh.isConnected()) sh.close();

    LogMessage (4, "Trying to notify server of ancestor delete.");
    ClientHandler ch = (ClientHandler) getClientHandler();
    sh.connect (ch.serverIp, ch.serverOpenPort, ch.serverPort);
    // The DEL message carries the lines DEL, 2, the ancestor id and this client's id.
    if (!serveMessage (sh, "DEL" + "\n" +
                       "2" + "\n" + ancestorId + 
                       "\n" + ch.clientId + "\n")) 
    {
      LogMessage (1, "Could not connect to server. Exiting.");
      // When the server cannot be reached, the monitor is told with level 5 and code 102; a
      // missing monitor is ignored.
      try {ch.monitor.unsuccessfulTransmit (5, 102, this);}
      catch (NullPointerException npe) {}
    }
  }

//-----------------------------------------------------------------
  
  public void Sleep (int time)
  {
    try {Thread.sleep (time);} 
    catch (Exception e) {}
  }  

  /**
   * Blocks until another thread notifies this handler. An interrupt is logged and the method
   * simply returns.
   */
  protected synchronized void Wait()
  {
    try
    {
      wait();
    }
    catch (IllegalMonitorStateException e) {LogMessage (1, "sleep Illegal monitor");}
    catch (InterruptedException ie) {LogMessage (1, "sleep interrupted");}
    catch (Exception e) {LogMessage (1, "sleep exception");}
  }
  
  /**
   * Returns after time milliseconds or on an earlier notify, whichever comes first.
   */
  public synchronized void Wait (int time)
  {
    try 
    {
      wait (time);
    } 
    catch (IllegalMonitorStateException e) {LogMessage (1, "Illegal monitor");}
    catch (InterruptedException ie) {LogMessage (1, "interrupted");}
    catch (Exception e) {LogMessage (1, "wait exception");}
  }

  protected abstract boolean decodeMessage (Message m, SocketHandler s);
  protected abstract Handler getClientHandler();

//-----------------------------------------------------------------
//-----------------------------------------------------------------

  protected synchronized void initializeLogFile (String fileName)
  {
    return; 
  }

  protected void closeLogFile()
  {
  }
  
  /**
   * The body returns at once, so every LogMessage call in this class has no effect.
   */
  public void LogMessage (int errLevel, String errorText)
  {
    return;
  }
 
  public void enableLogging() {loggingDisabled = false;}
  public void disableLogging() {loggingDisabled = true;}

//-----------------------------------------------------------------
//-----------------------------------------------------------------

	protected synchronized void setFutureParentId(String id)
	{
		futureParentId = id;
	}
	
	protected synchronized String getFutureParentId()
	{
		return futureParentId;
	}
	
	/**
	 * Falls back to "" when getClientHandler fails or does not return a ClientHandler; a null
	 * clientId is returned as is.
	 */
	private String getMyId()
	{
		String id = "";
		
		try{
			id = ((ClientHandler)getClientHandler()).clientId;
			}catch(Exception e){}
			
		return id;
	}
}
