/*
 * Runs two NetworkManager instances over loopback through a ServerSocket owned by the test, whose
 * accept thread reads each connection's first line and hands the connection to `asking` when the
 * line ends in the firewall-test marker and to `answering` otherwise. `start()` puts in a fresh
 * Cfg carrying the local IP and the listener's port, creates a MainFrame that shares one file set,
 * and connects `asking` to the listener before any test runs. `stop()` closes the listener and
 * puts the old Cfg back. The search and firewall tests share that one connection and the
 * `firstLines` record. Other tests play a peer by hand on a plain socket, round-trip
 * PeerConnection's field encoding, and answer a push made by PcpNewServiceRequestManager.
 */
package furi;

import static org.junit.Assert.*;

import ServerGUI.FileSetInfo;

import Socket.SocketExtraction;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xmlparser.QueryResultItem;

/**
 * Two network managers over loopback: one shares a set and answers, the other connects, searches,
 * asks for host lists and routes a push. A small accept loop stands in for the listener.
 */
public class NetworkManagerTest
{
	/**
	 * Id of the shared set; results and host lists in the search test are expected under exactly
	 * this value.
	 */
	private static final String SET_ID = "0123456789abcdef0123456789abcdef";

	/**
	 * Kept so `stop()` can restore it, since `ServiceManager.sCfg` is static and other test
	 * classes read it.
	 */
	private static Cfg oldCfg;
	private static ServerSocket listener;
	/**
	 * Takes every accepted connection whose first line does not end in the firewall-test marker.
	 */
	private static NetworkManager answering = new NetworkManager();
	/**
	 * Opens the outgoing connection in `start()`, and also takes the connect-back of its own
	 * firewall test.
	 */
	private static NetworkManager asking = new NetworkManager();
	/**
	 * First line of each accepted connection, in arrival order. It is a Vector, which is
	 * synchronized, because the accept thread writes to it while test threads read it.
	 */
	private static Vector firstLines = new Vector();

	@BeforeClass
	public static void start() throws Exception
	{
		oldCfg = ServiceManager.sCfg;
		ServiceManager.sCfg = new Cfg(new File("network-test.cfg"), true, true);
		ServiceManager.sCfg.mMyIP = "127.0.0.1";
		// Port 0 lets the system pick a free port. It is then written into the Cfg, and it
		// reappears in the FWTEST and PUSH lines the push test expects.
		listener = new ServerSocket(0);
		ServiceManager.sCfg.mListeningPort = listener.getLocalPort();

		final FileSetInfo shared = new FileSetInfo();
		shared.fileId = SET_ID;
		shared.fileSetName = "someband1999-07-04.flac16";
		shared.networkType = "LIVE MUSIC";
		shared.totalBytes = 1000;
		// The Setlist value holds a tab and a line break, so the search test can check that both
		// survive the line-based peer messages.
		shared.furthurAttributes = "<k><l><m>Band Name</m><n>some band</n></l><l><m>Date</m><n>07041999</n></l>"
			+ "<l><m>Setlist</m><n>one\ttwo\nthree</n></l><l><m>Format</m><n>FLAC16</n></l></k>";
		new MainFrame()
		{
			public FileSetInfo[] getSharedFileSets()
			{
				return new FileSetInfo[] {shared};
			}
		};

		// The listener's part: the connect-back of the firewall test belongs to the asking side.
		new Thread()
		{
			public void run()
			{
				try
				{
					// Runs until `accept` throws, which happens once `stop()` closes the listener;
					// the empty catch then ends the thread.
					while (true)
					{
						Socket socket = listener.accept();
						SocketExtraction se = new SocketExtraction();
						se.socket = socket;
						se.in = new DataInputStream(socket.getInputStream());
						se.out = new DataOutputStream(socket.getOutputStream());
						// Reads only up to the newline byte, leaving the rest of the stream for
						// the manager that takes the connection.
						String line = readLine(se.in);
						firstLines.add(line);
						// For example, "GNUTELLA CONNECT/0.6 FWTEST" goes to `asking`, the side
						// that asked for the test; the first connect goes to `answering`.
						if (line.endsWith(NetworkManager.FIREWALL_TEST))
							asking.acceptConnection(se, line);
						else
							answering.acceptConnection(se, line);
					}
				}
				catch (Exception e)
				{}
			}
		}.start();
		assertTrue(asking.connectToHost("127.0.0.1", listener.getLocalPort()));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		listener.close();
		ServiceManager.sCfg = oldCfg;
	}

	/**
	 * Collects bytes up to '\n', drops the '\n' and decodes the rest as UTF-8.
	 */
	private static String readLine(DataInputStream in) throws Exception
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
			line.write(b);
		return line.toString("UTF-8");
	}

	/**
	 * Band Name query for LIVE MUSIC. The search test gets its one result with "BAND" against
	 * "some band", so a match here ignores case and needs only part of the value.
	 */
	private static String query(String band)
	{
		return "<o network_type=\"LIVE MUSIC\" i=\"1\" f=\"NO\"><p><q>Band Name</q><r>" + band + "</r></p></o>";
	}

	@Test
	public void searchFindsTheSharedSetWithTheHostsFields() throws Exception
	{
		assertTrue(answering.isConnected());
		assertTrue(asking.isConnected());

		final Vector results = new Vector();
		NetworkManager.SearchListener collect = new NetworkManager.SearchListener()
		{
			public void resultReceived(QueryResultItem item)
			{
				results.add(item);
			}
		};
		// A set of another band gives nothing: the peer's END for it comes before the host list's.
		asking.search("LIVE MUSIC", query("other"), collect);
		QueryResultItem wanted = new QueryResultItem();
		wanted.id = SET_ID;
		long begin = System.currentTimeMillis();
		// Host list for the shared id. The timing check shows that it returns once the peer
		// answers, well before HOST_LIST_TIME runs out, and that the one host found is the
		// answering side.
		Vector hosts = asking.updateFileSetHostList(wanted, null);
		assertTrue(System.currentTimeMillis() - begin < NetworkManager.HOST_LIST_TIME);
		assertEquals(1, hosts.size());
		// The "other" search had its END before the host list's answer, so no late result can
		// still arrive.
		assertEquals(0, results.size());

		asking.search("LIVE MUSIC", query("BAND"), collect);
		// The result comes on another thread; this polls up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && results.size() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, results.size());
		QueryResultItem item = (QueryResultItem) results.elementAt(0);
		assertEquals(SET_ID, item.id);
		assertEquals("someband1999-07-04.flac16", item.getName());
		assertEquals("1000", item.size);
		// Both managers read the same static Cfg, so the host's IP, port and client id are this
		// process's own values.
		assertEquals("127.0.0.1", item.pcpIp);
		assertEquals(Integer.toString(listener.getLocalPort()), item.openPort);
		assertEquals(item.openPort, item.pcpPort);
		assertEquals(ServiceManager.sCfg.mProgramClientID.toHexString(), item.remoteId);
		assertFalse(item.firewall);
		assertEquals("one\ttwo\nthree", item.attributes.getDisplayValue("Setlist"));

		// An id that no host shares gives null, also within HOST_LIST_TIME.
		wanted.id = "ffffffffffffffffffffffffffffffff";
		begin = System.currentTimeMillis();
		assertNull(asking.updateFileSetHostList(wanted, null));
		assertTrue(System.currentTimeMillis() - begin < NetworkManager.HOST_LIST_TIME);
	}

	@Test
	public void peerConnectsBackForTheFirewallTest() throws Exception
	{
		// Element 0 is `asking`'s own connect and element 1 the connect-back, which arrives on the
		// accept thread; this waits up to 5 s for it.
		for (int i = 0; i < 50 && firstLines.size() < 2; i++)
			Thread.sleep(100);
		assertEquals("GNUTELLA CONNECT/0.6 FWTEST", firstLines.elementAt(1));
		assertTrue(ServiceManager.getManager().getMainFrame().firewallTestPerformed);
		// The connect-back got through, so `asking` does not count itself as behind a firewall.
		assertFalse(asking.isFirewall());
	}

	@Test
	public void connectFailsWithoutAPeer() throws Exception
	{
		// Opening and closing a ServerSocket yields a port that nothing is listening on.
		ServerSocket notAPeer = new ServerSocket(0);
		int port = notAPeer.getLocalPort();
		notAPeer.close();
		assertFalse(new NetworkManager().connectToHost("127.0.0.1", port));
	}

	@Test
	public void pushGoesToThePeerThatGaveTheServentId() throws Exception
	{
		ServerSocket peerPort = new ServerSocket(0);
		NetworkManager downloader = new NetworkManager();
		final int port = peerPort.getLocalPort();
		new Thread()
		{
			public void run()
			{
				// `connectToHost` blocks through the handshake, so it runs on its own thread while
				// the test plays the peer's side.
				downloader.connectToHost("127.0.0.1", port);
			}
		}.start();
		Socket peer = peerPort.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
		OutputStream out = peer.getOutputStream();
		assertEquals("GNUTELLA CONNECT/0.6", in.readLine());
		out.write((NetworkManager.GREETING_ANSWER + "\n").getBytes("UTF-8"));
		// The RESULT line's fields are split by tabs. Its `remote_id` is the servent id that the
		// push below is addressed to.
		out.write(("RESULT\tq\t<result><id>x</id><remote_id>FIREWALLEDHOST</remote_id><k></k></result>\n").getBytes("UTF-8"));
		out.flush();
		// After the handshake the downloader asks the peer for a firewall test, sending the
		// listening port from the Cfg.
		assertEquals("FWTEST\t" + listener.getLocalPort(), in.readLine());
		// The push goes out once the result has been read.
		for (int i = 0; i < 50 && !in.ready(); i++)
		{
			// Retried every 100 ms, for at most 50 tries, until the peer has a line to read. The
			// push is only routed once the RESULT naming that id has been read.
			downloader.routePushRequest("FIREWALLEDHOST", 3005);
			Thread.sleep(100);
		}
		// Fields are the servent id, this host's IP and listening port, then the number passed
		// (3005).
		assertEquals("PUSH\tFIREWALLEDHOST\t127.0.0.1\t" + listener.getLocalPort() + "\t3005", in.readLine());
		peer.close();
		peerPort.close();
	}

	@Test
	public void fieldsKeepTabsLineBreaksAndBackslashes()
	{
		// Holds an empty field and one with a tab, newline, CR, a literal backslash-n and a
		// trailing backslash. The encoding has to escape the backslash itself, or the literal
		// backslash-n would come back as a line break.
		String[] fields = {"RESULT", "", "a\tb\nc\r\\n\\"};
		assertArrayEquals(fields, PeerConnection.decode(PeerConnection.encode(fields)));
	}

	// The push connection is closed once the request on it is answered, here with a SAD for a set
	// that is not shared.
	@Test
	public void pushConnectionIsClosedOnceAnswered() throws Exception
	{
		ServerSocket downloader = new ServerSocket(0);
		int port = downloader.getLocalPort();
		// `requestPush` makes the manager connect out to the given address, where this test's
		// ServerSocket plays the downloader.
		new PcpNewServiceRequestManager(ServiceManager.getManager().getMainFrame(), 0).requestPush("127.0.0.1", port, port);
		Socket socket = downloader.accept();
		// With a 5 s timeout, a connection that is never closed fails `readLine` instead of
		// hanging the test.
		socket.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		assertTrue(in.readLine().startsWith("FURTHURNET CONNECT/"));
		// A REQ message as newline-separated lines; the last line names a set that is not shared.
		socket.getOutputStream().write("REQ\n5\nc\np\nt\nN\nNOT_SHARED\n".getBytes("UTF-8"));
		assertEquals("SAD", in.readLine());
		assertEquals("1", in.readLine());
		assertTrue(in.readLine().startsWith("Error starting server"));
		// A null from `readLine` means the other side closed the connection after its SAD answer.
		assertNull(in.readLine());
		socket.close();
		downloader.close();
	}
}
