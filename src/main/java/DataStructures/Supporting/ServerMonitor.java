/*
 * Holds the state of one served file set: its ServerHandler, the FileSetInfo whose status it
 * updates, and a RootMonitor that serverReady creates on demand. Shutdown goes through
 * finishUpServer, which marks the monitor done and deletes the reference file. It then goes
 * through cleanup, which releases the root and server and clears the references. Every instance
 * shares a static 20-slot port table and a static packet total.
 */
package DataStructures.Supporting;

import DataStructures.FileTransferInfo;

import Server.ServerHandler;

import ServerGUI.FileSetInfo;

import java.io.File;

/**
 * <p>
 * Supporting class that tracks a served file set, its ServerHandler and its
 * RootMonitor. When the root is created, this monitor is passed to it as a
 * FurthurServerMonitor.
 */
public class ServerMonitor {
	protected ServerHandler server = null;
	public int serverPort = 0;
	protected int rootPort = 0;
	protected int localOpenPort = 0;
	protected FileSetInfo fileInfo = null;
	protected RootMonitor root = null;
	protected boolean done = false;
	protected boolean isCounted = false;
	public String serverId = null;
	public String refFileName = null;
	protected String externalIP = null;
	protected String userID = null;
	public FileTransferInfo fti = null;
	protected int type = -1;
	protected String typeString = null;
	/**
	 * Shared by all instances; a 0 entry marks a free slot.
	 */
	protected static int[] portsUsed = null;
	protected static boolean portsNeedIntitialized = true;
	/**
	 * Summed over all instances by updateTotal.
	 */
	public static long totalPacketsTransmitted = 0;
	protected long previousTotalDownloads = 0;
	protected boolean stopping = false;
	private double mySpeed = 0.0;
	private Object gui = null;
	

	
	public ServerMonitor()
	{
		initializePorts();
	}
	
	/**
	 * Only the first construction allocates the table, so later instances keep seeing ports
	 * recorded by earlier ones.
	 */
	private void initializePorts()
	{
		if(portsNeedIntitialized)
		{
			portsNeedIntitialized = false;
			portsUsed = new int[20];
			for(int i=0; i<20; i++)
			{
				portsUsed[i] = 0;
			}
		}
	}
	
	//calls RootMonitor to init root
	public void serverReady()
	{
		if(root == null)
		{
			root = new RootMonitor();
			// The cast requires this object to be a FurthurServerMonitor at run time, otherwise a
			// ClassCastException is thrown; localOpenPort is passed in two argument positions.
			root.initRoot("127.0.0.1", this.localOpenPort, this.serverPort, this.localOpenPort, (FurthurServerMonitor)this, this.fti, this.rootPort, this.externalIP, null, false);
		}
	}
	
	public void updateTotal(String packets)
	{
		try
		{
			// A string that does not parse as a long is ignored and leaves the total unchanged.
			long count = new Long(packets);
			totalPacketsTransmitted += count;
		}catch(Exception e){}
	}
	
	private void updateStatus(String status)
	{
		fileInfo.changeStatus(status);
	}
	
	private void updateActiveFlag(boolean flag)
	{
		fileInfo.active = flag;
	}
	
	private void updateMonitor(FurthurServerMonitor mon)
	{
		fileInfo.pcpMonitor = mon;
	}
	
	/**
	 * Requires fileInfo and server to be set, so it cannot be used after cleanup.
	 */
	public void finishUpServer(boolean kill)
	{
		updateStatus("Finishing");
		done = true;
		server.finishUp(kill);
		deleteRefFile();
	}
	
	public void restartServer()
	{
		updateStatus("Serving");
		server.restart();
	}
	
	/**
	* Returns the next available port starting at the given port, as reported by PortManager.
	* The remaining parameters are not used.
	*/
	private static synchronized int getAvailableBasePort(int start, int ports, int additional)
	{
		return PortManager.getNextAvailablePort(start);
	}
	
	private static synchronized void addPortToList(int port)
	{
		// Stores the port in the first free slot; when all 20 slots are taken the port is not
		// recorded.
		for(int i=0; i<20; i++)
		{
			if(portsUsed[i] == 0)
			{
				portsUsed[i] = port;
				return;
			}
		}
	}
	
	private static synchronized void removePortFromList(int port)
	{
		// Clears only the first matching slot, so a port added twice stays listed once.
		for(int i=0; i<20; i++)
		{
			if(portsUsed[i] == port)
			{
				portsUsed[i] = 0;
				return;
			}
		}
	}
	
	/**
	 * Asking for port 0 returns true whenever any slot is free.
	 */
	private static synchronized boolean portFoundInList(int port)
	{
		for(int i=0; i<20; i++)
		{
			if(portsUsed[i] == port)
			{
				return true;
			}
		}
		return false;
	}
	
	private void deleteRefFile()
	{
		try
		{
			// A null refFileName makes the File constructor throw, which the catch absorbs.
			File temp = new File(refFileName);
			temp.delete();
		}catch(Exception e){}
	}
	
	public void rootHasNoChildren()
	{
		
	}
	
	public double getServingSpeed() 
	{
		// Returns 0 before serverReady has created the root and after cleanup.
		if(this.root == null)
			return 0;
		return root.getActualServingSpeed();
	}
	
	public boolean reachedMaxFirewallConnections()
	{
		return this.server.h.reachedMaxFirewallConnections();
	}
	
	public boolean addRoot(String clientId, String transferInfo)
	{
		return this.server.addRoot(clientId, transferInfo);
	}
	
	public void cleanup() {
		// Each cleanup call is wrapped on its own so that a failure or null reference in the root
		// does not skip the server.
		try {
			root.cleanup();
		} catch(Exception e) {
			
		}
		try {
			server.cleanup();
		} catch(Exception e) {
			
		}
		
		root = null;
		server = null;
		gui = null;
		fileInfo = null;
		serverId = null;
		refFileName = null;
		externalIP = null;
		userID = null;
		fti = null;
		typeString = null;
	}
	
	public String encodeMD5() {
		return fileInfo.encodeMD5();
	}
}
