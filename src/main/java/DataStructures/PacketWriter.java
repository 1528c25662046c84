/*
 * Wraps the output stream that the file manager opens for a packet and forwards completion and
 * status calls to it.
 */
package DataStructures;

import java.io.DataOutputStream;

public class PacketWriter {
	FileManager fileManager = null;
	DataOutputStream out = null;
	String currentFile = null;
	long lastWrittenPacket = -1;

	public PacketWriter(FileManager fileManagerIn) {
		fileManager = fileManagerIn;
	}
	
	public DataOutputStream prepareWrite(long packetNum) throws Exception {
		out = fileManager.prepareWrite(packetNum, this);
		return out;
	}
	
	public void writeComplete(long packetNum) {
		fileManager.writeComplete(packetNum);
	}
	
	public boolean allPacketsReceived() {
		return fileManager.getMapManager().allPacketsReceived();
	}
	
	public void closeOut() {
		try {
			// Flush has its own try, so the close and the finished report still run when flushing
			// fails.
			out.flush();
		} catch (Exception e) {
		}
		try {
			out.close();
			fileManager.finishedWithFile(currentFile);
		} catch (Exception e) {
		}
	}
}
