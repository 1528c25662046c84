/*
 * Counter of written packets guarded by its own monitor, plus package-visible file name and start
 * packet fields.
 */
package DataStructures;

public class PacketSource {
	String fileName = null;
	long startPacket = -1;
	private long numPacketsWritten = 0;

	public synchronized void packetWritten() {
		numPacketsWritten++;
	}

	public synchronized long getNumPackets() {
		return numPacketsWritten;
	}

	public synchronized void setNumPackets(long packets) {
		numPacketsWritten = packets;
	}
}
