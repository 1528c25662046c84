package furi;

import Client.ClientManager;

import DataStructures.Supporting.SpeedManager;

import ServerGUI.FileSetInfo;

import Socket.SocketExtraction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import xmlparser.QueryResultItem;
import xmlparser.SearchParamSet;

/**
 * The peer network. Peers are copies of this program: a connection starts with the greeting line
 * on the peer's listening port, then carries one message per line both ways (see PeerConnection):
 * <pre>
 * QUERY  queryId networkType queryXml    answered with RESULT lines for the matching shared sets, then END
 * FIND   queryId fileSetId               answered the same way for the set with that id
 * RESULT queryId resultXml               a shared set with the answering host's address and id
 * END    queryId
 * PUSH   serventId address openPort port the target connects out to the asking host
 * FWTEST port                            the peer connects back to this port
 * </pre>
 * Only direct peers are asked and answered.
 */
public class NetworkManager
{
	public static final String	GREETING			= ConnectionRequest.sGnutellaConnect;
	public static final String	PROTOCOL_VERSION	= "0.6";
	public static final String	GREETING_LINE		= GREETING + "/" + PROTOCOL_VERSION;
	public static final String	GREETING_ANSWER		= "GNUTELLA/0.6 200 OK";

	public static final String	QUERY				= "QUERY";
	public static final String	FIND				= "FIND";
	public static final String	RESULT				= "RESULT";
	public static final String	END					= "END";
	public static final String	PUSH				= "PUSH";
	public static final String	FIREWALL_TEST		= "FWTEST";

	/**
	 * How long the peer has to connect back before we count as behind a firewall.
	 */
	public static final int		FIREWALL_TEST_TIME	= 45000;
	/**
	 * How long a host list request waits for the peers' answers.
	 */
	public static final int		HOST_LIST_TIME		= 5000;

	/**
	 * Receives the results of a search as they arrive, on the connection's thread.
	 */
	public interface SearchListener
	{
		public void resultReceived(QueryResultItem item);
	}

	private Vector		peers				= new Vector();
	private Hashtable	searches			= new Hashtable();	// query id -> Search
	private Hashtable	pushRoutes			= new Hashtable();	// servent GUID -> PeerConnection that gave it

	private boolean		firewallTestStarted	= false;
	private boolean		reachable			= false;
	private boolean		firewall			= false;

	public NetworkManager()
	{
	}

	public String getGreeting()
	{
		return GREETING;
	}

	//----------------------------------------------------------------- connections

	/**
	 * A peer connection the listener accepted; the first line has been read. Any connection that
	 * reaches our listening port shows we are not behind a firewall.
	 */
	public void acceptConnection(SocketExtraction se, String firstLine)
	{
		reachedFromOutside();
		try
		{
			if (firstLine.trim().endsWith(" " + FIREWALL_TEST))
			{
				se.socket.close();
				return;
			}
			PeerConnection peer = new PeerConnection(this, se);
			peer.sendLine(GREETING_ANSWER);
			addPeer(peer);
			peer.start();
		}
		catch (IOException e)
		{
			try
			{
				se.socket.close();
			}
			catch (IOException ioe)
			{}
		}
	}

	/**
	 * Connects to the listening port of another copy; false when it cannot be reached or does not
	 * answer the greeting. The first connection also starts the firewall test.
	 */
	public boolean connectToHost(String host, int port)
	{
		int timeout = ServiceManager.sCfg.mNetConnectionTimeout;
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			PeerConnection peer = new PeerConnection(this, socket);
			peer.sendLine(GREETING_LINE);
			String answer = peer.readLine();
			if (answer == null || !answer.startsWith(GREETING_ANSWER))
			{
				socket.close();
				return false;
			}
			socket.setSoTimeout(0);
			addPeer(peer);
			peer.start();
			startFirewallTest(peer);
			return true;
		}
		catch (IOException e)
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{}
			return false;
		}
	}

	public boolean isConnected()
	{
		return peers.size() > 0;
	}

	private void addPeer(PeerConnection peer)
	{
		peers.add(peer);
		updateStatusBar();
	}

	void peerClosed(PeerConnection peer)
	{
		peers.remove(peer);
		updateStatusBar();
	}

	//----------------------------------------------------------------- firewall test

	/**
	 * Asks the peer to connect back to our listening port, and waits for it in a thread of its own.
	 */
	private void startFirewallTest(PeerConnection peer)
	{
		synchronized (this)
		{
			if (firewallTestStarted || reachable)
				return;
			firewallTestStarted = true;
		}
		peer.send(new String[] {FIREWALL_TEST, Integer.toString(ServiceManager.sCfg.mListeningPort)});
		new Thread()
		{
			public void run()
			{
				FurthurThread.logPid("furi.NetworkManager firewall test " + this.hashCode());
				waitForFirewallTest();
			}
		}.start();
	}

	private void waitForFirewallTest()
	{
		synchronized (this)
		{
			long end = System.currentTimeMillis() + FIREWALL_TEST_TIME;
			long left = FIREWALL_TEST_TIME;
			while (!reachable && left > 0)
			{
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{}
				left = end - System.currentTimeMillis();
			}
			firewall = !reachable;
		}
		firewallTestPerformed();
	}

	private void reachedFromOutside()
	{
		synchronized (this)
		{
			if (reachable)
				return;
			reachable = true;
			firewall = false;
			notifyAll();
		}
		firewallTestPerformed();
	}

	private void firewallTestPerformed()
	{
		ServiceManager.getManager().getMainFrame().firewallTestPerformed = true;
	}

	public synchronized boolean isFirewall()
	{
		return firewall;
	}

	/**
	 * The peer asked us to connect back to its listening port.
	 */
	private void connectBack(final String address, final int port)
	{
		new Thread()
		{
			public void run()
			{
				FurthurThread.logPid("furi.NetworkManager connect back " + this.hashCode());
				Socket socket = new Socket();
				try
				{
					socket.connect(new InetSocketAddress(address, port), FIREWALL_TEST_TIME);
					socket.getOutputStream().write((GREETING_LINE + " " + FIREWALL_TEST + "\n").getBytes("UTF-8"));
					socket.getOutputStream().flush();
				}
				catch (IOException e)
				{}
				try
				{
					socket.close();
				}
				catch (IOException e)
				{}
			}
		}.start();
	}

	//----------------------------------------------------------------- searches

	/**
	 * Sends a query (NetworkSpec.encodeQueryValues) to every peer. Returns the query id, or null
	 * when no peer is connected. Results go to the listener until stopSearch.
	 */
	public String search(String networkType, String queryXml, SearchListener listener)
	{
		Search search = startSearch(new String[] {QUERY, null, networkType, queryXml}, listener);
		if (search == null)
			return null;
		return search.id;
	}

	public void stopSearch(String queryId)
	{
		searches.remove(queryId);
	}

	/**
	 * Asks the peers for the hosts of the item's file set and returns those that answer within
	 * HOST_LIST_TIME, or null when none do.
	 */
	public Vector updateFileSetHostList(QueryResultItem item, ClientManager cm)
	{
		Search search = startSearch(new String[] {FIND, null, item.id}, null);
		if (search == null)
			return null;
		search.waitForPeers(HOST_LIST_TIME);
		stopSearch(search.id);
		Vector hosts = search.getResults();
		if (hosts.size() == 0)
			return null;
		return hosts;
	}

	private Search startSearch(String[] message, SearchListener listener)
	{
		Object[] current = peers.toArray();
		if (current.length == 0)
			return null;
		Search search = new Search(new GUID().toHexString(), listener, current.length);
		message[1] = search.id;
		searches.put(search.id, search);
		for (int i = 0; i < current.length; i++)
		{
			if (!((PeerConnection) current[i]).send(message))
				search.peerDone();
		}
		return search;
	}

	//----------------------------------------------------------------- push

	/**
	 * Asks the host with this servent GUID, through the peer whose result named it, to connect
	 * out to our listening port for the given PCP port.
	 */
	public void routePushRequest(String serventId, int port)
	{
		PeerConnection peer = (PeerConnection) pushRoutes.get(serventId);
		if (peer == null)
			return;
		peer.send(new String[] {PUSH, serventId, ServiceManager.getManager().getMainFrame().getEffectiveIP(),
			Integer.toString(ServiceManager.sCfg.mListeningPort), Integer.toString(port)});
	}

	//----------------------------------------------------------------- messages

	void handleMessage(PeerConnection peer, String[] fields) throws Exception
	{
		String type = fields[0];
		if (type.equals(QUERY))
		{
			// The query XML names the network type too; SearchParamSet checks it.
			answer(peer, fields[1], new SearchParamSet(fields[3]), null);
		}
		else if (type.equals(FIND))
		{
			answer(peer, fields[1], null, fields[2]);
		}
		else if (type.equals(RESULT))
		{
			QueryResultItem item = new QueryResultItem(fields[2]);
			pushRoutes.put(item.remoteId, peer);
			Search search = (Search) searches.get(fields[1]);
			if (search != null)
				search.add(item);
		}
		else if (type.equals(END))
		{
			Search search = (Search) searches.get(fields[1]);
			if (search != null)
				search.peerDone();
		}
		else if (type.equals(PUSH))
		{
			if (fields[1].equals(ServiceManager.sCfg.mProgramClientID.toHexString()))
				ServiceManager.getRequestManager().requestPush(fields[2], Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
		}
		else if (type.equals(FIREWALL_TEST))
		{
			connectBack(peer.getRemoteAddress(), Integer.parseInt(fields[1]));
		}
	}

	/**
	 * Sends a RESULT for each of our shared sets that matches the query (or has the file set id),
	 * then END. A set whose attributes cannot be read is left out.
	 */
	private void answer(PeerConnection peer, String queryId, SearchParamSet query, String fileSetId)
	{
		FileSetInfo[] sets = ServiceManager.getManager().getMainFrame().getSharedFileSets();
		for (int i = 0; i < sets.length; i++)
		{
			try
			{
				boolean match;
				if (fileSetId != null)
					match = fileSetId.equals(sets[i].fileId);
				else
					match = query.matches(sets[i]);
				if (match)
					peer.send(new String[] {RESULT, queryId, resultXml(sets[i])});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		peer.send(new String[] {END, queryId});
	}


	/**
	 * The set as a search result: its own fields, and this host's address (listening port as both
	 * open and PCP port), speed index, version, firewall flag, servent GUID and nickname.
	 */
	private String resultXml(FileSetInfo set)
	{
		MainFrame mainFrame = ServiceManager.getManager().getMainFrame();
		QueryResultItem item = new QueryResultItem();
		item.id = set.fileId;
		item.name = set.fileSetName;
		item.size = Long.toString(set.totalBytes);
		item.networkType = set.networkType;
		item.signature = set.signature;
		item.user = set.userID;
		item.attributes = set.getAttributes();
		item.pcpIp = mainFrame.getEffectiveIP();
		item.openPort = Integer.toString(ServiceManager.sCfg.mListeningPort);
		item.pcpPort = item.openPort;
		item.speed = Double.toString(SpeedManager.getCurrentIndex());
		item.remoteVer = Res.getStr("Program.Version");
		item.firewall = isFirewall();
		item.remoteId = ServiceManager.sCfg.mProgramClientID.toHexString();
		item.remoteUserNick = mainFrame.getNickname();
		return item.getXml();
	}

	private void updateStatusBar()
	{
		ServiceManager.getManager().getMainFrame().updateStatusBar();
	}

	/**
	 * One search or host list request: its results, and the number of peers yet to answer.
	 */
	private static class Search
	{
		String			id;
		SearchListener	listener;
		private Vector	results	= new Vector();
		private int		pending;

		Search(String id, SearchListener listener, int pending)
		{
			this.id = id;
			this.listener = listener;
			this.pending = pending;
		}

		void add(QueryResultItem item)
		{
			synchronized (this)
			{
				results.add(item);
			}
			if (listener != null)
				listener.resultReceived(item);
		}

		synchronized Vector getResults()
		{
			return (Vector) results.clone();
		}

		synchronized void peerDone()
		{
			pending--;
			notifyAll();
		}

		synchronized void waitForPeers(long ms)
		{
			long end = System.currentTimeMillis() + ms;
			long left = ms;
			while (pending > 0 && left > 0)
			{
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{}
				left = end - System.currentTimeMillis();
			}
		}
	}
}
