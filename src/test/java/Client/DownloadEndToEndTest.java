package Client;

import static org.junit.Assert.*;

import DataStructures.FileManager;
import DataStructures.Message;
import DataStructures.Supporting.ClientMonitor;
import DataStructures.Supporting.DownloadTracker;
import DataStructures.Supporting.PortManager;

import ServerGUI.FileSetInfo;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import furi.Cfg;
import furi.Listener;
import furi.MainFrame;
import furi.NetworkManager;
import furi.ServiceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmlparser.QueryResultItem;

/**
 * Two copies of the program over loopback. The serving copy runs its own start
 * (ServiceManager.main) in a second JVM, in a folder holding its settings, PCP settings and two
 * shared sets whose MD5s it makes at start; this JVM is the downloading copy, with its own
 * listener and main window, and finds the sets through the peer network.
 */
public class DownloadEndToEndTest
{
	private static final int TREE_SET_SIZE = 705000;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process server;
	private static File sharedFolder;
	private static Listener listener;
	private static MainFrame frame;
	private static Cfg oldCfg;

	@BeforeClass
	public static void startBothEnds() throws Exception
	{
		File serverFolder = tmp.newFolder("server");
		sharedFolder = new File(serverFolder, "shared");
		sharedFolder.mkdir();
		Random random = new Random(7);
		PrintWriter sets = new PrintWriter(new File(serverFolder, MainFrame.SHARED_SETS_FILE), "UTF-8");
		writeSet(sets, "smallband", new int[] {70000, 1200, 0}, random);
		writeSet(sets, "treeband", new int[] {400000, 300000, 5000}, random);
		sets.close();
		// One block of free ports: the two listening ports, then each copy's PCP ports.
		int serverPort = freePorts(52);
		Cfg serverCfg = new Cfg(new File(serverFolder, ServiceManager.CFG_FILE_NAME), true, false);
		serverCfg.mMyIP = "127.0.0.1";
		serverCfg.mListeningPort = serverPort;
		serverCfg.save();
		// Saved PCP settings, so the start opens no first-run dialog.
		PrintWriter pcp = new PrintWriter(new File(serverFolder, MainFrame.PCP_SETTINGS_FILE), "UTF-8");
		pcp.println("startPortRange=" + (serverPort + 2));
		pcp.close();
		String classes = new File(ServiceManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes,
			"furi.ServiceManager").directory(serverFolder).redirectErrorStream(true)
			.redirectOutput(new File("e2e-server.log")).start();

		oldCfg = ServiceManager.sCfg;
		ServiceManager.sCfg = new Cfg(tmp.newFile("x.cfg"), true, true);
		ServiceManager.sCfg.mMyIP = "127.0.0.1";
		ServiceManager.sCfg.mListeningPort = serverPort + 1;
		PortManager.setNextPort(serverPort + 22);
		listener = new Listener(ServiceManager.sCfg.mListeningPort);
		assertTrue(listener.bind());
		listener.start();
		setListener(listener);
		cleanWorkingFiles();
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				frame = new MainFrame();
			}
		});
		long end = System.currentTimeMillis() + 20000;
		while (!ServiceManager.getNetworkManager().connectToHost("127.0.0.1", serverPort))
		{
			assertTrue("the serving copy did not start", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stopBothEnds() throws Exception
	{
		if (server != null)
		{
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
		}
		if (listener != null)
			listener.shutdown();
		setListener(null);
		if (frame != null)
			frame.dispose();
		ServiceManager.sCfg = oldCfg;
		cleanWorkingFiles();
	}

	private static void cleanWorkingFiles()
	{
		new File(MainFrame.SHARED_SETS_FILE).delete();
		new File(MainFrame.PCP_SETTINGS_FILE).delete();
	}

	// ServiceManager.main sets the listener; a test has no other way to.
	private static void setListener(Listener l) throws Exception
	{
		Field field = ServiceManager.class.getDeclaredField("listener");
		field.setAccessible(true);
		field.set(null, l);
	}

	// A shared set as the main window saves it, its MD5s left to make.
	private static void writeSet(PrintWriter sets, String band, int[] sizes, Random random) throws Exception
	{
		sets.println(band + " 1999-07-04|0|0|admin|0|LIVE MUSIC|<k><l><m>Band Name</m><n>" + band + "</n></l></k>|"
			+ (sizes[0] + sizes[1] + sizes[2]) + "|null|0|null|");
		sets.println(sizes.length);
		for (int i = 0; i < sizes.length; i++)
		{
			byte[] data = new byte[sizes[i]];
			random.nextBytes(data);
			String name = band + "1999-07-04d1t0" + i + (i == 0 ? ".flac" : ".txt");
			Files.write(new File(sharedFolder, name).toPath(), data);
			sets.println(sharedFolder.getPath());
			sets.println(name);
			sets.println();
		}
	}

	// The first of n free ports in a row, below the range given to outgoing connections.
	private static int freePorts(int n)
	{
		Random random = new Random();
		while (true)
		{
			int base = 20000 + random.nextInt(12000);
			try
			{
				for (int i = 0; i < n; i++)
					new ServerSocket(base + i).close();
				return base;
			}
			catch (Exception e)
			{}
		}
	}

	// Searches the band as the search window does, until the serving copy has made its MD5s.
	private static QueryResultItem search(String band) throws Exception
	{
		final LinkedBlockingQueue results = new LinkedBlockingQueue();
		NetworkManager.SearchListener collect = new NetworkManager.SearchListener()
		{
			public void resultReceived(QueryResultItem item)
			{
				results.add(item);
			}
		};
		String query = "<o network_type=\"LIVE MUSIC\" i=\"1\" f=\"NO\"><p><q>Band Name</q><r>" + band + "</r></p></o>";
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			String id = ServiceManager.getNetworkManager().search("LIVE MUSIC", query, collect);
			QueryResultItem item = (QueryResultItem) results.poll(500, TimeUnit.MILLISECONDS);
			ServiceManager.getNetworkManager().stopSearch(id);
			if (item != null)
				return item;
		}
		fail("no result for " + band);
		return null;
	}

	private static void assertArrived(QueryResultItem item, File saveFolder) throws Exception
	{
		String band = item.attributes.getDisplayValue("Band Name");
		File[] sent = sharedFolder.listFiles();
		int count = 0;
		for (int i = 0; i < sent.length; i++)
		{
			if (!sent[i].getName().startsWith(band))
				continue;
			count++;
			File got = new File(new File(saveFolder, item.getSaveName()), sent[i].getName());
			assertTrue(got + " differs", got.exists()
				&& Arrays.equals(Files.readAllBytes(sent[i].toPath()), Files.readAllBytes(got.toPath())));
		}
		assertEquals(3, count);
	}

	// B connects to A, searches a band A shares and downloads it as the search window starts it:
	// the files arrive whole and B then shares the set under the id it downloaded.
	@Test(timeout = 50000)
	public void downloadFromAnotherCopy() throws Exception
	{
		QueryResultItem result = search("smallband");
		assertFalse(DownloadTracker.isCurrentlyDownloading(result.id));
		File save = tmp.newFolder("small-save");
		assertNull(sharedSet(result.id));
		result.hostList = new Vector();
		result.hostList.add(result);
		frame.addDownload(result);
		ClientManager cm = new ClientManager(frame, result, tmp.newFolder("small-temp").getPath(), save.getPath());
		cm.start();
		cm.join(45000);
		assertEquals("Stopped", result.status);
		assertArrived(result, save);

		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		frame.generatePendingMD5s(null);
		assertEquals(new File(save, result.getSaveName()).getPath(), sharedSet(result.id).files[0].getFilePath());
	}

	private static FileSetInfo sharedSet(String id)
	{
		FileSetInfo[] shared = frame.getSharedFileSets();
		for (int i = 0; i < shared.length; i++)
			if (shared[i].fileId.equals(id))
				return shared[i];
		return null;
	}

	// Three downloaders of one set join one tree: the first is the root's only child and relays to
	// the other two. It leaves mid-way once it has relayed; the others still complete. Each
	// downloader is slowed to a packet per 200 ms, so the tree forms before the set is through.
	@Test(timeout = 55000)
	public void treeCompletesWhenADownloaderLeaves() throws Exception
	{
		QueryResultItem result = search("treeband");
		ClientManager[] cms = new ClientManager[3];
		QueryResultItem[] items = new QueryResultItem[3];
		File[] saves = new File[3];
		for (int i = 0; i < 3; i++)
		{
			// No host list: each download asks the network for its hosts itself.
			items[i] = new QueryResultItem(result.getXml());
			saves[i] = tmp.newFolder("tree" + i + "-save");
			cms[i] = new ClientManager(frame, items[i], tmp.newFolder("tree" + i + "-temp").getPath(), saves[i].getPath())
			{
				public void setPendingPcpPacket(long next)
				{
					super.setPendingPcpPacket(next);
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{}
				}
			};
			cms[i].start();
		}
		// The first with packets is the root's child: the others get theirs only through it.
		int leaving = -1;
		int relayed = 0;
		long end = System.currentTimeMillis() + 20000;
		while (relayed == 0)
		{
			assertTrue("no packets", System.currentTimeMillis() < end);
			for (int i = 0; i < 3; i++)
			{
				if (leaving < 0 && items[i].bytesReceived > 0)
					leaving = i;
				else if (i != leaving && items[i].bytesReceived > 0)
					relayed++;
			}
			assertTrue("nothing was relayed", leaving < 0 || items[leaving].bytesReceived < TREE_SET_SIZE);
			Thread.sleep(5);
		}
		cms[leaving].cancelDownload();
		for (int i = 0; i < 3; i++)
			cms[i].join(40000);
		for (int i = 0; i < 3; i++)
		{
			assertEquals("Stopped", items[i].status);
			if (i == leaving)
				assertTrue(items[i].bytesReceived < TREE_SET_SIZE);
			else
				assertArrived(items[i], saves[i]);
		}
	}

	private static Message accept(ServerSocket ss, SocketHandler[] sh) throws Exception
	{
		Socket socket = ss.accept();
		SocketExtraction se = new SocketExtraction();
		se.socket = socket;
		se.in = new DataInputStream(socket.getInputStream());
		se.out = new DataOutputStream(socket.getOutputStream());
		sh[0] = new SocketHandler(null, se);
		return sh[0].getMessage(5000);
	}

	// A root's child handler serves child X. The server moves X away and gives the slot another
	// child while a new child's connection, its first request already read, waits to be taken: X
	// is told IRB and the new child's request is answered.
	@Test(timeout = 20000)
	public void childChangeAnswersTheWaitingChild() throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		ClientMonitor root = new ClientMonitor()
		{
			{
				amRoot = true;
			}

			public FileManager getFileManager()
			{
				return null;
			}
		};
		int base = PortManager.getNextAvailablePort();
		ClientHandler handler = new ClientHandler("127.0.0.1", 1, 1, null, 0.0, root, base,
			listener.getListeningPort(), false, "set", "id", null, true, 0);
		ChildHandler child = new ChildHandler(0, handler);
		child.start();
		SocketHandler[] sh = new SocketHandler[1];
		SocketHandler x = new SocketHandler(null);
		x.connect("127.0.0.1", 1, ss.getLocalPort());
		x.send("RSP\n1\n-1\n");
		Message m = accept(ss, sh);
		child.setPendingChild(sh[0].getSocketExtraction(), "127.0.0.1_7010~7011_1.0_5", m);
		child.setChild("127.0.0.1_7010~7011_1.0_5", null, null, 1);
		assertEquals("PNR", x.getMessage(5000).messageType);

		SocketHandler f = new SocketHandler(null);
		f.connect("127.0.0.1", 1, ss.getLocalPort());
		f.send("RSP\n1\n-1\n");
		m = accept(ss, sh);
		child.setPendingChild(sh[0].getSocketExtraction(), "127.0.0.1_7020~7021_1.0_5", m);
		child.setChild("127.0.0.1_7020~7021_1.0_5", null, "", 2);
		x.send("RSP\n1\n-1\n");
		assertEquals("IRB", x.getMessage(5000).messageType);
		m = f.getMessage(5000);
		assertNotNull("the new child's request was not answered", m);
		assertEquals("PNR", m.messageType);

		child.finishUp();
		f.close();
		x.close();
		child.join(5000);
		PortManager.removeHandler(base);
		ss.close();
	}

	// A stand-in server answers the requests of a real client handler's RepositionHandler (RPU,
	// RCR) with relays, which reach the ancestor they name as SET; its UpdateConnectionHandler's
	// RCU is answered DIS, which the client handler takes as being out of the tree.
	@Test(timeout = 20000)
	public void repositionAndUpdateHandlersAskTheServer() throws Exception
	{
		ServerSocket stand = new ServerSocket(0);
		ServerSocket ancestor = new ServerSocket(0);
		final Vector errors = new Vector();
		ClientMonitor monitor = new ClientMonitor()
		{
			public void unsuccessfulTransmit(int status, int id, Object source)
			{
				errors.add(Integer.valueOf(id));
			}
		};
		int base = PortManager.getNextAvailablePort();
		ClientHandler ch = new ClientHandler("127.0.0.1", 1, stand.getLocalPort(), null, 0.0, monitor, base,
			listener.getListeningPort(), false, "set", "id", null, true, 0);
		String ancestorId = "127.0.0.1_" + ancestor.getLocalPort() + "~1_0.0_1";
		String tree = ancestorId + "!0.0/0/0/N|N|";
		RepositionHandler rh = new RepositionHandler(ch);
		rh.start();
		SocketHandler[] sh = new SocketHandler[1];
		SocketHandler[] ash = new SocketHandler[1];

		rh.getParentConnectionsFromServer();
		Message m = accept(stand, sh);
		assertEquals("RPU", m.messageType);
		assertEquals(ch.clientId, m.params[0]);
		sh[0].send("AIN\n1\n" + ancestorId + "//7/" + tree + "\n");
		assertEquals("OKB", sh[0].getMessage(5000).messageType);
		m = accept(ancestor, ash);
		assertEquals("SET", m.messageType);
		assertEquals(Arrays.asList(new String[] {tree, "7", ch.clientId}), Arrays.asList(m.params));
		ash[0].send("OKB\n0\n");

		rh.repositionChildren("L", "R");
		m = accept(stand, sh);
		assertEquals(Arrays.asList(new String[] {ch.clientId, "L", "R"}), Arrays.asList(m.params));
		sh[0].send("RIN\n1\n" + ancestorId + "//8/" + tree + "\n");
		m = accept(ancestor, ash);
		assertEquals("8", m.params[1]);
		ash[0].send("OKB\n0\n");
		rh.setDone();
		rh.join(5000);
		assertFalse(rh.isAlive());

		UpdateConnectionHandler uch = new UpdateConnectionHandler(ch);
		assertTrue(uch.isActive);
		uch.start();
		m = accept(stand, sh);
		assertEquals("RCU", m.messageType);
		assertEquals(ch.clientId, m.params[0]);
		sh[0].send("DIS\n0\n");
		assertEquals("OKB", sh[0].getMessage(5000).messageType);
		uch.join(5000);
		assertFalse(uch.isActive);
		assertEquals(Arrays.asList(new Integer[] {Integer.valueOf(213)}), errors);
		PortManager.removeHandler(base);
		stand.close();
		ancestor.close();
	}
}
