/*
 * Tracks one download connection for a ClientManager. connect picks a local base port and starts a
 * ClientHandler thread. The handler's callbacks move status from CONNECTING to CONNECTED to
 * FINISHED, and each change is reported through manager.statusChange. When amRoot is true, most
 * callbacks are forwarded to the RootMonitor subclass instead of the manager. stopThreads stops
 * and joins the handler, then cleanup drops the references, so manager must not be used
 * afterwards.
 */
package DataStructures.Supporting;

import Client.ClientHandler;
import Client.ClientManager;

import DataStructures.FileManager;
import DataStructures.FileTransferInfo;

import furi.ServiceManager;

//----------------------------------------------------------------------
public class ClientMonitor {

	/**
	 * Status values; a new monitor starts in CONNECTING.
	 */
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int FINISHED = 3;

	private ClientManager manager = null;
	private ClientHandler ch = null;

	private int clientPort = 0;
	String accessItem = null;
	String objectId = null;

	//----------PCP-------------------------
	protected boolean amRoot = false;

	//----------Stats-----------------------
	private int status = CONNECTING;

	//----------Pcp Stuff-------------------
	private boolean pcpEnabled = false;

	private String nick = null;

	protected boolean streaming = false;

	//----------------------------------------------------------------------
	public void connect(
        ClientManager m,
        String sip,
        String sop,
        String lp,
        int sp,
        String fht,
        String fname,
        String fs,
        String ai,
        String obj,
        String sessionKey,
        boolean pcp,
        String nn,
        int pl, // Priority Level
        boolean streaming
    ){

		try {
			manager = m;
			accessItem = ai;
			objectId = obj;
			pcpEnabled = pcp;
            this.streaming = streaming;
			if (nn == null || nn.length() == 0)
				{ nick = "Unknown"; }
			else
				{ nick = nn; }

			// The firewall state of the main frame is passed to the handler so it can connect
			// accordingly.
			boolean firewall = ServiceManager.getManager().getMainFrame().
				isFirewall();

			clientPort = getAvailableBasePort();
    
			// A non-positive port from PortManager means none is free: the request fails with
			// status 15, id 100, and no handler is started.
			if (clientPort <= 0)
			{
				// No ports available for the request.
				unsuccessfulConnect(15, 100, null);
			}
			else 
            {
				// The ports arrive as strings. A non-numeric value throws NumberFormatException,
				// which the catch below reports as id 101.
				int listenPort = Integer.parseInt(lp);
				int serverOpenPort = Integer.parseInt(sop);
				ch = new ClientHandler(sip, serverOpenPort, listenPort, fht,
									   SpeedManager.getCurrentIndex(),
									   this, clientPort, sp,
									   firewall, accessItem, objectId, sessionKey,
									   pcp, pl);

				ch.start();
			}
		}
		catch (Exception e)
		{
			unsuccessfulConnect(15, 101, null);
		}
	
    }

	//----------------------------------------------------------------------
	public void successfulConnect(FileTransferInfo file, String key)
    {
		// A normal monitor has the manager check the transfer info against the key, and a failed
		// check is reported as id 110. A root monitor handles it itself.
		if (!amRoot) {
			if (!manager.validateFileTransferInfo(file, key)) {
				unsuccessfulConnect(15, 110, null);
			}
		} else {
			((RootMonitor)this).successfulConnect();
		}
	}

	public void successfulTransmit() {
		updateStatus(FINISHED);
	}

	public void unsuccessfulConnect(int status, int id, Object sourceObj) {
		if (!amRoot()) {
            unsuccessfulTransmit(status, id, null);
        } else {
            ((RootMonitor)this).unsuccessfulConnect(status, id, null);
        }
	}

	public void unsuccessfulTransmit(int status, int id, Object sourceObj) {
		if (!amRoot()) {
			manager.updateErrorInfo(status, id);
	        updateStatus(FINISHED);
		} else {
			((RootMonitor)this).unsuccessfulTransmit(status, id, null);
		}
	}

	public void awaitingPush() {
	}

	public void stopThreads() {
		if (ch != null) {
			ch.setDone();
			try {ch.join();}catch(Exception e){}
		}
		cleanup();
	}

	//----------------------------------------------------------------------

	private void updateStatus(final int i){
		// Status is written under the monitor so the synchronized getStatus sees it;
		// manager.statusChange is then called outside the lock.
		synchronized (this) {
			status = i;
		}
		manager.statusChange();
	}

	/**
	 * Being static and synchronized serializes port allocation across all monitors.
	 */
	private static synchronized int getAvailableBasePort(){
		return PortManager.getNextAvailablePort();
	}

	public void packetReceived(long i) {
		// A PCP monitor records the packet after i as the next one pending; receiving packet 7
		// sets pending to 8.
		if (isPcpMonitor()) {
			manager.setPendingPcpPacket(i+1);
		}

		// Only the first packet moves CONNECTING to CONNECTED; later packets, or one arriving
		// after FINISHED, leave status unchanged.
		if (getStatus() == CONNECTING) {
			updateStatus(CONNECTED);
		}
	}

	// get the actual serving speed of the server that the ClientManager connects to.
	public double getServingSpeed() {
		// Returns 0.0 before a handler exists or after cleanup has cleared it.
		if (ch == null)
			{ return 0.0; }
		else
			{ return ch.getActualServingSpeed(); }
	}

	public double getDownloadSpeed() {
		return ch.getReceivingSpeed();
	}

	public double getUploadSpeed() {
		return ch.getActualServingSpeed();
	}

	public FileManager getFileManager() {
		if (!amRoot()) {
			return manager.getFileManager();
		} else {
			return ((RootMonitor)this).getFileManager();
		}
	}

	public boolean amRoot() {
		return amRoot;
	}

	public String encodeInfo() {
		if (!amRoot()) {
			return manager.getInfo().encodeInfo();
		} else {
			return ((RootMonitor)this).getFileManager().getInfo().encodeInfo();
		}
	}

	public void notifyAssembler() {
		manager.notifyAssembler();
	}

	/**
	 * If ch is null, the NullPointerException is swallowed, and manager, accessItem and objectId
	 * keep their values.
	 */
	public void cleanup() {
		try {
			ch.cleanup();
			ch = null;
			manager = null;
			accessItem = null;
			objectId = null;
		} catch (Exception e) {
		}
	}

	//----------------------------------------------------------------------
	// Getters

	public synchronized int getStatus()						{ return status; }
	public synchronized boolean isPcpMonitor()				{ return pcpEnabled; }

	//----------Start Pcp Stuff-----------------------------
	public void checkForRemoval() {
		// Only non-PCP monitors can be removed. The check and removal hold the manager's lock, and
		// a true result from removeExtraMonitor marks this monitor FINISHED.
		if (!isPcpMonitor()) {
			synchronized (manager) {
				if (manager.removeExtraMonitor()) {
					updateStatus(FINISHED);
				}
			}
		}
	}

	public long getPendingPcpPacket() {
		return manager.getPendingPcpPacket();
	}

	public void setPendingPcpPacket(long i) {
		manager.setPendingPcpPacket(i);
	}

	public boolean matches(String serverHost, String serverPort) {
		// Compares the handler's server address and port. serverPort is parsed first, so a
		// non-numeric value throws.
		return ch.serverIp.equals(serverHost) && ch.serverOpenPort == Integer.parseInt(serverPort);
	}
	//----------End Pcp Stuff-------------------------------

	public String getNick() {
		return nick;
	}
	
	public boolean isStreaming() {
		return streaming;
	}

}
