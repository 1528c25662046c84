package DataStructures;

import Client.ClientManager;

import DataStructures.Supporting.AssembleThread;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;

import MD5.MD5_2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * Stores and reads the packets of one file set. The root's manager reads the shared files and
 * holds every packet. A download's manager writes each file into "name.tpm" in the temp folder and
 * keeps the received map there, so a restarted download goes on from what it had; a whole file
 * whose MD5 matches moves into the save folder.
 */
public class FileManager {
	private static final String MAP_FILENAME = "received_map.cfg";
	private static final String TEMP_EXTENSION = ".tpm";
	
	// file status texts, kept in FileTransferInfo.fileStatus
	private static final String STATUS_ASSEMBLING = "Assembling";
	private static final String STATUS_COMPLETE = "Complete";
	private static final String STATUS_MD5_MISMATCH = "MD5 Mismatch";
	
	public long totalBytesReceived = 0;
	
	private boolean amRoot = false;
	private FileTransferInfo info = null;
	private MapManager mapManager = null;
	private ClientManager manager = null;
	private String tempFolder = null;
	private String saveFolder = null;
	// The MD5 of each file, in file order, once validateMD5 has accepted them.
	private String[] md5s = null;
	// Indexes (Integer) of whole files waiting for the assembler.
	private Vector pendingFiles = new Vector();
	
	/**
	 * The root's manager: the files are at filePath/fileName and every packet is held.
	 */
	public FileManager(FileTransferInfo info, ClientManager manager) {
		amRoot = true;
		this.info = info;
		this.manager = manager;
		PacketMap map = new PacketMap(info.totalNumPackets());
		if (map.totalNumPackets > 0) {
			map.addPacketSet();
			map.setCurrentStartPacket(0);
			map.setCurrentEndPacket(map.totalNumPackets - 1);
		}
		mapManager = new MapManager(map);
	}
	
	/**
	 * A download's manager. The folders are the file set's own; the map manager exists only once
	 * prepareForTransfer has run.
	 */
	public FileManager(String tempFolder, String saveFolder, String saveName, ClientManager manager) {
		this.tempFolder = tempFolder;
		this.saveFolder = saveFolder;
		this.manager = manager;
	}
	
	public void setFileTransferInfo(FileTransferInfo info) {
		this.info = info;
	}
	
	/**
	 * Reads the map an earlier run left in the temp folder (a fresh one when there is none or it is
	 * for another number of packets), counts the bytes held and finds the files already moved to
	 * the save folder. Leaves the note not to edit the files in the save folder.
	 */
	public synchronized void prepareForTransfer() {
		new File(tempFolder).mkdirs();
		new File(saveFolder).mkdirs();
		try {
			FileOutputStream note = new FileOutputStream(new File(saveFolder, Constants.DO_NOT_EDIT_FILENAME));
			note.write(Constants.DO_NOT_EDIT_MESSAGE.getBytes());
			note.close();
		} catch (Exception e) {}
		
		PacketMap map = loadMap();
		totalBytesReceived = 0;
		for (int i = 0; i < info.numFiles; i++) {
			totalBytesReceived += countFileBytes(map, i);
			if (countFilePackets(map, i) == info.totalNumPackets(i)) {
				if (!tempFile(i).exists() && saveFile(i).exists())
					info.fileStatus[i] = STATUS_COMPLETE;
				else
					addPendingFile(i);
			}
		}
		mapManager = new MapManager(map);
	}
	
	public FileTransferInfo getInfo() {
		return info;
	}
	
	/**
	 * Null for a download until prepareForTransfer has run.
	 */
	public MapManager getMapManager() {
		return mapManager;
	}
	
	/**
	 * 0 until the transfer info has arrived.
	 */
	public long getPacketsRemaining() {
		if (mapManager == null) return 0;
		return mapManager.getPacketsRemaining();
	}
	
	/**
	 * Closes the reader's previous stream and opens one at the start of the packet. A download
	 * reads a file from its temp file, or from the save folder once it has moved there.
	 */
	public synchronized DataInputStream prepareRead(long packet, PacketReader reader, Thread thread) throws Exception {
		reader.closeIn();
		long[] position = info.getPacketPosition(packet);
		if (position == null) throw new Exception("No packet " + packet);
		int i = (int)position[0];
		File file;
		if (amRoot)
			file = new File(info.filePath[i], info.fileName[i]);
		else {
			file = tempFile(i);
			if (!file.exists()) file = saveFile(i);
		}
		FileInputStream in = new FileInputStream(file);
		in.getChannel().position(position[1] * Constants.PACKET_SIZE);
		reader.currentFile = info.fileName[i];
		reader.lastReadPacket = packet;
		return new DataInputStream(new BufferedInputStream(in));
	}
	
	/**
	 * Closes the writer's previous stream and opens the packet's temp file at the packet.
	 */
	public synchronized DataOutputStream prepareWrite(long packet, PacketWriter writer) throws Exception {
		writer.closeOut();
		long[] position = info.getPacketPosition(packet);
		if (position == null) throw new Exception("No packet " + packet);
		int i = (int)position[0];
		RandomAccessFile file = new RandomAccessFile(tempFile(i), "rw");
		file.seek(position[1] * Constants.PACKET_SIZE);
		writer.currentFile = info.fileName[i];
		writer.lastWrittenPacket = packet;
		return new DataOutputStream(Channels.newOutputStream(file.getChannel()));
	}
	
	/**
	 * Called once the packet's bytes are written and flushed: the packet joins the map (saved to
	 * the temp folder), its bytes the total, and a file it makes whole goes to the assembler.
	 */
	public void writeComplete(long packet) {
		boolean fileWhole = false;
		synchronized (this) {
			boolean alreadyHeld = mapManager.includesPacket(packet);
			// Also clears the packet's pending mark.
			mapManager.addPacket(packet);
			if (alreadyHeld) return;
			totalBytesReceived += info.getPacketSize(packet);
			saveMap();
			int i = info.getFileIndex(packet);
			if (countFilePackets(mapManager.getCopyOfMap(), i) == info.totalNumPackets(i))
				fileWhole = addPendingFile(i);
		}
		manager.updateByteCount(totalBytesReceived);
		if (fileWhole)
			notifyAssembler();
	}
	
	/**
	 * A reader or writer has closed its stream on the file. Some systems will not move a file that
	 * is open, so a whole file waiting for the assembler gets another try.
	 */
	public void finishedWithFile(String name) {
		boolean waiting = false;
		synchronized (this) {
			for (int c = 0; c < pendingFiles.size(); c++)
				if (Common.equalStrings(info.fileName[((Integer)pendingFiles.elementAt(c)).intValue()], name))
					waiting = true;
		}
		if (waiting)
			notifyAssembler();
	}
	
	/**
	 * encodedMd5s is FileSetInfo.encodeMD5's form, "md5|md5|...|". True when the MD5 of the
	 * joined sums is the id of the file set being downloaded; the sums are then kept for checking
	 * the assembled files.
	 */
	public boolean validateMD5(String encodedMd5s) {
		String[] tokens = Common.tokenize(encodedMd5s);
		String[] sums = new String[info.numFiles];
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < info.numFiles; i++) {
			sums[i] = tokens[i];
			joined.append(tokens[i]);
		}
		if (!MD5_2.getMD5(joined.toString()).equals(manager.getObjectId()))
			return false;
		synchronized (this) {
			md5s = sums;
		}
		return true;
	}
	
	/**
	 * Queues every whole file not yet assembled. True when any file is waiting.
	 */
	public synchronized boolean checkForFilesReadyToAssemble() {
		if (mapManager == null) return false;
		PacketMap map = mapManager.getCopyOfMap();
		for (int i = 0; i < info.numFiles; i++)
			if (countFilePackets(map, i) == info.totalNumPackets(i))
				addPendingFile(i);
		return !pendingFiles.isEmpty();
	}
	
	/**
	 * Checks each waiting file's MD5 and moves it into the save folder. A file that cannot move
	 * now stays queued; one whose MD5 is wrong is left in the temp folder and marked.
	 */
	public void assemblePendingFiles(AssembleThread thread) {
		Object[] files;
		synchronized (this) {
			if (md5s == null) return;
			files = pendingFiles.toArray();
		}
		for (int c = 0; c < files.length; c++) {
			int i = ((Integer)files[c]).intValue();
			String md5 = null;
			try {
				md5 = MD5_2.getMD5(tempFile(i), null);
			} catch (Exception e) {}
			synchronized (this) {
				if (!md5s[i].equals(md5)) {
					pendingFiles.removeElement(files[c]);
					info.fileStatus[i] = STATUS_MD5_MISMATCH;
					continue;
				}
				try {
					Files.move(tempFile(i).toPath(), saveFile(i).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					continue;
				}
				pendingFiles.removeElement(files[c]);
				info.fileStatus[i] = STATUS_COMPLETE;
			}
		}
	}
	
	/**
	 * Forgets the files still queued; their temp files stay, for a later run.
	 */
	public synchronized void deleteAllPending() {
		pendingFiles.removeAllElements();
	}
	
	public synchronized boolean allFilesSuccessfullyAssembled() {
		if (info == null) return false;
		for (int i = 0; i < info.numFiles; i++)
			if (!STATUS_COMPLETE.equals(info.fileStatus[i]))
				return false;
		return true;
	}
	
	/**
	 * Hashes the files in the save folder now, so a file changed since assembly fails.
	 */
	public boolean allMD5sMatch() {
		if (info == null || md5s == null) return false;
		for (int i = 0; i < info.numFiles; i++) {
			try {
				if (!md5s[i].equals(MD5_2.getMD5(saveFile(i), null)))
					return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes the temp folder with its map and temp files, and the note in the save folder.
	 */
	public void removeTempFolder() {
		Common.deleteDownloadDir(tempFolder);
		new File(saveFolder, Constants.DO_NOT_EDIT_FILENAME).delete();
	}
	
	public int getNumFiles() {
		if (info == null) return 0;
		return info.numFiles;
	}
	
	public String getFileName(int i) {
		return info.fileName[i];
	}
	
	public long getFileSize(int i) {
		return info.fileSize[i];
	}
	
	public int getFilePercent(int i) {
		if (mapManager == null) return 0;
		PacketMap map = mapManager.getCopyOfMap();
		if (info.fileSize[i] == 0)
			return (countFilePackets(map, i) > 0) ? 100 : 0;
		return (int)(countFileBytes(map, i) * 100 / info.fileSize[i]);
	}
	
	public String getFileStatus(int i) {
		return info.fileStatus[i];
	}
	
	//---------------------------------------------------------------------------------------------
	
	private File tempFile(int i) {
		return new File(tempFolder, info.fileName[i] + TEMP_EXTENSION);
	}
	
	private File saveFile(int i) {
		return new File(saveFolder, info.fileName[i]);
	}
	
	/**
	 * Queues a whole file unless it is queued or done already. True when it was queued now.
	 */
	private synchronized boolean addPendingFile(int i) {
		Integer index = new Integer(i);
		if (STATUS_COMPLETE.equals(info.fileStatus[i]) || pendingFiles.contains(index))
			return false;
		pendingFiles.addElement(index);
		info.fileStatus[i] = STATUS_ASSEMBLING;
		return true;
	}
	
	/**
	 * ClientManager.notifyAssembler throws while no assembler runs; the file is then found by the
	 * assembler's final check.
	 */
	private void notifyAssembler() {
		try {
			manager.notifyAssembler();
		} catch (Exception e) {}
	}
	
	private long countFilePackets(PacketMap map, int i) {
		long first = info.getFileStartPacketNum(i);
		long last = info.getFileFinishPacketNum(i);
		long count = 0;
		for (int s = 0; s < map.numPacketSets; s++) {
			long from = Math.max(first, map.startPacket[s]);
			long to = Math.min(last, map.endPacket[s]);
			if (to >= from) count += to - from + 1;
		}
		return count;
	}
	
	private long countFileBytes(PacketMap map, int i) {
		long count = countFilePackets(map, i);
		if (count == 0) return 0;
		long last = info.getFileFinishPacketNum(i);
		// Only a file's last packet is short.
		if (map.includesPacket(last))
			return (count - 1) * Constants.PACKET_SIZE + info.getPacketSize(last);
		return count * Constants.PACKET_SIZE;
	}
	
	private PacketMap loadMap() {
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(tempFolder, MAP_FILENAME)));
			String encoded = in.readLine();
			in.close();
			PacketMap map = new PacketMap(encoded);
			if (map.totalNumPackets == info.totalNumPackets()) return map;
		} catch (Exception e) {}
		return new PacketMap(info.totalNumPackets());
	}
	
	private void saveMap() {
		try {
			FileOutputStream out = new FileOutputStream(new File(tempFolder, MAP_FILENAME));
			out.write(mapManager.encodeMap().getBytes());
			out.close();
		} catch (Exception e) {}
	}
}
