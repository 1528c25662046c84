/*
 * Serves one client connection for a ClientHandler on its own thread. run wraps the given
 * SocketExtraction in a SocketHandler, runs the inherited serveResponse loop on it and closes the
 * log when that loop returns. Each message is passed through decodeMessage to the owning
 * ClientHandler, so this class keeps no message state of its own.
 */
package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.FurthurThread;

public class InfoHandler extends Handler {
//=============================================================================  

    // Instance vars
    private ClientHandler clientHandler = null;    
    private SocketExtraction socketExtraction = null;    
    private SocketHandler socketHandler = null;    

    
//-----------------------------------------------------------------------------
     public InfoHandler (ClientHandler clientHandler, SocketExtraction socketExtraction) {
        this.clientHandler = clientHandler;
        this.socketExtraction = socketExtraction;
        
        // The log name joins the client id with the current time in milliseconds, so handlers for
        // the same client get separate files.
        initializeLogFile (this.clientHandler.clientId + System.currentTimeMillis() + "_info.log");
        
        LogMessage (5, "New info handler started");
     }
    
//-----------------------------------------------------------------------------
    public void run () {
     // Serves response messages        
        
        FurthurThread.logPid ("Client.InfoHandler " + this.hashCode());
        // Created inside run rather than in the constructor, so the socket work starts on the
        // handler's own thread.
        socketHandler = new SocketHandler (this, this.socketExtraction);
        
        // Blocks until the response loop ends; only after that is the log closed.
        serveResponse (socketHandler);
        
        closeLogFile ();
    }    

//-----------------------------------------------------------------------------   
     // Handles a message
     protected boolean decodeMessage (Message message, SocketHandler socketHandler) {
         // All decoding is done by the shared ClientHandler, and its boolean result is returned
         // unchanged.
         return clientHandler.decodeMessage (message, socketHandler);
     }
             
//-----------------------------------------------------------------------------
     public Handler getClientHandler () {
         // ClientHandler is returned under the Handler type, which compiles only because
         // ClientHandler is a Handler subclass.
         return this.clientHandler;
     }

        
   
//-----------------------------------------------------------------------------     
}
