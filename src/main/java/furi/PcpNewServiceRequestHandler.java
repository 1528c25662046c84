package furi;

import DataStructures.Message;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.FurthurServerMonitor;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

/**
 * Answers the manager's messages (ACT, REQ, PSH, OKB) on a socket the subclass opens; the server
 * callbacks below wake the thread waiting in REQ.
 */
public class PcpNewServiceRequestHandler extends Handler
{
	protected SocketHandler		serverSocket	= null;
	protected MainFrame			mainFrame		= null;
	private FurthurServerMonitor		fsm				= null;

	boolean						serverUnsuccessful	= false;
	String						serverError			= null;

	
	
	//Used for messages received from MANAGER
	protected boolean decodeMessage( Message message, SocketHandler socketHandler)
	{
		try {
			if(message == null)
				return false;
			if(message.messageType == null)
				return false;	
			// ACT is answered with OKB, the socket is closed and only then is the main frame
			// shown.
			if(message.messageType.equals("ACT")) {
				socketHandler.send("OKB\n0\n");
				socketHandler.close();
				mainFrame.setVisible(true);
			}
			else if(message.messageType.equals("REQ")) {
				//Starts PCP server/proxy thread
				boolean accessPcp = true; 
				int sliderVal = 5; //if slider not sent with param, we must be talking to an old version use "standard" setting.
				String requestedPath = null; //must be old version or we should have a slider value

				//Checks to see if we send this message to use PCP proxy or independent supplemental thread.
				try{
					// Only "Y" picks the PCP server; any other value picks the supplemental
					// upload, and a missing param keeps the PCP default.
					accessPcp = message.params[6].equals("Y");
				}
				catch(Exception xx) {
					//Must be old version, so use the default value we initialized above.  That'll give the user PCP array style servers
				}

				//Checks to see if a sliderValue has been set - again, used to maintain compatability with old code.
				try{
					sliderVal = Integer.parseInt(message.params[7]);
				}
				catch(Exception xx) {
					//Must be old version, so use the default value we initialized above.  That'll give the user the "standard" setting
				}

				//If there was a message numbered 8 (the 9th param) than we got a requested path, otherwise we didn't.
				try{
					requestedPath = message.params[8];
				}
				catch(Exception xx) {
					//Must be old version, so nothing happens.  Shouldn't matter cause the sliderValue should have down nothing too so no thread should care
				}
				
				
				// Reset before starting the server, because serverUnsuccessful() may set both
				// while it starts; the text stays if no error is ever given.
				serverUnsuccessful = false;
				serverError = "No info available";
	
				if(accessPcp)
					fsm = accessPcpServer( message.params[4], requestedPath);
				else
					fsm = startSupplementalUpload( message.params[4], requestedPath, sliderVal);
	
				// No monitor means a SAD reply; true is returned and the socket is left open.
				if(fsm == null) {
					socketHandler.send("SAD\n1\nError starting server : " + serverError + "\n");
					return true;
				}
	
				//wait in 45 second periods for pcp to give us a pcp server.
				while(!serverUnsuccessful  && !fsm.hasRoot()) {
					Wait(45000);
				}
	
				String serverMessage = null;
				
				if(fsm.hasRoot()) {		
					//we need to try and get this information from the client
					String userName = "Unknown";
					try{
						userName = message.params[5];
					}
					catch(Exception e) {/*old versions don't get this data*/}
					boolean inNetworkAnswer = true;
					try{
						inNetworkAnswer = message.params[6].equals("Y");
					}
					catch(Exception e) {/*old versions don't get this data, so answer is assumed yes*/}
	
					// Only params[3] equal to "F" passes true.
					serverMessage = fsm.addClient( message.params[0], message.params[1], message.params[2], Common.equalStrings( message.params[3], "F"), socketHandler.getHostAddress(), userName,
							inNetworkAnswer);
				}
				// Covers both no root and a null from addClient, and reports the last server
				// error.
				if(serverMessage == null)
					serverMessage = "SAD\n1\n" + "Unable to add root : " + serverError + "\n";
				if(!mainFrame.isFirewall())
					socketHandler.send( serverMessage);
				//either way we follow the same procedure, wait for the client to shutdown the connection or timeout the wait
				else
					this.serveMessage( socketHandler, serverMessage);
				//then close the socket
				socketHandler.close();
			}
			else if(message.messageType.equals("PSH")) {
				//A push is request by some client that wants the pushee to push some file
				String params[] = Common.extractValues( message.params[0], 3);
				// If no REQ has set fsm on this handler, pushFile throws, and the catch below
				// closes the socket.
				String clientId = params[2];
				String location = params[3];
				fsm.pushFile( location, clientId, socketHandler.getSocketExtraction());
			}
			else 	if(message.messageType.equals("OKB")) {
				socketHandler.close();
			}
			else
				return false;
			return true;
		}
		catch(Exception e) {
			// Any failure, including a message with fewer than five params, closes the socket and
			// reports the message as not handled.
			socketHandler.close();
			return false;
		}
	}

	private FurthurServerMonitor accessPcpServer( String globalId, String requestedPath) {
		return mainFrame.accessPcpServer( this, globalId, requestedPath);
	}
	
	
	private FurthurServerMonitor startSupplementalUpload(  String globalId, String requestedPath, int speedIndex) {
		return mainFrame.startSupplementalUpload( this, globalId, requestedPath, speedIndex);
	}

	protected Handler getClientHandler() {
		return null;
	}

	public synchronized void serverUnsuccessful( String error) {
		serverUnsuccessful = true;
		// Newlines become spaces because the error is put into a newline-delimited SAD reply.
		serverError = Common.replaceAll( error, "\n", " ");
		notify();
	}
	public synchronized void serverSuccessful() {
		notify();
	}
	public void cleanup() {
		fsm = null;
		serverSocket = null;
		mainFrame = null;
	}

}
