/*
 * Tests MainFrame's sharing of edited and downloaded file sets, its hand-out of PCP servers, its
 * PCP settings and nickname registration. setUp gives ServiceManager.sCfg a fresh Cfg file and
 * puts two small files in a temporary folder, and the frame's working files are deleted before and
 * after each test. Frames are built on the event thread. A restart is a disposed frame followed by
 * a new one that reads what the first saved. A set's id is the MD5 of its files' hex MD5s joined
 * in order.
 */
package furi;

import static org.junit.Assert.*;

import DataStructures.FileTransferInfo;
import DataStructures.Supporting.FurthurServerMonitor;


import ServerGUI.FileSetInfo;
import ServerGUI.ServerGuiConstants;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File cfgFile;
	private File folder;
	private File fileA;
	private File fileB;

	@Before
	public void setUp() throws Exception
	{
		// Deleting first keeps sets or settings from an earlier run out of this test;
		// settingsAreSavedAndRead needs to start with no PCP settings.
		cleanWorkingFiles();
		cfgFile = tmp.newFile("x.cfg");
		ServiceManager.sCfg = new Cfg(cfgFile, true, true);
		folder = tmp.newFolder("set");
		fileA = write("band1999-07-04d1t01.flac", "first track");
		fileB = write("band1999-07-04.txt", "setlist");
	}

	@After
	public void cleanWorkingFiles()
	{
		new File(MainFrame.SHARED_SETS_FILE).delete();
		new File(MainFrame.PCP_SETTINGS_FILE).delete();
	}

	private File write(String name, String text) throws Exception
	{
		File f = new File(folder, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String md5(byte[] data) throws Exception
	{
		// The sign 1 keeps the number positive and %032x pads to 32 lower-case hex digits, so a
		// digest starting with byte 0x0a gives "0a..." and not "a...".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static String md5(File f) throws Exception
	{
		return md5(Files.readAllBytes(f.toPath()));
	}

	private static MainFrame newFrame() throws Exception
	{
		final MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				frame[0] = new MainFrame();
			}
		});
		return frame[0];
	}

	private static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	private FileSetInfo newSet(String name, String attributes)
	{
		FileSetInfo set = new FileSetInfo();
		set.fileSetName = name;
		set.networkType = "LIVE MUSIC";
		set.furthurAttributes = attributes;
		set.numFiles = 2;
		set.files[0] = MainFrame.newFileInfo(fileA, null);
		set.files[1] = MainFrame.newFileInfo(fileB, null);
		set.calculateTotalBytes();
		// PENDING_MD5 marks the set for generatePendingMD5s, which the tests call directly.
		set.changeStatus(ServerGuiConstants.STATUS_PENDING_MD5);
		return set;
	}

	private static FileSetInfo sharedSet(String name, String id)
	{
		// A record in the '|' form decodeFields reads, with the id as its ninth field.
		return new FileSetInfo(MainFrame.decodeFields(name + "|0|0|admin|0|LIVE MUSIC|<k></k>|5|" + id + "|0|null|"));
	}

	// Share a set: its MD5s are made, it becomes shared under the id of its files' MD5s, and a
	// restart reads it back, attributes holding '|' included.
	@Test
	public void sharedSetGetsItsIdAndSurvivesRestart() throws Exception
	{
		final MainFrame frame = newFrame();
		final String attributes = "<k><l><m>Band Name</m><n>a | b</n></l></k>";
		final FileSetInfo set = newSet("band 1999-07-04", attributes);
		// fileSetEdited runs on the event thread, and the set stays out of getSharedFileSets until
		// its MD5s exist.
		onEdt(new Runnable() { public void run() { frame.fileSetEdited(null, set); } });
		assertEquals(ServerGuiConstants.STATUS_PENDING_MD5, set.getStatus());
		assertEquals(0, frame.getSharedFileSets().length);
		// Called on the test thread, it has finished by the next line and moved the set to
		// NOT_SERVING.
		frame.generatePendingMD5s(null);
		assertEquals(ServerGuiConstants.STATUS_NOT_SERVING, set.getStatus());

		// Worked form: with hex MD5s x and y of the two files, the id is the MD5 of the
		// 64-character text x+y in UTF-8.
		String id = md5((md5(fileA) + md5(fileB)).getBytes("UTF-8"));
		assertEquals(id, set.fileId);
		assertEquals(md5(fileB), set.files[1].getMd5());
		assertEquals(1, frame.getSharedFileSets().length);
		frame.dispose();

		// The new frame reads back what the first one saved; the attributes' "a | b" comes back
		// whole although '|' also separates fields.
		MainFrame restarted = newFrame();
		FileSetInfo[] shared = restarted.getSharedFileSets();
		assertEquals(1, shared.length);
		FileSetInfo back = shared[0];
		assertEquals(id, back.fileId);
		assertEquals("band 1999-07-04", back.fileSetName);
		assertEquals(attributes, back.furthurAttributes);
		assertEquals("LIVE MUSIC", back.networkType);
		assertEquals(set.totalBytes, back.totalBytes);
		assertEquals(2, back.numFiles);
		assertEquals(fileB.getName(), back.files[1].getFileName());
		assertEquals(new File(back.files[1].getFilePath(), back.files[1].getFileName()), fileB);
		assertEquals(md5(fileA), back.files[0].getMd5());
		assertNull(back.signature);
		restarted.dispose();
	}

	// A finished download is shared from the save folder once its MD5s give the id it was
	// downloaded under; files that give another id leave it marked as a mismatch.
	@Test
	public void finishedDownloadBecomesShared() throws Exception
	{
		MainFrame frame = newFrame();
		FileTransferInfo fti = new FileTransferInfo();
		fti.numFiles = 2;
		// Only file names are given; the files themselves are in the save folder passed to
		// transmissionFullyDone.
		fti.fileName[0] = fileA.getName();
		fti.fileName[1] = fileB.getName();

		FileSetInfo good = new FileSetInfo();
		good.fileSetName = "good";
		good.networkType = "LIVE MUSIC";
		good.fileId = md5((md5(fileA) + md5(fileB)).getBytes("UTF-8"));
		FileSetInfo bad = new FileSetInfo();
		bad.fileSetName = "bad";
		bad.networkType = "LIVE MUSIC";
		// bad's id cannot match the MD5s of fileA and fileB, so the test expects MD5_MISMATCH for
		// it.
		bad.fileId = md5("something else".getBytes("UTF-8"));

		frame.transmissionFullyDone(good, fti, folder.getPath(), true);
		frame.transmissionFullyDone(bad, fti, folder.getPath(), true);
		// An empty invokeAndWait returns only after everything already queued on the event thread
		// has run, so any such work is done before the status check.
		onEdt(new Runnable() { public void run() {} });
		assertEquals(ServerGuiConstants.STATUS_PENDING_MD5, good.getStatus());
		frame.generatePendingMD5s(null);
		assertEquals(ServerGuiConstants.STATUS_NOT_SERVING, good.getStatus());
		assertEquals(ServerGuiConstants.STATUS_MD5_MISMATCH, bad.getStatus());

		FileSetInfo[] shared = frame.getSharedFileSets();
		assertEquals(1, shared.length);
		assertSame(good, shared[0]);
		// totalBytes comes from the files on disk, here 11 + 7 bytes.
		assertEquals(fileA.length() + fileB.length(), good.totalBytes);
		frame.dispose();
	}

	// A running server is handed out again; a new one past the upload limit, or for a set not
	// shared, is refused with the reason given to the handler. A client's REQ names the set where
	// the handler reads the id, and gives the id as the path.
	@Test
	public void accessPcpServerKeepsToTheUploadLimit() throws Exception
	{
		final MainFrame frame = newFrame();
		frame.pcpSettings = new PcpSettings();
		// An upload limit of "1", with serving already holding a monitor, leaves no room for
		// another server.
		frame.pcpSettings.uploads = "1";
		final FileSetInfo serving = sharedSet("serving", "ID_A");
		final FileSetInfo idle = sharedSet("idle", "ID_B");
		onEdt(new Runnable() { public void run() { frame.fileSetEdited(null, serving); frame.fileSetEdited(null, idle); } });
		serving.pcpMonitor = new FurthurServerMonitor();

		PcpNewServiceRequestHandler handler = new PcpNewServiceRequestHandler();
		// A set that already has a monitor gets that same monitor back, and the handler is not
		// marked unsuccessful.
		assertSame(serving.pcpMonitor, frame.accessPcpServer(handler, "serving", "ID_A"));
		assertFalse(handler.serverUnsuccessful);

		// idle would be a second server, so it is refused, gets no monitor and keeps NOT_SERVING.
		assertNull(frame.accessPcpServer(handler, "idle", "ID_B"));
		assertTrue(handler.serverUnsuccessful);
		assertNull(idle.pcpMonitor);
		assertEquals(ServerGuiConstants.STATUS_NOT_SERVING, idle.getStatus());

		handler = new PcpNewServiceRequestHandler();
		assertNull(frame.accessPcpServer(handler, "ID_UNKNOWN", "ID_UNKNOWN"));
		assertTrue(handler.serverUnsuccessful);
		assertEquals(0, frame.getSupplementalCount("ID_A"));
		frame.dispose();
	}

	// First run has no PCP settings; saved ones come back at the next start, and the speed class,
	// address and nickname rules follow them.
	@Test
	public void settingsAreSavedAndRead() throws Exception
	{
		MainFrame frame = newFrame();
		assertNull(frame.pcpSettings);
		assertEquals(0, frame.getMaxUpstream(), 0);

		frame.pcpSettings = new PcpSettings();
		frame.pcpSettings.speedIndex = Double.valueOf(-3.0);
		frame.pcpSettings.userSelectedSpeedIndex = 2;
		frame.pcpSettings.uploads = "5";
		frame.pcpSettings.defaultSavingEnabled = false;
		frame.pcpSettings.setLastSelectedNetworkType("OTHER");
		// savePcpSettings writes the PCP settings and setNickname puts nickname and key into the
		// Cfg file, as the reads after the restart show.
		frame.savePcpSettings();
		frame.setNickname("nick1", "key1");
		frame.dispose();

		MainFrame restarted = newFrame();
		PcpSettings back = restarted.pcpSettings;
		assertEquals(Double.valueOf(-3.0), back.speedIndex);
		assertEquals(2, back.userSelectedSpeedIndex);
		assertEquals("5", back.uploads);
		assertFalse(back.defaultSavingEnabled);
		assertNull(back.externalIp);
		assertEquals("OTHER", back.getLastSelectedNetworkType());
		// 300 is what getMaxUpstream derives from the saved settings; externalIp was never set and
		// comes back null.
		assertEquals(300, restarted.getMaxUpstream(), 0);

		Cfg saved = new Cfg(cfgFile, false, true);
		assertEquals("nick1", saved.mIrcNickname);
		assertEquals("key1", saved.mIrcKey);
		assertEquals("nick1", restarted.getNickname());

		// getEffectiveIP gives mMyIP when it is set; when it is blank it still gives a non-empty
		// address.
		ServiceManager.sCfg.mMyIP = "10.1.2.3";
		assertEquals("10.1.2.3", restarted.getEffectiveIP());
		ServiceManager.sCfg.mMyIP = "";
		assertFalse(restarted.getEffectiveIP().length() == 0);
		restarted.dispose();
	}

	// Change Nickname: a nickname held by another is refused, Retry asks again and a free one is
	// registered and kept. The worker leaves every window and control to the event thread.
	@Test
	public void nicknameRegistrationLeavesTheWindowsToTheEventThread() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request gets a registration XML whose result is "taken" when the query contains
		// "Held" and "success" otherwise, always with key k1.
		server.createContext("/", ex -> {
			String result = ex.getRequestURI().getQuery().contains("Held") ? "taken" : "success";
			byte[] xml = ("<registration><result>" + result + "</result><message>m</message><key>k1</key></registration>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		server.start();
		ServiceManager.sCfg.mRegistrationServer = "127.0.0.1:" + server.getAddress().getPort();
		// Class names of components marked for repaint off the event thread; the sorted set prints
		// "[]" when none were.
		final Set offEventThread = new TreeSet();
		RepaintManager.setCurrentManager(new RepaintManager()
		{
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
			{
				if (!SwingUtilities.isEventDispatchThread())
					offEventThread.add(c.getClass().getSimpleName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		try
		{
			final MainFrame frame = newFrame();
			frame.pcpSettings = new PcpSettings();
			// The settings dialog opens through invokeLater, so the test thread goes on to poll
			// for it.
			SwingUtilities.invokeLater(() -> new PcpSettingsDialog(frame).setVisible(true));
			Window settings = showing("Download Setup");
			click(settings, "Change Nickname");
			enterNickname("Held");
			click(showing("Registration Error"), "Retry");
			enterNickname("Free");
			click(showing("Success"), "OK");
			// Waits up to 5 s (50 × 100 ms) for the worker to store key k1.
			for (int i = 0; i < 50 && !"k1".equals(ServiceManager.sCfg.mIrcKey); i++)
				Thread.sleep(100);
			assertEquals("Free", frame.getNickname());
			assertEquals("k1", ServiceManager.sCfg.mIrcKey);
			assertEquals("[]", offEventThread.toString());
			click(settings, "Cancel");
			frame.dispose();
		}
		finally
		{
			// Runs even when an assertion fails, removing the recording manager and stopping the
			// server.
			RepaintManager.setCurrentManager(null);
			server.stop(0);
		}
	}

	private static Window showing(String title) throws Exception
	{
		// Polls up to 100 times at 100 ms, about 10 s, for a showing dialog with exactly this
		// title.
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	private static Component find(Container c, Class type, String text)
	{
		for (Component child : c.getComponents())
		{
			// With text null any component of the type matches; with a text the child is cast to
			// AbstractButton, so a text is only given for button searches.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return child;
			Component inner = child instanceof Container ? find((Container) child, type, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	private static void click(Window w, String text)
	{
		AbstractButton button = (AbstractButton) find(w, AbstractButton.class, text);
		// doClick goes through invokeLater, so the test thread is not held while the click opens a
		// dialog.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	private static void enterNickname(String nick) throws Exception
	{
		Window prompt = showing("Registration");
		JTextField field = (JTextField) find(prompt, JTextField.class, null);
		// The text is set on the event thread before the OK click is queued.
		onEdt(() -> field.setText(nick));
		click(prompt, "OK");
	}
}
