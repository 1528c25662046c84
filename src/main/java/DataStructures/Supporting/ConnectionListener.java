/*
 * Callback interface: a done-flag query plus forwarding of SocketExtraction connections.
 */
package DataStructures.Supporting;

import Socket.SocketExtraction;

public interface ConnectionListener 
{
   public boolean getDone();
	public void forwardConnection(SocketExtraction newConn);	
}
