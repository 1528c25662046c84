/*
 * Runs one client node of a tree-shaped distribution network: it listens on portBase, joins
 * through a server or registers itself as root, and then supervises a parent handler, a reposition
 * handler and up to two child handlers that move the data. The constructor opens the listening
 * socket and builds clientId. run calls Transfer, which starts the helper threads, inserts the
 * node, loops until setDone, then stops and joins the helpers, after which cleanup drops every
 * reference. Messages from the server and from peers arrive through decodeMessage, which sends
 * child-tree updates into updateChildren, parent updates to the parent handler, and waiting
 * sockets to the child handler expecting them. Relay data for children that are not yet attached
 * is buffered in relayChildInfo and consumed by updateChildren.
 */
package Client;

import DataStructures.FileTransferInfo;
import DataStructures.Message;
import DataStructures.PacketMap;
import DataStructures.Supporting.BandwidthUser;
import DataStructures.Supporting.ClientMonitor;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.ConnectionListener;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.HeapItem;
import DataStructures.Supporting.PortManager;
import DataStructures.Supporting.RelayChildInfo;
import DataStructures.Supporting.RootMonitor;
import DataStructures.Supporting.SpeedManager;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.FurthurThread;
import furi.ServiceManager;

import java.util.Date;
import java.util.Vector;

/**
* the client handler is the central class for the client.  it insures that
* the Client remains connected to the server properly, and also
* creates the threads necessary to pass data amode client nodes.
*/


public class ClientHandler extends Handler implements ConnectionListener, BandwidthUser {

	/**
	 * Local port this node listens on; it is also the key under which this handler is registered
	 * with PortManager and removed again at shutdown, and it is part of clientId.
	 */
	private int portBase = 0;
	/**
	 * Volatile because setDone runs on another thread while the loop in Transfer polls this flag
	 * on each pass.
	 */
	private volatile boolean done = false;
	/**
	 * Non-null only until insertion succeeds; while it is set, forwardConnection hands inbound
	 * connections to it instead of starting an InfoHandler.
	 */
	private SocketHandler insertSocket = null;
	/**
	 * The insert socket also listens on portBase for the whole transfer; insertSuccessful clears
	 * insertSocket, so this reference closes the listener at the end.
	 */
	private SocketHandler listenSocket = null;
	/**
	 * Parent, reposition and child handlers are all created in Transfer; a root never starts ph or
	 * rh and creates only ch[0], leaving ch[1] null.
	 */
	private ParentHandler ph = null;
	private RepositionHandler rh = null;
	private ChildHandler[] ch = null;
	public String serverIp = null;
	public int serverPort = 0;
	public int serverOpenPort = 0;
	public String password = null;
	public String clientId = null;
	private String needPush = null;
	private boolean requirePcp = false;
	/**
	 * Latest PacketMap reported by each child, indexed by child slot; reads and writes lock on the
	 * array itself.
	 */
	private PacketMap[] childMap = new PacketMap[2];
	/**
	 * Highest parent and child update timestamps accepted so far; the starting value of -1 lets
	 * the first non-negative timestamp through.
	 */
	private long lastParentTimeStampRecieved = -1;
	private long lastChildTimeStampRecieved = -1;
	/**
	 * Used only by checkForChild on a root: when the current spell without a child began, and
	 * whether such a spell is running.
	 */
	private long missingChildSince = -1;
	private boolean isMissingChild = false;
	/**
	 * Buffer of RelayChildInfo entries for children that were not attached when their relay
	 * arrived; drained and pruned by insureMostRecentChildChanges.
	 */
	private Vector relayChildInfo = new Vector();

	public ClientMonitor monitor = null;
	private String accessItem = null;
	public long transferStartTime = 0;
	private int antelopePriority = 0;
	public String objectId = null;

	/**
	 * Last UpdateConnectionHandler started for a '*' shorthand update; another is started only
	 * when this is null or no longer active.
	 */
	private UpdateConnectionHandler updateHandler = null;

	public ClientHandler(String serverIp, int port, int serverPort, String password,
	                     double speedRatio, ClientMonitor monitor, int portBase,
	                     int index, boolean isFirewall, String accessItem, String objectId,
	                     String needPush, boolean requirePcp, int priority) {

		this.serverIp = serverIp;
		this.serverPort = serverPort;
		serverOpenPort = port;
		this.password = password;
		this.portBase = portBase;
		this.monitor = monitor;
		Handler.isFirewall = isFirewall;
		this.accessItem = accessItem;
		this.needPush = needPush;
		this.requirePcp = requirePcp;
		antelopePriority = priority;
		this.objectId = objectId;
		// Listening starts in the constructor, before the thread runs, so a pushed connection or a
		// server reply on portBase can be accepted as soon as the handler exists.
		insertSocket = new SocketHandler(this);
		insertSocket.startListening(portBase);
		listenSocket = insertSocket;
		// Registering with PortManager ties portBase to this handler; both Transfer and cleanup
		// remove it again.
		PortManager.addListener(portBase, this);
		// clientId joins the effective IP, port, index, speed ratio and creation time with '_' and
		// '~'; for example port 6000, index 1 and ratio 0.5 give <ip>_6000~1_0.5_<millis>. An INS
		// reply may replace it later.
		clientId = new StringBuffer().append(ServiceManager.getManager().getMainFrame().getEffectiveIP()).append("_").append(portBase).
		           append("~").append(index).append("_").
		           append(new Double(speedRatio).toString()).append("_").
		           append(new Long(new Date().getTime()).toString()).toString();
		// The log file is named after this initial clientId, so its name stays the same even if
		// INS later changes clientId.
		initializeLogFile(new StringBuffer().append(clientId).append("_info.log").toString());
		LogMessage(5, new StringBuffer().append("Client listening on port ").append(portBase).toString());
	}

	/**
	* the client thread runs this main method
	*/

	public void run() {
		FurthurThread.logPid(new StringBuffer().append("Client.ClientHandler ").append(hashCode()).toString());
		// cleanup runs after Transfer returns, whether or not insertion succeeded.
		Transfer();
		cleanup();
	}

	/**
	* the transfer method makes sure that connections are opened with the server,
	* and that all the individual parts of the client node are created.
	*/

	public void Transfer() {
		// Start time in milliseconds, used only for the total transfer time logged at the end.
		long bT = new Date().getTime();  //when we started

		ph = new ParentHandler(this);
		rh = new RepositionHandler(this);
		ch = new ChildHandler[2];
		// Registered as a bandwidth user before any helper thread starts; it is removed both at
		// the end of this method and in cleanup.
		SpeedManager.addBandwidthUser(this);

		try {
			// A root has no parent, so its parent and reposition handlers are created but never
			// started.
			if (!monitor.amRoot()) {
				ph.start();
				rh.start();
			}
			for (int i = 0; i < 2; i++) {
				// A root serves only child slot 0; a normal node serves slots 0 and 1.
				if (!monitor.amRoot() || i == 0) {
					ch[i] = new ChildHandler(i, this);
					ch[i].start();
				}
			}
			// Child maps are cleared for this transfer before any child can report one.
			childMap[0] = null;
			childMap[1] = null;

			// The wait loop runs only after a successful insert; on failure, insertMyself has
			// already reported to the monitor and shutdown follows directly.
			if (insertMyself(serverIp, serverOpenPort, serverPort, password, clientId,
			                 isFirewall, accessItem, needPush, requirePcp, objectId)) {

				transferStartTime = System.currentTimeMillis();
				// On each pass, with Wait(15000) between passes, a root checks whether it still
				// has a child and a normal node lets the monitor decide whether to remove it;
				// setDone ends the loop.
				while (!done) {
					if (monitor.amRoot()) {
						checkForChild();
					} else {
						monitor.checkForRemoval();
					}
					Wait(15000);
				}
			}

		} catch (Exception ioe) {
			ioe.printStackTrace();
			LogMessage(1, new StringBuffer().append("Client thread closing :").append(ioe.getMessage()).toString());
			// Any exception during start-up or in the loop is reported to the monitor as an
			// unsuccessful connect with code 201.
			monitor.unsuccessfulConnect(15, 201, this);
		}

		try {
			// Shutdown order: stop and join the parent and reposition handlers, tell every child
			// to finish before joining any of them so they can wind down in parallel, then close
			// the listening socket.
			ph.setDone();
			ph.join();
			rh.setDone();
			rh.join();
			for (int i = 0; i < 2; i++) {
				if (ch[i] != null) ch[i].finishUp();
			}
			for (int i = 0; i < 2; i++) {
				if (ch[i] != null) ch[i].join();
			}
			try {
				// listenSocket is used here because insertSocket is null after a successful
				// insert.
				listenSocket.closeAll();
			} catch (Exception e) {}
			// Elapsed milliseconds are converted to seconds and passed to Common.roundTo with 2;
			// for example, 12345 ms enters as 12.345.
			double transferLength = Common.roundTo((new Date().getTime() - bT) / 1000.0, 2);

			LogMessage(4, new StringBuffer().append("Total transfer time: ").append(transferLength).append(" seconds").toString());
			LogMessage(4, new StringBuffer().append("Final speed index: ").append(-1).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The port and bandwidth registrations are released even when the stops and joins above
		// threw.
		PortManager.removeHandler(portBase);
		SpeedManager.removeBandwidthUser(this);
		closeLogFile();
	}

	/**
	* insert myself into the network.  in order to do this, I must first
	* open up a socket to the server, unless I am root.
	*/

	private boolean insertMyself(String serverIp, int openPort, int port, String password,
	                             String id, boolean isFirewall, String accessItem,
	                             String needPush, boolean pcp, String objectId) {
		// Returns true only when the node is registered: as root through RootMonitor.addRoot, or
		// otherwise when serveMessage succeeds with the REQ message. Each failure is reported to
		// the monitor with its own code before false is returned: 227 for no connection, 202 for a
		// refused request, and 203 when the root is not added.
		boolean success;
		int attempts = 0;

		LogMessage(4, "Trying to connect to server.");
		if (monitor.amRoot()) {
			success = ((RootMonitor)monitor).addRoot(id);
			if (success) ((RootMonitor)monitor).successfulConnect();
		} else {
			// A node that needs a push does not connect out. It asks for a push toward needPush,
			// giving its port, and then waits up to 45 seconds for the connection to arrive on
			// insertSocket.
			if (needPush != null) {
				LogMessage(4, new StringBuffer().append("Routing push request to ").append(needPush).toString());
				ServiceManager.getManager().getMainFrame().routePushRequest(needPush, portBase);
				insertSocket.checkForConnection(45000);
			} else {
				insertSocket.connect(serverIp, openPort, port);
			}
			if (!insertSocket.isConnected()) {
				LogMessage(1, "Could not connect to server. Exiting.");
				monitor.unsuccessfulConnect(15, 227, this);
				return false;
			}
			// Empty strings keep each field on its own line even when the flag or the access item
			// is absent, so the message still has nine values.
			String fString = new String("");
			if (isFirewall) fString = "F";
			if (accessItem == null) accessItem = new String("");
			String requirePcp = "N";
			if (pcp) requirePcp = "Y";
			// REQ carries nine newline-terminated fields in this order: id, password, version
			// 2.20, firewall flag F or empty, access item, IRC nickname, PCP Y or N, priority, and
			// object id.
			success = serveMessage(insertSocket, new StringBuffer().append("REQ\n9\n").
			                       append(id).append("\n").
			                       append(password).append("\n").
			                       append("2.20").append("\n").
			                       append(fString).append("\n").
			                       append(accessItem).append("\n").
			                       append(ServiceManager.sCfg.mIrcNickname).append("\n").
			                       append(requirePcp).append("\n").
			                       append(antelopePriority).append("\n").
			                       append(objectId).append("\n").toString());
			if (!success) {
				LogMessage(1, "Could not connect to server. Exiting.");
				monitor.unsuccessfulConnect(15, 202, this);
				return false;
			}
		}
		// Only the root path can arrive here with success false, because the other path returns
		// early on every failure.
		if (success) {
			insertSuccessful();
			return true;
		}
		LogMessage(1, "Could not connect to server. Exiting.");
		monitor.unsuccessfulConnect(15, 203, this);
		return false;
	}

	/**
	* get current connections from the Server
	*/

	public void getCurrentConnectionsFromServer(SocketHandler socket) {
		boolean success = false;

		// Push-mode clients skip the update entirely. Otherwise an RCU request carrying clientId
		// is sent on the given socket, and a failure is reported with code 204 only for a non-root
		// node.
		if (needPush != null) return;
		LogMessage(5, "Trying to connect to server to update my connections.");
		socket.connect(serverIp, serverOpenPort, serverPort);
		if (socket.isConnected()) {
			success = serveMessage(socket, new StringBuffer().append("RCU\n1\n").
			                       append(clientId).append("\n").toString());
		}
		if (!success && !amRoot()) {
			LogMessage(1, "Could not connect to server. Exiting.");
			monitor.unsuccessfulTransmit(5, 204, this);
		}
	}

	/**
	* given relay information, determine whether to send the information
	* to a child, or to store it in a table for later reference
	*/

	private void relayInfoToChild(String firewallChildId, String childChanges, long timeStamp) {
		// Exceptions, such as one raised after cleanup has cleared ch, are ignored, and the relay
		// is dropped.
		try {
			int index = 0;

			// The first slot whose current child id matches receives the changes directly; if no
			// slot matches, the data is buffered until that child is attached.
			while (index < 2) {
				if (ch[index] != null && Common.equalStrings(ch[index].getChildId(), firewallChildId)) {
					ch[index].setChild(firewallChildId, childChanges, null, timeStamp);
					return;
				}
				index++;
			}
			addInfoToRelayBuffer(firewallChildId, childChanges, timeStamp);
		} catch (Exception e) {}
	}

	/**
	* if we don't have the inforamtion to relay to a child, buffer it
	*/

	private synchronized void addInfoToRelayBuffer(String firewallChildId, String childChanges, long timeStamp) {
		// Each entry records its arrival time so that insureMostRecentChildChanges can drop
		// entries more than 45 seconds old.
		RelayChildInfo rc = new RelayChildInfo();

		rc.encodedChanges = childChanges;
		rc.firewallChildId = firewallChildId;
		rc.timeStamp = timeStamp;
		rc.arrivalTime = new Date().getTime();
		relayChildInfo.addElement(rc);
	}

	/**
	* insure that we can flush any old information that has been buffered,
	* only keeping information for timely nodes
	*/

	private RelayChildInfo insureMostRecentChildChanges(String firewallChildId, long timeStamp) {
		// Removes every buffered entry for firewallChildId and returns the last one whose
		// timestamp is newer than timeStamp, or null if there is none. For example, entries for A
		// at 10 and 30 with timeStamp 20 are both removed and the entry at 30 is returned. Entries
		// for other children are pruned once they are more than 45 seconds past arrival. Any
		// exception yields null.
		try {
			RelayChildInfo returnInfo = null;
			RelayChildInfo rc;
			long currentTime = new Date().getTime();

			// After a removal, i is stepped back so the element shifted into slot i is not
			// skipped.
			// Callers hold only their own child handler's lock, so the two child slots are kept
			// apart here, on the buffer itself.
			synchronized (relayChildInfo) {
				for (int i = 0; i < relayChildInfo.size(); i++) {
					rc = (RelayChildInfo)relayChildInfo.elementAt(i);
					if (Common.equalStrings(rc.firewallChildId, firewallChildId)) {
						relayChildInfo.removeElementAt(i);
						i--;
						if (rc.timeStamp > timeStamp) returnInfo = rc;
					} else if (currentTime > rc.arrivalTime + 45000) {
						relayChildInfo.removeElementAt(i);
						i--;
					}
				}
			}
			return returnInfo;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	* send a push to child
	*/

	public void pushFile(String destId, String portString, SocketExtraction socketExtraction) {
		// portString becomes the timestamp and destId the encoded child info. With no socket, no
		// reply is sent, and socketExtraction lets a child slot receive a KEP on that connection.
		updateChildren(null, destId, new Long(portString).longValue(), null, false, socketExtraction);
	}

	/**
	* given received information, pass new information down to children, possibly
	* from buffer
	*/

	public void updateChildren(SocketHandler socket, String childInfoEncoded, long timeStamp) {
		// These overloads fill in defaults: no next child, an OKB reply, and no extra connection.
		updateChildren(socket, childInfoEncoded, timeStamp, null, true, null);
	}

	public void updateChildren(SocketHandler socket, String childInfoEncoded, long timeStamp, String nextChildId) {
		updateChildren(socket, childInfoEncoded, timeStamp, nextChildId, true, null);
	}

	public void updateChildren(SocketHandler socket, String childInfoEncoded, long timeStamp, String nextChildId,
	                           boolean sendOk) {
		updateChildren(socket, childInfoEncoded, timeStamp, nextChildId, sendOk, null);
	}

	public void updateChildren(SocketHandler socket, String childInfoEncoded, long timeStamp, String nextChildId,
	                           boolean sendOk, SocketExtraction socketExtraction) {

		int validChildren = 0;
		long lastChildTimeStampRecieved;
		String firewallChildId = null;
		String childChanges = null;
		SocketHandler socket2 = null;

		// Without a socket no reply can be sent, so sendOk is forced off and every reply branch
		// below is skipped.
		if (socket == null) sendOk = false;

		if (childInfoEncoded != null) {
			// The encoded info is either a full heap, or '*' followed by a timestamp, meaning the
			// subtree is unchanged since that time.
			if (childInfoEncoded.charAt(0) != '*') {
				HeapItem heap = Common.decodeHeap(childInfoEncoded);
				// A heap rooted at any other node is refused with INC and not applied.
				if (!heap.getData().getId().equals(clientId)) {

					if (sendOk && socket.isConnected()) {
						socket.send("INC\n0\n");
						socket.close();
					}
					return;
				}
				// isValidChildTimestamp also records the timestamp: a newer or equal one is
				// accepted, and a stale one only gets a plain OKB reply.
				if (!isValidChildTimestamp(timeStamp)) {

					if (sendOk && socket.isConnected()) {
						socket.send(new StringBuffer().append("OKB\n").append(0).append("\n").toString());
						socket.close();
					}
					return;
				}
				for (int i = 0; i < 2; i++) {
					childChanges = null;
					firewallChildId = null;
					if (ch[i] != null) {
						if (heap.child[i] != null) {
							validChildren++;
							firewallChildId = heap.child[i].getData().getId();
							// When the grandchild is flagged unchanged, only '*' plus its
							// timestamp is passed down instead of the whole encoded subtree; for
							// example, timestamp 500 gives "*500".
							if (heap.child[i].child[0] != null &&
							    heap.child[i].child[0].isUnchanged()) {
								childChanges = new StringBuffer().append("*").append(new Long(heap.child[i].child[0].timeStamp).toString()).toString();
							} else {
								childChanges = Common.encodeHeap(heap.child[i]);
							}
						}
						// Locking the child handler keeps the buffered-relay lookup, any KEP
						// hand-off and setChild together for one slot; the buffer itself is
						// guarded separately, on relayChildInfo.
						synchronized (ch[i]) {
							RelayChildInfo rc;
							long myTimeStamp = timeStamp;

							// Buffered relay info that is newer than this update replaces both the
							// changes and the timestamp sent to the child.
							rc = insureMostRecentChildChanges(firewallChildId, timeStamp);
							if (rc != null) {
								myTimeStamp = rc.timeStamp;
								childChanges = rc.encodedChanges;
							}
							// When the update names this slot's child as the next child, the
							// incoming socket is reused: the child gets a KEP with the changes and
							// the handler takes the connection as pending, so no OKB reply closes
							// it afterwards.
							if (firewallChildId != null &&
							    Common.equalStrings(nextChildId, firewallChildId)) {

								socket.send(new StringBuffer().append("KEP\n3\n").
								            append(clientId).append("\n").
								            append(new Long(myTimeStamp).toString()).append("\n").
								            append(childChanges).append("\n").toString());
								ch[i].setPendingChild(socket.getSocketExtraction(), firewallChildId, null);
								sendOk = false;
							} else if (socketExtraction != null) {

								// Otherwise a supplied extracted connection is wrapped and used in
								// the same way; it is cleared after use, so only one slot receives
								// it.
								socket2 = new SocketHandler(this, socketExtraction);
								socket2.send(new StringBuffer().append("KEP\n3\n").
								             append(clientId).append("\n").
								             append(new Long(myTimeStamp).toString()).append("\n").
								             append(childChanges).append("\n").toString());
								ch[i].setPendingChild(socket2.getSocketExtraction(), firewallChildId, null);
								sendOk = false;
								socketExtraction = null;
							}
							// Every slot that has a handler gets setChild, even when the heap has
							// no child there and the id and changes are null.
							ch[i].setChild(firewallChildId, childChanges, heap.previousChild[i], myTimeStamp);
						}
					}
				}
			} else {
				// Shorthand branch: the timestamp is compared with the last accepted child
				// timestamp, but no new one is recorded, and an equal timestamp is rejected here,
				// unlike in isValidChildTimestamp.
				lastChildTimeStampRecieved = this.lastChildTimeStampRecieved;

				if (timeStamp <= lastChildTimeStampRecieved) {

					if (sendOk && socket.isConnected()) {
						socket.send(new StringBuffer().append("OKB\n").append(0).append("\n").toString());
						socket.close();
					}
					return;
				}
				// The digits after '*' give the sender's timestamp. If it is newer than the last
				// accepted one, an UpdateConnectionHandler is started unless one is still active.
				long recievedTimeStamp = new Long(childInfoEncoded.substring(1)).longValue();
				if (lastChildTimeStampRecieved < recievedTimeStamp && (updateHandler == null ||
				        !updateHandler.isActive)) {

					updateHandler = new UpdateConnectionHandler(this);
					updateHandler.start();
				}
			}
		}
		// Reached only when no branch returned and no KEP hand-off took the socket.
		if (sendOk && socket.isConnected()) {
			socket.send(new StringBuffer().append("OKB\n").append(0).append("\n").toString());
			socket.close();
		}
	}

	/**
	* pass to parent handler the new parent information
	*/

	private void updateParent(SocketHandler socket, String parentInfo, long timeStamp) {

		updateParent(parentInfo, timeStamp, socket.getSocketExtraction());
	}

	public void updateParent(String parentInfo, long timeStamp,
	                         SocketExtraction socketExtraction) {
		// Ignored when there is no parent handler.
		if (ph != null) ph.setNewParentInfo(parentInfo, timeStamp, socketExtraction);
	}

	/**
	* apply relayed firewall update info: pass the child changes down to the
	* children and the parent information to the parent handler
	*/

	public synchronized void firewallUpdateInfo(String recievedInfo) {
		LogMessage(5, "Firewall update info received.");

		// recievedInfo holds the parent info, a child count, a timestamp and the child changes,
		// read from parsed[0] to parsed[3]. The child part is applied first with no reply socket,
		// then the parent part.
		String[] parsed = Common.extractValues(recievedInfo, 3);
		int numChildren = 0;
		String parentInfo  = parsed[0];

		numChildren = Integer.parseInt(parsed[1]);
		long timeStamp  = new Long(parsed[2]);
		updateChildren(null, parsed[3], timeStamp, null, false);
		ph.setNewParentInfo(parentInfo, timeStamp);
	}

	/**
	* override the decode message method with a Client-specific version
	*/

	protected boolean decodeMessage(Message nM, SocketHandler socket) {
		try {
			// Returns true when the message was handled, and false for null, unknown or malformed
			// messages or for any exception while handling one.
			if (nM == null) return false;
			if (nM.messageType == null) return false;

			// Server refusals follow one pattern: acknowledge with OKB, close, log, and report the
			// failure to the monitor with its own code.
			if (nM.messageType.equals("SAD")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Server could not give access.");
				monitor.unsuccessfulConnect(6, 212, this);

			} else if (nM.messageType.equals("SET")) {
				// SET parameters: encoded child info, timestamp, and the id of the child that
				// should take this connection.
				updateChildren(socket, nM.params[0],
				               new Long(nM.params[1]).longValue(), nM.params[2]);

			} else if (nM.messageType.equals("PAR")) {
				// PAR parameters: child info ("0" for none), parent info, and timestamp; the
				// parent part is always applied.
				if (!Common.equalStrings(nM.params[0], "0")) {
					updateChildren(socket, nM.params[0],
					               new Long(nM.params[2]).longValue(), null, false);
				}
				updateParent(socket, nM.params[1], new Long(nM.params[2]).longValue());

			} else if (nM.messageType.equals("RCI")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Relay information recieved.");
				// RCI parameters: child id, encoded changes and timestamp; the message is
				// acknowledged before the relay is handled.
				relayInfoToChild(nM.params[0], nM.params[1], new Long(nM.params[2]));

			} else if (nM.messageType.equals("ALR")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Server already has root.");
				monitor.unsuccessfulConnect(15, 206, this);
			} else if (nM.messageType.equals("FUL")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Server is full.");
				monitor.unsuccessfulConnect(15, 207, this);

			} else if (nM.messageType.equals("NFS")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Server cannot allow any more firewall nodes right now.");
				monitor.unsuccessfulConnect(7, 208, this);

			} else if (nM.messageType.equals("WAI")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Server is waiting for root.  Cannot connect.");
				monitor.unsuccessfulTransmit(15, 209, this);

			} else if (nM.messageType.equals("NLS")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Server is no longer available.  Cannot connect.");
				monitor.unsuccessfulTransmit(15, 210, this);

			} else if (nM.messageType.equals("INP")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Invalid password.");
				monitor.unsuccessfulTransmit(15, 211, this);

			} else if (nM.messageType.equals("VER")) {
				socket.send("OKB\n0\n");
				socket.close();
				LogMessage(1, "Invalid client version.");
				monitor.unsuccessfulTransmit(4, 212, this);

			} else if (nM.messageType.equals("DIS")) {
				socket.send("OKB\n0\n");
				socket.close();
				monitor.unsuccessfulTransmit(8, 213, this);

			} else if (nM.messageType.equals("KEP")) {
				LogMessage(1, "Parent wants to keep this channel open for packets.  Passing the connection to my parent handler");
				// A push-mode node does not apply the child part of a KEP; the socket itself
				// always goes to the parent handler.
				if (needPush == null) {
					updateChildren(socket, nM.params[2], new Long(nM.params[1]).longValue(), null, false);
				}
				updateParent(socket, nM.params[0], new Long(nM.params[1]).longValue());

			} else if (nM.messageType.equals("INS")) {
				// INS accepts the insert: a push-mode node answers with PSH carrying params[0],
				// and other nodes answer with OKB.
				if (needPush != null) {
					serveMessage(socket, new StringBuffer().append("PSH\n1\n").
					             append(nM.params[0]).append("\n").toString());
				} else {
					socket.send("OKB\n0\n");
				}
				// The server-assigned id and port replace the values set in the constructor.
				clientId = nM.params[3];
				serverPort = Integer.parseInt(nM.params[5]);


				// The packet size must equal Constants.PACKET_SIZE; a mismatch is reported with
				// code 217 and the message is treated as failed.
				if (Constants.PACKET_SIZE != Integer.parseInt(nM.params[2])) {

					monitor.unsuccessfulTransmit(11, 217, this);
					return false;
				} else {
					String previewFileName = null;
					// The preview file name is optional; if there is no seventh parameter it stays
					// null.
					try {
						previewFileName = nM.params[6];
					} catch (Exception ePf) {}
					monitor.successfulConnect(new FileTransferInfo(nM.params[1]), previewFileName);
				}

				// The parent handler is told to receive only after the monitor has the transfer
				// info; a non-push node then contacts the ancestor named in params[0].
				ph.readyToReceive();
				if (needPush == null) {
					contactAncestor(nM.params[0]);
				} else {
					socket.close();
				}

			} else if (nM.messageType.equals("AIN")) {
				socket.send("OKB\n0\n");
				socket.close();
				contactAncestor(nM.params[0]);
			} else if (nM.messageType.equals("FDI")) {
				socket.send("OKB\n0\n");
				socket.close();
				// FDI parameters: final parent info, child 0 id and value, child 1 id and value,
				// and timestamp; each child value is applied only if that slot still has the named
				// child.
				if (nM.params.length == 0) return false;
				long timeStamp = new Long(nM.params[5]);
				ph.setFinalParentInfo(nM.params[0], timeStamp);
				if (Common.equalStrings(nM.params[1], ch[0].getChildId())) {
					ch[0].setChild(null, null, nM.params[2], timeStamp);
				}
				if (Common.equalStrings(nM.params[3], ch[1].getChildId())) {
					ch[1].setChild(null, null, nM.params[4], timeStamp);
				}

			} else if (nM.messageType.equals("PAC")) {
				// PAC names the child in params[1] and passes the message along; FIC names it in
				// params[0] and is acknowledged with FCA.
				passConnectionToChildHandler(socket, nM.params[1], nM, false);

			} else if (nM.messageType.equals("FIC")) {
				passConnectionToChildHandler(socket, nM.params[0], null, true);

			} else if (nM.messageType.equals("OKB")) {
				LogMessage(4, "Communication successful.  Closing connection.");
				socket.close();
			} else if (nM.messageType.equals("RES")) {
				// RES is accepted without any action.
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Gives the socket to the first child slot waiting for childId, sending FCA first when sendOk
	 * is set; if no slot is waiting, the peer gets OKB and the socket is closed.
	 */
	private void passConnectionToChildHandler(SocketHandler socket, String childId, Message nm, boolean sendOk) {
		int index = 0;
		boolean foundChild = false;

		while (index < 2) {
			if (ch[index] != null && ch[index].isWaitingForChild(childId)) {
				if (sendOk) socket.send("FCA\n0\n");
				ch[index].setPendingChild(socket.getSocketExtraction(), childId, nm);
				foundChild = true;
				break;
			}
			index++;
		}
		if (!foundChild) {
			socket.send("OKB\n0\n");
			socket.close();
		}
	}

	/**
	* how many children do I have that are firewalled?
	*/

	public int getNumFirewallChildren() {
		int numChildren = 0;

		// Counts slots whose child id Common.isFirewall accepts; on an exception, the count
		// reached so far is returned.
		try {
			for (int i = 0; i < 2; i++) {
				if (ch[i] != null && Common.isFirewall(ch[i].getChildId())) numChildren++;
			}
			return numChildren;
		} catch (Exception e) {
			return numChildren;
		}
	}

	/**
	* if I am the ancestor, update my children directly, otherwise open up a
	* connection to the ancestor client
	*/

	public String contactAncestor(String relayInfo) {
		// relayInfo holds the ancestor id, buddy id, timestamp and modified child changes. If this
		// node is the ancestor, the changes are applied locally with no reply socket; otherwise an
		// AncestorHandler thread delivers them. The ancestor id is returned either way.
		String[] parsed = Common.extractValues(relayInfo, 3);
		String ancestorId = parsed[0];
		String buddyId  = parsed[1];
		long timeStamp  = new Long(parsed[2]);
		String modifiedChildChanges = parsed[3];

		if (Common.equalStrings(clientId, ancestorId)) {
			updateChildren(null, modifiedChildChanges, timeStamp, null);
		} else {
			new AncestorHandler(this, relayInfo).start();
		}
		return ancestorId;
	}

	/**
	* update parent connections from the Server
	*/

	public void getParentConnectionsFromServer() {
		// Only non-push nodes ask the reposition handler; push-mode nodes report failure code 216
		// instead.
		if (needPush == null) {
			rh.getParentConnectionsFromServer();
		} else {
			monitor.unsuccessfulTransmit(5, 216, this);
		}
	}

	/**
	* ask the reposition handler to reposition the children when their
	* information has not changed
	*/

	public void requestChildReposition() {
		try {
			// Repositioning is requested only when neither child's info has changed; exceptions,
			// such as from the null second slot on a root, are ignored.
			if (!ch[0].childInfoChanged() && !ch[1].childInfoChanged()) {
				rh.repositionChildren(ch[0].getChildId(), ch[1].getChildId());
			}
		} catch (Exception e) {}
	}

	/**
	* ask the server to delete me; if that fails, clear the final parent info
	*/

	public void performSelfDeletion(SocketHandler socket, long numPackets) {
		boolean success = false;

		// FPD sends clientId and the packet count. If the server cannot be reached or the request
		// fails, the parent handler's final parent info is set to null with timestamp 0.
		LogMessage(4, "Trying to connect to server to delete myself.");
		socket.connect(serverIp, serverOpenPort, serverPort);
		if (socket.isConnected()) {
			success = serveMessage(socket, new StringBuffer().append("FPD\n2\n").
			                       append(clientId).append("\n").
			                       append(numPackets).append("\n").toString());
		}
		if (!success && ph != null) ph.setFinalParentInfo(null, 0);
	}

	/**
	* has this client seen a timestamp for a parent
	*/

	public synchronized boolean isValidParentTimestamp(long timeStamp) {
		// Accepts a timestamp equal to or newer than the last accepted one and records it; for
		// example, after 100 another 100 passes but 99 fails. The method is synchronized so the
		// check and the update happen as one step.
		boolean valid = timeStamp >= lastParentTimeStampRecieved;

		if (valid) lastParentTimeStampRecieved = timeStamp;
		return valid;
	}

	/**
	* has this client seen a timestamp for a child
	*/

	public synchronized boolean isValidChildTimestamp(long timeStamp) {
		// Same rule for child updates; updateChildren relies on it to drop stale full heaps.
		boolean valid = timeStamp >= lastChildTimeStampRecieved;

		if (valid) lastChildTimeStampRecieved = timeStamp;
		return valid;
	}

	/**
	* if we are root, check to see if we are still connected to our child.  A
	* too long disconnection starts a connection update
	*/

	private void checkForChild() {
		// Root only: a child counts as present if slot 0 has an id or is waiting for a firewalled
		// child. The first miss records the time. Once the miss lasts longer than
		// Constants.ROOT_CHILD_TIMEOUT, the flag resets and an UpdateConnectionHandler is started,
		// with logging turned off around the start. Because Transfer calls this about every 15
		// seconds, detection can lag the timeout by up to one pass.
		if (ch[0] != null) {
			if (ch[0].getChildId() != null || ch[0].isWaitingForFirewallConnection()) {
				isMissingChild = false;
			} else {
				if (!isMissingChild) {
					isMissingChild = true;
					missingChildSince = new Date().getTime();
				} else {
					if ((new Date().getTime() - missingChildSince) > Constants.ROOT_CHILD_TIMEOUT) {
						isMissingChild = false;
						disableLogging();
						new UpdateConnectionHandler(this).start();
						enableLogging();
					}
				}
			}
		}
	}

	public boolean amRoot() {
		return monitor.amRoot();
	}

	/**
	* get the actual children bitmaps for all children
	*/

	public PacketMap[] getChildRequestMaps() {
		// Returns the shared array itself, so callers see later updates; the lock covers only the
		// read of the reference.
		synchronized (childMap) {
			return childMap;
		}
	}

	public boolean allChildMapsReceived() {return true;}

	/**
	* this method is called when a child wants to relay its bitfield to
	* its parent, you.  the bitfield is stored for that child
	*/

	public void updateChildRequestMap(int index, PacketMap newMap) {
		// index is the child slot, 0 or 1; any other value throws.
		synchronized (childMap) {
			childMap[index] = newMap;
		}
	}

	/**
	 * Stops the parent and reposition handlers, then sets done. notify requires this object's
	 * monitor, which the synchronized method holds.
	 */
	public synchronized void setDone() {
		if (ph != null) ph.setDone();
		if (rh != null) rh.setDone();
		done = true;
		this.notify();
	}

	public boolean getDone() {
		// Completion is read from the parent handler's done flag; once ph is gone, as after
		// cleanup, true is returned.
		if (ph != null) {
			return ph.done;
		} else {
			return true;
		}
	}

	public Handler getClientHandler() {
		return this;
	}

	private synchronized void insertSuccessful() {
		// After insertion, inbound connections go to InfoHandler threads instead of the insert
		// socket.
		insertSocket = null;
	}

	public void forwardConnection(SocketExtraction socketExtraction) {
		// Read once: insertSuccessful may clear the field between a check and its use.
		SocketHandler pendingSocket = insertSocket;
		if (pendingSocket != null) {
			pendingSocket.forwardConnection(socketExtraction);
		} else {
			new InfoHandler(this, socketExtraction).start();
		}
	}

	public double getReceivingSpeed() {
		// Returns 0 when there is no parent handler or it throws.
		try {
			return ph.getActualSpeed();
		} catch (Exception e) {
			return 0;
		}
	}

	public double getActualServingSpeed() {
		// Sum over the attached children; a child that throws adds nothing.
		double totalSpeed = 0;

		if (ch != null) {
			for (int i = 0; i < 2; i++) {
				if (ch[i] != null) {
					try {
						totalSpeed += ch[i].getActualServingSpeed();
					} catch (Exception e) {}
				}
			}
			return totalSpeed;
		} else {
			return totalSpeed;
		}
	}

	public double getActualSpeed() {
		return getActualServingSpeed();
	}

	public int getBandwidthType() {
		return 0;
	}

	public void cleanup() {

		LogMessage(4, "Cleaning up");
		// Runs after Transfer, so ph and rh exist here. A failure in ch[0].cleanup skips ch[1]; on
		// a root ch[1] is null, so that call throws and the exception is ignored.
		ph.cleanup();
		rh.cleanup();
		try {
			ch[0].cleanup();
			ch[1].cleanup();
		} catch (Exception e) {}
		ch[0] = null;
		ch[1] = null;

		PortManager.removeHandler(portBase);
		SpeedManager.removeBandwidthUser(this);

		// Every reference is dropped here; after this, methods that use ch, monitor or the relay
		// buffer throw or fall back to their defaults.
		insertSocket = null;
		ph = null;
		rh = null;
		ch = null;
		serverIp = null;
		password = null;
		clientId = null;
		needPush = null;
		childMap = null;
		relayChildInfo = null;
		monitor = null;
		accessItem = null;
	}
}
