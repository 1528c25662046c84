/*
 * Tests a full set transfer between two FileManagers on disk. setUp writes three random files and
 * builds the root's transfer info from them. download makes the receiving ClientManager, transfer
 * copies chosen packets from root to receiver, and assemblerFinalPass finishes the files. Each
 * test works in a fresh temporary folder, so one test's packets or saved files never reach
 * another.
 */
package DataStructures;

import static org.junit.Assert.*;

import Client.ClientManager;
import Client.DownloadFileSetTableModel;

import DataStructures.Supporting.AssembleThread;
import DataStructures.Supporting.Constants;

import MD5.MD5StatusListener;
import MD5.MD5_2;

import ServerGUI.FileInfo;
import ServerGUI.FileSetInfo;
import ServerGUI.PcpFileSetEditTableModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmlparser.AttributeSet;
import xmlparser.QueryResultItem;

/**
 * Drives FileManager as the handlers do: PacketReader on the root's manager, PacketWriter on the
 * download's, ClientManager.validateFileTransferInfo for the transfer info and MD5 list, and the
 * assembler's final pass.
 */
public class FileManagerTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	
	// big.flac spans two packets, notes.txt one, empty.md5 one (with no bytes): packets 0 to 3
	private static final String[] NAMES = {"big.flac", "notes.txt", "empty.md5"};
	/**
	 * 60000 bytes make two packets and 1000 make one. The empty file still takes a packet, so the
	 * total is four.
	 */
	private static final int[] SIZES = {60000, 1000, 0};
	
	private File share, temp, save;
	private FileSetInfo set;
	private FileManager root;
	
	@Before
	public void setUp() throws Exception {
		share = dir.newFolder("share");
		// temp and save are left uncreated here. The download's folders are their parents plus the
		// save name "set", so both paths meet.
		temp = new File(dir.getRoot(), "temp/set");
		save = new File(dir.getRoot(), "save/set");
		// The fixed seed gives the same file contents on every run.
		Random random = new Random(5);
		set = new FileSetInfo();
		set.fileSetName = "set";
		set.numFiles = NAMES.length;
		for (int i = 0; i < NAMES.length; i++) {
			byte[] data = new byte[SIZES[i]];
			random.nextBytes(data);
			Files.write(new File(share, NAMES[i]).toPath(), data);
			FileInfo file = new FileInfo(share.getPath(), NAMES[i], null);
			// set.files holds the FileInfo that setMd5 returns, with the MD5 computed from the
			// file just written.
			set.files[i] = file.setMd5(MD5_2.getMD5(new File(share, NAMES[i]), null));
		}
		// The id is made after the files and MD5s are in place. download uses set.fileId as the
		// item's id.
		set.generateId();
		// as FurthurServerMonitor.generateTransferInfo builds it for RootMonitor
		FileTransferInfo fti = new FileTransferInfo();
		fti.numFiles = set.numFiles;
		fti.fileSetName = set.fileSetName;
		for (int i = 0; i < set.numFiles; i++) {
			fti.fileName[i] = set.files[i].getFileName();
			fti.filePath[i] = set.files[i].getFilePath();
			fti.fileSize[i] = set.files[i].length();
		}
		// The root's manager reads straight from share, using the paths in the transfer info.
		root = new FileManager(fti, null);
	}
	
	@Test
	public void setLandsIdenticalAndChecked() throws Exception {
		ClientManager cm = download();
		FileManager fm = cm.getFileManager();
		// establishConnections asks before any host has sent the transfer info
		assertEquals(0, fm.getPacketsRemaining());
		assertNull(fm.getMapManager());
		
		// The info is passed through encodeInfo and back, as it would be sent to a downloader.
		FileTransferInfo sent = new FileTransferInfo(root.getInfo().encodeInfo());
		String md5s = set.encodeMD5();
		// Swapping notes.txt's MD5 for another value must make validation refuse the list. Only
		// the true list then sets up 4 packets and the do-not-edit marker in save.
		String wrong = md5s.replace(set.files[1].getMd5(), MD5_2.getMD5("other"));
		assertFalse(cm.validateFileTransferInfo(sent, wrong));
		assertTrue(cm.validateFileTransferInfo(sent, md5s));
		assertEquals(4, fm.getPacketsRemaining());
		assertTrue(new File(save, Constants.DO_NOT_EDIT_FILENAME).exists());
		
		transfer(fm, new long[] {0, 1, 2, 3});
		assertEquals(0, fm.getPacketsRemaining());
		// 60000 + 1000 + 0 bytes.
		assertEquals(61000, fm.totalBytesReceived);
		assertTrue(assemblerFinalPass(fm));
		
		assertSameFiles();
		assertTrue(fm.allMD5sMatch());
		assertFalse(temp.exists());
		assertFalse(new File(save, Constants.DO_NOT_EDIT_FILENAME).exists());
		
		// Appending one byte to the saved notes.txt turns allMD5sMatch false, so it checks the
		// files as they are now.
		FileOutputStream out = new FileOutputStream(new File(save, NAMES[1]), true);
		out.write('x');
		out.close();
		assertFalse(fm.allMD5sMatch());
	}
	
	@Test
	public void restartedDownloadKeepsItsPackets() throws Exception {
		ClientManager first = download();
		assertTrue(first.validateFileTransferInfo(new FileTransferInfo(root.getInfo().encodeInfo()), set.encodeMD5()));
		// half of big.flac and all of notes.txt, then the download stops
		transfer(first.getFileManager(), new long[] {0, 2});
		// Packets 1 and 3 are missing, so the pass fails. notes.txt is already whole in save,
		// while big.flac's half waits in a .tpm file in temp.
		assertFalse(assemblerFinalPass(first.getFileManager()));
		assertTrue(new File(save, NAMES[1]).exists());
		assertTrue(new File(temp, NAMES[0] + ".tpm").exists());
		
		// A second manager on the same folders must pick up what the first saved: two packets
		// left, and the bytes of one full packet plus notes.txt.
		ClientManager second = download();
		FileManager fm = second.getFileManager();
		assertTrue(second.validateFileTransferInfo(new FileTransferInfo(root.getInfo().encodeInfo()), set.encodeMD5()));
		assertEquals(2, fm.getPacketsRemaining());
		assertEquals(Constants.PACKET_SIZE + 1000, fm.totalBytesReceived);
		DownloadFileSetTableModel table = new DownloadFileSetTableModel(fm);
		// Column 3 is progress and column 4 is state. The first row has the first of big.flac's
		// two packets, so its 75.0 % depends on Constants.PACKET_SIZE.
		assertEquals("75.0 %", table.getValueAt(0, 3));
		assertEquals("Complete", table.getValueAt(1, 4));
		assertEquals("0.0 %", table.getValueAt(2, 3));
		
		// ParentHandler asks only for what the map lacks
		long[] missing = new long[2];
		// n counts the packets found. The array size of 2 matches the remaining count asserted
		// above.
		for (long p = 0, n = 0; p < 4; p++)
			if (!fm.getMapManager().includesPacket(p)) missing[(int)n++] = p;
		assertArrayEquals(new long[] {1, 3}, missing);
		transfer(fm, missing);
		assertTrue(assemblerFinalPass(fm));
		assertSameFiles();
		assertTrue(fm.allMD5sMatch());
		assertFalse(temp.exists());
	}
	
	@Test
	public void filesSortByExtensionThenNameAndHash() throws Exception {
		PcpFileSetEditTableModel model = new PcpFileSetEditTableModel();
		String[] names = {"b.flac", "x.wav", "a.shn", "B.txt", "a.flac", "c.md5", "a.txt"};
		for (int i = 0; i < names.length; i++)
			model.add(new FileInfo("/f", names[i], null));
		model.sortArray();
		// Expected order: .txt, then .md5, .wav, .flac and .shn. Within one extension names sort
		// ignoring case, so a.txt comes before B.txt.
		String[] sorted = {"a.txt", "B.txt", "c.md5", "x.wav", "a.flac", "b.flac", "a.shn"};
		for (int i = 0; i < sorted.length; i++)
			assertEquals(sorted[i], model.getValueAt(i, 1));
		
		// The MD5 of "abc", for both a string and a file.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5_2.getMD5("abc"));
		File abc = dir.newFile("abc");
		Files.write(abc.toPath(), "abc".getBytes());
		final long[] completed = {-1};
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5_2.getMD5(abc, new MD5StatusListener() {
			public void updateStatus(long bytes) {}
			public void completed(long bytes) {completed[0] = bytes;}
		}));
		// completed receives the file's byte count, 3.
		assertEquals(3, completed[0]);
	}
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * A ClientManager with its FileManager, as ClientManager.run sets them up once it has hosts.
	 * run itself needs the main window, so the field is set here and the assembler's final pass
	 * is run by assemblerFinalPass.
	 */
	private ClientManager download() throws Exception {
		// Fixes the save name to "set" so the ClientManager's folders line up with temp and save.
		QueryResultItem item = new QueryResultItem() {
			public String getSaveName() {return "set";}
		};
		item.id = set.fileId;
		item.status = "Connecting";
		// AttributeSet is built through its declared no-argument constructor, with access forced.
		Constructor<AttributeSet> attributes = AttributeSet.class.getDeclaredConstructor();
		attributes.setAccessible(true);
		item.attributes = attributes.newInstance();
		// No main window is passed, and run is never called.
		ClientManager cm = new ClientManager(null, item, temp.getParent(), save.getParent());
		// fileManager is private, so it is set by reflection. Both folder paths end in a
		// separator.
		Field field = ClientManager.class.getDeclaredField("fileManager");
		field.setAccessible(true);
		field.set(cm, new FileManager(temp.getPath() + File.separator, save.getPath() + File.separator, "set", cm));
		return cm;
	}
	
	/**
	 * What ChildHandler does on the root and ParentHandler.savePacket on the download per packet.
	 */
	private void transfer(FileManager fm, long[] packets) throws Exception {
		PacketReader reader = new PacketReader(root);
		PacketWriter writer = new PacketWriter(fm);
		for (int i = 0; i < packets.length; i++) {
			// The size comes from the root's info: a file's last packet may be short, and the
			// empty file's packet is 0 bytes.
			int size = root.getInfo().getPacketSize(packets[i]);
			byte[] data = new byte[size];
			DataInputStream in = reader.prepareRead(packets[i], Thread.currentThread());
			in.readFully(data);
			// The packet is marked pending in the download's map before its bytes are written.
			fm.getMapManager().setPendingPacket(packets[i]);
			DataOutputStream out = writer.prepareWrite(packets[i]);
			out.write(data, 0, size);
			out.flush();
			// writeComplete follows the flush, so the packet's bytes are out of the stream before
			// it is recorded.
			writer.writeComplete(packets[i]);
		}
		// Reader and writer are closed once, after the last packet.
		reader.closeIn();
		writer.closeOut();
	}
	
	/**
	 * AssembleThread's last steps; true when it would remove the temp folder.
	 */
	private boolean assemblerFinalPass(FileManager fm) {
		// Files are assembled and pending pieces deleted first. The temp folder is removed only
		// when every file assembled and every MD5 matches.
		fm.checkForFilesReadyToAssemble();
		fm.assemblePendingFiles(null);
		fm.deleteAllPending();
		if (fm.allFilesSuccessfullyAssembled() && fm.allMD5sMatch()) {
			fm.removeTempFolder();
			return true;
		}
		return false;
	}
	
	private void assertSameFiles() throws Exception {
		for (int i = 0; i < NAMES.length; i++)
			assertArrayEquals(NAMES[i], Files.readAllBytes(new File(share, NAMES[i]).toPath()),
					Files.readAllBytes(new File(save, NAMES[i]).toPath()));
	}

	@Test
	public void assemblerEndsWhenDoneBeforeItWaits() throws Exception {
		ClientManager cm = download();
		assertTrue(cm.validateFileTransferInfo(new FileTransferInfo(root.getInfo().encodeInfo()), set.encodeMD5()));
		transfer(cm.getFileManager(), new long[] {0, 1, 2, 3});
		AssembleThread assembler = new AssembleThread(cm);
		assembler.start();
		while (assembler.getState() != Thread.State.WAITING) Thread.sleep(10);
		assembler.filesReady();
		while (assembler.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		// setDone comes after the pass has read the flag, before the assembler waits again
		synchronized (assembler) {
			while (assembler.getState() != Thread.State.BLOCKED) Thread.sleep(10);
			// While this thread holds the assembler's lock, the assembler shows BLOCKED. setDone
			// is called at that point, before the assembler can wait again.
			assembler.setDone();
		}
		assembler.join(10000);
		// The thread ended instead of waiting again, and its pass still finished the files and
		// removed temp.
		assertFalse(assembler.isAlive());
		assertSameFiles();
		assertFalse(temp.exists());
	}
}
