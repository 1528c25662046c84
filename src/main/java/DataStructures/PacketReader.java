/*
 * Holds the input stream that the file manager opens for a packet number; closeIn closes it and
 * reports currentFile finished, ignoring any failure.
 */
package DataStructures;

import java.io.DataInputStream;

public class PacketReader {
	FileManager fileManager = null;
	DataInputStream in = null;
	String currentFile = null;
	long lastReadPacket = -1;
	
	public PacketReader(FileManager fileManagerIn) {
		fileManager = fileManagerIn;
	}

	public DataInputStream prepareRead (long packetNumber, Thread thread) throws Exception {
		in = fileManager.prepareRead(packetNumber, this, thread);
		return in;
	}
	
	public void closeIn() {
		try {
			in.close();
			fileManager.finishedWithFile(currentFile);
		} catch (Exception e) {
		}
	}
}
