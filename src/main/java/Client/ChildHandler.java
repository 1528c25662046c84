package Client;

import DataStructures.MapManager;
import DataStructures.Message;
import DataStructures.PacketMap;
import DataStructures.PacketReader;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.NewChildInfo;
import DataStructures.Supporting.SpeedCalculator;
import DataStructures.Supporting.SpeedManager;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.FurthurThread;

import java.io.DataInputStream;

/**
 * Each ChildHandler has its own SocketHandler and waits for a
 * child to connect.  If one does, then it will service requests
 * from the child until the child disconnects.  
 * For each request, the ChildHandler will determine if it has a
 * valid packet to serve, and if so will send it.  
 * If the ChildHandler has been notified that its child 
 * has been changed (either through a change communicated
 * through setChild(), or through a connect/disconnect
 * of the child), then it will send the appropriate info back to the
 * child.
 *  
 * Each has its own log file.
 * 
 * TO DO:  cache packets so doesn't have to read packet from disk each
 * time
 */
public class ChildHandler extends Handler
{
	/**boolean to indicate that user wants to quit */
	private boolean done=false;
	/**indicates that OVERALL Client is done*/
	private boolean finishUp=false;
	
	/**indicates the child handler is in process of deleting a
	 * certain child, so an invalid port notice for it is not handled again*/
	private boolean deletingMyChild=false;
	
	/**current child id */
	private String childId=null;
	
	/**boolean to indicate that child info changed*/
	private boolean childInfoChanged=false;
	
	/** new child info to insert*/
	private NewChildInfo newInfo=new NewChildInfo();
	
	/**Socket to listen for new children on*/
	private SocketHandler childSocket=null;
	
	/**Last Packet sent, to indicate to child which will be last acked.*/
	private long lastSentPacket=-1;
	private long totalPacketsSent=0;
	
	/**save a reference to parent handler */
	private ClientHandler ch=null;

	/**This handler's number */
	private int myHandlerNumber=-1;
	
	/**file reader*/
	private PacketReader packetReader=null;
	
	/**Pending child connection and its unread message */
	private SocketExtraction pendingChild=null;
	private Message pendingMessage=null;
	
	/**first message of a child connected while a child change
	 * was handled in sendPacket, still unanswered*/
	private Message newChildMessage=null;
	
	/**id of child that is expected to connect 
	 * (because of firewall issues) */
	private String waitingForFirewallChildId=null;
	
	/**pending child id*/
	private String pendingChildId=null;
	
	/**indicates that we have no child and are not servicing
	 * this node*/
	private boolean noKnownChild=true;
	
	/**Speed calculator measures bytes transfered to the
	 * child to calculate serving speed.*/
	public SpeedCalculator speedCalculator=new SpeedCalculator();
	
	public boolean started=false;

	public ChildHandler(int myHandlerNumber,ClientHandler ch)
	{ 
		super();
		this.ch=ch;
		this.myHandlerNumber=myHandlerNumber;
		packetReader=new PacketReader(this.ch.monitor.getFileManager());
	}

	public void run()
	{
		FurthurThread.logPid("Client.ChildHandler "+this.hashCode());		
		
		try {			
			started=true;
			if (!ch.amRoot())
				Sleep(2000);
			initializeLogFile(ch.clientId+"_child"+this.myHandlerNumber+".log");
			childSocket=new SocketHandler(this);

			while (!done)
			{
				Message connectionMessage=null;
				// loop while no child is connected				
				while (!childSocket.isConnected() && !finishUp) {
					if (childInfoChanged) //do all connects here
						connectionMessage=notifyNewChild(getNewChildInfo());
					else
						Sleep(500);
						
					//check for a firewall connection, if one has been expected 
					if (!childSocket.isConnected() &&
							waitingForFirewallChildId!=null) {						
						for (int i=0;i<45;i++) {
							connectionMessage=checkForChildConnection();
							if (childSocket.isConnected() ||
									childInfoChanged ||
									waitingForFirewallChildId==null || finishUp)
								break;
							Sleep(1000);
						}
						//firewalled child did not connect, so delete it								
						if (!childSocket.isConnected() &&
								!childInfoChanged &&
								!finishUp &&
							waitingForFirewallChildId!=null) {														
							String badId=null;
							synchronized (this) {
								badId=waitingForFirewallChildId;
								waitingForFirewallChildId=null;
							}
							if (badId!=null)
								deleteMyChild(badId,false);
						}
													
						waitingForFirewallChildId=null;
					}
					Thread.yield();
				}
				
				speedCalculator.reset();
				
				// service requests from child
				while (childSocket.isConnected())
				{
					Thread.yield();
					servicePacketRequest(connectionMessage);
					connectionMessage=newChildMessage;
					newChildMessage=null;
				}	
				//unregister this child as participating in current
				//download					
				ch.updateChildRequestMap(myHandlerNumber,null);		
			
				if (finishUp)
					this.done=true;
				else
					Thread.yield();
			}
		} catch (Exception e) {
			LogMessage(1,
					"Child "+this.myHandlerNumber+
					" thread closing :"+e.getMessage());
		}
		try {childSocket.closeAll();} catch (Exception e) {}
		try {packetReader.closeIn();} catch (Exception e) {}
		closeLogFile();
		cleanup();
	}//run

	/**
	 * Looks for requests from current child for packets.
	 * Sends child next needed packet.
	 * @param connectionMessage last message from
	 * previous (this) child, still unread on socket 
	 */
	private void servicePacketRequest(Message connectionMessage) {
		boolean handled=false;
		
		if (childSocket.isConnected()) {
			LogMessage(5,"Checking for packet request.");
			//handle a message already read while waiting for
			//the connection, otherwise read a packet request
			if (connectionMessage!=null)
				handled=decodeMessage(connectionMessage,childSocket);
			else
				handled=serveResponse(childSocket);
		}
		if (!handled) {
			if (finishUp) {
				childSocket.close();
				this.done=true;
				//over and out
			}
			else {
				LogMessage(5,"Could not get packet request from child.");
				//communication failed, so close the connection
				childDisconnected(childId);
			}
		}
	}//servicePacketRequest
	
	private void sendPacket(long packetNum) {		
		if (childSocket.isConnected()) {
			//handle message as stored child request
			if (!childInfoChanged &&
					!finishUp) {
				//do the appropriate thing with the given packet:
				//send packet and valid bytes only for valid packets;
				//zero valid bytes for invalid packets
				if (isValidPacket(packetNum)) {
					int numValidBytes=packetSize(packetNum);
					String requestType="2";
					String serverSpeed="0.0";
					long currentTime=System.currentTimeMillis();
					if (!ch.amRoot()) { //not the root client
						if (currentTime-ch.transferStartTime > 20000L) {
							serverSpeed=new Double(SpeedManager.getCurrentIndex()).toString();						
						}
					}
					
					if (
						childSocket.send("HER\n3\n"+
								requestType+"\n"+
								new Long(packetNum).toString()+"\n"+
								serverSpeed+"\n"+
								numValidBytes+"\n",
								packet(packetNum),
								numValidBytes,
								this.speedCalculator
								))
						//only do this if a message was successfully sent to child
						lastSentPacket=packetNum; //assume accepted
					packetSent(numValidBytes);
				}
				else {//invalid packet requested
					//start with measured speed if possible
					String measuredSpeed="0.0";
					long currentTime=System.currentTimeMillis();
					if (!ch.amRoot()) { //not the root client
						if (currentTime-ch.transferStartTime > 20000L) {
							measuredSpeed=new Double(SpeedManager.getCurrentIndex()).toString();						
						}
					}
					childSocket.send("PNR\n1\n"+measuredSpeed+"\n",this.speedCalculator);
				}
			}
			else { //some change in topology or communication was interrupted
				String previousChildInfo=null;
				NewChildInfo newChildInfo=null;
				if (childInfoChanged) {
					//this is necessary to get previous child info
					//in case need to send a disconnect notice
					//to previous child.  not ideal
					newChildInfo=getNewChildInfo();
					previousChildInfo=newChildInfo.previousChildInfo;
					if (previousChildInfo==null)
						previousChildInfo=new String("");
				}
				boolean childChanged=false;
				if (newChildInfo!=null) {
					if (!Common.equalStrings(childId,newChildInfo.newChildId))
						childChanged=true;
				}
				//if child Changed is true, this overrides
				//if finishUp is TRUE, this IS FORCED to previous child
				if (childChanged==false
						&& !finishUp) 
				{					
					//old child, new info to send
					LogMessage(4,"Trying to send new tree info to current child.");
					if (isValidPacket(packetNum)) {											
						int numValidBytes=packetSize(packetNum);
						if (
								childSocket.send("PHC\n3\n"+
										newChildInfo.newChildTree+"\n"+
										(new Long(newChildInfo.newTimeStamp)).toString()+"\n"+
										new Long(packetNum).toString()+"\n"+
										numValidBytes+"\n",
										packet(packetNum),
										numValidBytes,
										this.speedCalculator
							))
							lastSentPacket=packetNum; //assume accepted
						packetSent(numValidBytes);
					}
					else
						childSocket.send("SET\n3\n"+
								newChildInfo.newChildTree+"\n"+
								(new Long(newChildInfo.newTimeStamp)).toString()+"\n"+
								""+
								"\n",this.speedCalculator);										
				}//old child in new tree
				else {
					if (isValidPacket(packetNum)) {
						int numValidBytes=packetSize(packetNum);
						if (
								childSocket.send("PHB\n2\n"+
										new Long(packetNum).toString()+"\n"+
										previousChildInfo+"\n"+
										numValidBytes+"\n",
										packet(packetNum),
										numValidBytes,
										this.speedCalculator)
										)
							//only do this if a message was successfully sent to child
							lastSentPacket=packetNum; //assume accepted												
						childSocket.close();
						packetSent(numValidBytes);
					}
					else {
						childSocket.send("IRB\n1\n"+
								previousChildInfo+"\n",this.speedCalculator);										
						childSocket.close();
					}
					newChildMessage=notifyNewChild(newChildInfo);
				}
			}
		}
	}//sendPacket
	
	/**
	 * Tells the new child its address info.
	 * Registers any new child with the server
	 * @param newChildInfo
	 * @return message received incidentally from a child 
	 * connecting before this handler and not read, or null
	 */
	private Message notifyNewChild(NewChildInfo newChildInfo) {
		if (newChildInfo==null)
			return null;
		
		boolean childConnected=false;
		String previousChildInfo=newChildInfo.previousChildInfo;
		if (previousChildInfo==null)
			previousChildInfo=new String("");
		
		if (childSocket.isConnected()) {
			childSocket.send("IRB\n1\n"+previousChildInfo+"\n",this.speedCalculator);
			childSocket.close();
		}
		//check if child firewalled
		if (Common.isFirewall(newChildInfo.newChildId)) {
			LogMessage(4,
					"New child is a firewall node.  Waiting for its connection.");
			waitingForFirewallChildId=newChildInfo.newChildId;					
			return null;
		}

		Message connectionMessage=checkForChildConnection();
		if (childSocket.isConnected())
			return connectionMessage; 
		
		if (newChildInfo.newChildId!=null) {
			LogMessage(4,
					"Trying to contact new child.");
			childSocket.connect(Common.extractIp(newChildInfo.newChildId),
					Common.extractOpenPort(newChildInfo.newChildId),					
					Common.extractInfoPort(newChildInfo.newChildId));
			if (childSocket.isConnected()) {
				//tell child current info
				if (newChildInfo.newChildTree==null)
					newChildInfo.newChildTree=new String("0");
				childSocket.send("PAR\n3\n"+newChildInfo.newChildTree+"\n"+
						ch.clientId+"\n"+
						(new Long(newChildInfo.newTimeStamp)).toString()+"\n",
						this.speedCalculator);
				childConnected=childSocket.isConnected();
			}
			if (!childConnected && !childInfoChanged) {
				LogMessage(4,"Could not connect to child.");
				//some problem communicating with child, so close the connection
				deleteMyChild(newChildInfo.newChildId,false);
				return null;
			}//unsuccessfullChildConnection 
		}
		childId=newChildInfo.newChildId;
		this.noKnownChild = !childInfoChanged && childId==null;
		return null;
	}//notifyNewChild
	
	protected boolean decodeMessage(Message msg,SocketHandler sh) {	
		try {
			
			if (msg==null)
				return false;
			if (msg.messageType==null)
				return false;
			
			if (msg.messageType.equals("OKB"))
			{
				sh.close();
				childId=null;			
				LogMessage(4,"Communication successful.  Disconnecting.");
			}
			else if (msg.messageType.equals("PAC")) { //packet request
				PacketMap map=null;
				//map string is OK if missing packets
				if (msg.params[0].indexOf("null")==0)
					map=new PacketMap(ch.monitor.getFileManager().
							getMapManager().getTotalNumPackets());
				else
					map=new PacketMap(msg.params[0]);
				
				//must register that this child is still in need
				//of packets (to help streaming)
				ch.updateChildRequestMap(this.myHandlerNumber,map);
				
				sendPacket(determineNextPacket(map));
			}
			else if (msg.messageType.equals("RSP")) { //unsolicited packet request
				if (ch.monitor.amRoot())
					sendPacket(new Long(msg.params[0]).longValue());
				else {
					sh.send("OKB\n1\nNOT ROOT CLIENT\n",speedCalculator);
					sh.close();
				}
			}
			else if (msg.messageType.equals("AIN")) { //I am informed of a new node
				sh.send("OKB\n0\n",speedCalculator);
				sh.close();										
				contactAncestor(msg.params[0],sh);			
			}
			else if (msg.messageType.equals("KEP")) {
				LogMessage(1,
						"New parent wants to keep this channel open for packets.  " +
						"Passing the connection to my parent handler");		
				ch.updateParent(msg.params[0],		new Long(msg.params[1]).longValue(),		sh.getSocketExtraction());
				ch.updateChildren(null,msg.params[2],new Long(msg.params[1]).longValue(),null,false);
				//do not close socket!!
			}
			else if (msg.messageType.equals("SET")) { //set connection indicator (and tree)
				LogMessage(1,
						"Because I was disconnected from child, " +
						"server is passing current connections back so I can try to reconnect.");
				sh.close();
				ch.updateChildren(null,msg.params[0],new Long(msg.params[1]).longValue(),null,false);
			}
			else if (msg.messageType.equals("CHI")) { //child is ready for more
				PacketMap map=null;
				//map string is OK if missing packets
				if (msg.params[0].indexOf("null")==0)
					map=new PacketMap(ch.monitor
							.getFileManager().getMapManager().getTotalNumPackets());
				else
					map=new PacketMap(msg.params[0]);
				
				//must register that this child is still in need
				//of packets (to help streaming)
				ch.updateChildRequestMap(this.myHandlerNumber, map);
				
				sendPacket(determineNextPacket(map));
			}
			else if (msg.messageType.equals("DON")) { //child is done, so no more children
				LogMessage(4,"Child is finished.  Disconnecting.");
				if (msg.params!=null &&
						msg.params.length>0)
					deleteMyChild(childId, true,new Long(msg.params[0]).longValue());
				else
					deleteMyChild(childId, true,0L);
			}
			else if (msg.messageType.equals("IDW")) { //child is done, but notifying server.   can wait
				LogMessage(4,"Child is done, but is deleting itself.  I'll wait and it should send my new info");
			}
			else if (msg.messageType.equals("FPI")) { //child is shutting down, but giving server my new parent
				sh.close();
				childId=null;			
				LogMessage(4,"Child deleted itself and sent me change info.");
				ch.updateChildren(null,msg.params[0],new Long(msg.params[1]).longValue(),null,false);
			}
			else if (msg.messageType.equals("IVP")) {
				if (deletingMyChild)
					return false;
				else
				{
					LogMessage(4,"Invalid port on child.");
					sh.close();
					deleteMyChild(childId,false);				
					return true;
					}
				}
			else if (msg.messageType.equals("SVD")) {
				//server busy, so sleep for a little
				Sleep(5000);			
				return true;
			}
			else if (msg.messageType.equals("RES")) {
				return true;
			}
			else {
				//I don't recognize the message type
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}//decodeMessage
	
	/**
	 * Given current map, returns valid packet that this
	 * ancestor can send.
	 * 
	 * @param map packets requested by the child
	 * @return next packet number to send
	 */
	private long determineNextPacket(PacketMap map) {
		//guarantee that something else does not change this
		//map and prematurely cause a determination here
		MapManager mapManager = ch.monitor.getFileManager().getMapManager();
		synchronized (mapManager) {
			synchronized (map) {
				return mapManager.determineNextPacket(map,ch.monitor.isStreaming());
			}
		}
	}
	
	//validity checks
	private boolean isValidPacket(long packetNum) {
		try {
			if (packetNum<0)
				return false;
			//check if root
			if (ch.amRoot()) //root client has everything
				return true;
			else {
				//make sure have packet
				return ch.monitor.getFileManager().getMapManager().includesPacket(packetNum);
			}
		} catch (Exception e) {
			return false;
		} 
	}//isValidPacket

	private int packetSize(long packetNum) {
		return ch.monitor.getFileManager().getInfo().
			getPacketSize(packetNum);
	}

	private DataInputStream packet(long packetNum) {
		try {return packetReader.prepareRead(packetNum,this);}
		catch (Exception e) {
			//file read error
			ch.monitor.unsuccessfulTransmit(2,505,this);
			return null;}
	}
	
	//deleting myChild
	private void deleteMyChild(String childIdToDelete,boolean isDone) {
		deletingMyChild=true;
		deleteMyChild(childIdToDelete,isDone,0);
		deletingMyChild=false;
	}
	
	private void deleteMyChild(String childIdToDelete,boolean isDone,long numPackets) {
		if (ch.getDone())
			return;
		if (childSocket.isConnected())
			childSocket.close();
		childId=null;			
		boolean ok=false;
		LogMessage(4,"Trying to notify server of child delete.");
		childSocket.connect(ch.serverIp,ch.serverOpenPort,ch.serverPort);
		if (childSocket.isConnected())
		{
			if (isDone)
				ok=serveMessage(childSocket,"DLD\n3\n"+childIdToDelete+"\n"+ch.clientId+"\n"+numPackets+"\n");
			else
				ok=serveMessage(childSocket,"DEL\n2\n"+childIdToDelete+"\n"+ch.clientId+"\n");
			}
		if (!ok) {			
			LogMessage(1,"Could not connect to server. Exiting.");
			//serious cannot connect error
			ch.monitor.unsuccessfulTransmit(5,503,this);
			}
		}

	private void childDisconnected(String childId) {
		//send disconnect info to server
		deleteMyChild(childId,false);
		}
	
	/**
	 * Counts the packets sent.
	 * @param packetSize
	 */
	private void packetSent(int packetSize) {
		totalPacketsSent++;
	}

	/**
	 * Used to update this handler with a different child.
	 * Will instruct this current child to use the new one
	 * (with some handshaking as appropriate)
	 * 
	 * @param newChild
	 * @param currentTree
	 * @param previousChildInfo
	 * @param currentTimestamp
	 */
	synchronized public void setChild(String newChild,String currentTree,
			String previousChildInfo,
			long currentTimestamp) {
		if (ch==null) return;
		//this is required to make sure that a node is removed
		//from request map (it may not change requests but may send 
		//an ACK in same loop)
		ch.updateChildRequestMap(this.myHandlerNumber,null);
		if (!(Common.equalStrings(newChild,childId)) ||
				currentTree!=null ){ 
			//child or tree has changed
			//ok with no child or tree
			childInfoChanged=true;
			newInfo.newChildId=newChild;
			newInfo.newChildTree=currentTree;
			newInfo.previousChildInfo=previousChildInfo;
			newInfo.newTimeStamp=currentTimestamp;
			noKnownChild=false;			
		}
	}

	synchronized private NewChildInfo getNewChildInfo() {
		NewChildInfo tmp=new NewChildInfo();
		tmp.copyValues(newInfo);
		//child connected assuming success
		childInfoChanged=false;
		return tmp;
	}
	
	public String getChildId() {
		return childId;		
	}
	
	protected synchronized void finishUp() {
		finishUp=true;
		//some node failures can cause a node to try to contact
		//this node even though it has been thrown out.  
		//causes null pointer exceptions
		if (!started) {
			ch=null;
			packetReader=null;
		}
	}
	
	synchronized public void setPendingChild(SocketExtraction childInfo,String childId,Message m) {
		if (pendingChild!=null) {
			//no room for pending child
			SocketHandler overflowSh=new SocketHandler(this,pendingChild);
			overflowSh.send("OKB\n0\n",speedCalculator);
			overflowSh.close();
			noKnownChild=false;			
		}
		pendingChild=childInfo;
		pendingChildId=childId;
		pendingMessage=m;
	}

	synchronized public boolean isWaitingForChild(String id) {
		return Common.equalStrings(id,waitingForFirewallChildId);
	}

	synchronized public boolean isWaitingForFirewallConnection() {
		return waitingForFirewallChildId!=null; 
	}

	/**
	 * Check for incidental connections.  These are normal if
	 * child is firewalled and is expected to contact this node.
	 */
	synchronized private Message checkForChildConnection() {
		Message m=pendingMessage;
		if (pendingChild!=null) {
			childSocket.overrideSocketInfo(pendingChild);
			childId=pendingChildId;
			LogMessage(5,
				"Child connection was passed in from the client handler." +
					"  Overriding current socket config.");
		} else {
			LogMessage(5,"No child has connected yet.");
		}
		pendingChild=null;
		pendingChildId=null;
		pendingMessage=null;
		return m;
	}

	public Handler getClientHandler() {
		return ch;
	}

	public boolean childInfoChanged() {
		return childInfoChanged;
	}

	public double getActualServingSpeed() {
		return speedCalculator.getSpeed();
	}

	public void cleanup() {
		childId=null;
		newInfo=null;
		childSocket=null;
		ch=null;
		packetReader=null;
		pendingChild=null;
		pendingMessage=null;
		waitingForFirewallChildId=null;
		pendingChildId=null;
		speedCalculator=null;
	}
}//class ChildHandler
