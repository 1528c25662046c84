/*
 * Describes a set of up to 1000 files by name and size and lays one numbering of fixed-size
 * packets across them in file order, so file 0 owns the first packets, file 1 the next, and so on.
 * encodeInfo writes "count|name|size|...|setName|" and the String constructor parses that form
 * back through tokenize. Each packet lookup rebuilds the per-file start offsets by summing
 * totalNumPackets over the earlier files.
 */
package DataStructures;

import DataStructures.Supporting.Constants;

public class FileTransferInfo {
	public String[] filePath = null;
	public String[] fileName = null;
	public long[]  fileSize = null;
	public String[] fileStatus = null;
	public int numFiles = 0;
	public String fileSetName = null;
	
	public FileTransferInfo() {
		filePath = new String[1000];
		fileName = new String[1000];
		fileSize = new long[1000];
		fileStatus = new String[1000];
		for (int i = 0; i < 1000; i++) {
			filePath[i] = null;
			fileName[i] = null;
			fileSize[i] = 0;
			fileStatus[i] = "Incomplete";
		}
	}
	
	public FileTransferInfo(String info) {
		filePath = new String[1000];
		fileName = new String[1000];
		fileSize = new long[1000];
		fileStatus = new String[1000];
		String[] tokens = tokenize(info);
		numFiles = Integer.parseInt(tokens[0]);
		// Rejects counts that do not fit the 1000-slot arrays; tokens always has 2010 slots, so
		// the last check only caps numFiles further.
		if (numFiles < 0 || numFiles > fileName.length || 1 + 2 * numFiles >= tokens.length)
			throw new IllegalArgumentException("Invalid number of files: " + numFiles);
		for (int i = 1, j = 0; j < numFiles; j++) {
			filePath[j] = null;
			fileName[j] = tokens[i++];
			fileSize[j] = Long.parseLong(tokens[i++]);
			fileStatus[j] = "Incomplete";
		}
		// The token after the name/size pairs is the set name, e.g. "2|a|10|b|20|set|" gives
		// tokens[5] = "set".
		fileSetName = tokens[1 + 2 * numFiles];
	}
	
	public long totalNumPackets() {
		long totalNumPackets = 0;
		for (int i = 0; i < numFiles; i++) 
			totalNumPackets += totalNumPackets(i);
		return totalNumPackets;
	}
	
	public long totalNumPackets(int fileIndex) {
		// Ceiling division by PACKET_SIZE, written P here: a size of 2P+1 gives 2P/P+1 = 3, and a
		// zero-byte file gives -1/P+1 = 1 because Java division truncates toward zero.
		return ((fileSize[fileIndex] - 1) / Constants.PACKET_SIZE) + 1;
	}
	
	public long totalSize() {
		long totalSize = 0;
		for (int i = 0; i < numFiles; i++)
			totalSize += fileSize[i];
		return totalSize;
	}
	
		
	public int getPacketSize(long packetNum) {
		int startingPacket = 0;
		for (int i = 0; i < numFiles; i++) {			
			// Every packet before a file's last one is full-sized, and the last holds the
			// remainder, e.g. size 2P+1 leaves 1 byte for the third packet.
			if (packetNum < startingPacket + totalNumPackets(i) - 1)
				return Constants.PACKET_SIZE;
			else if (packetNum == startingPacket + totalNumPackets(i) - 1)
				return (int)(fileSize[i] - (Constants.PACKET_SIZE * (totalNumPackets(i)-1)));
			startingPacket += totalNumPackets(i);
		}
		// 0 for a packet number past the last file.
		return 0;
	}
	
	public int getFileIndex(long packetNum) {
		int startingPacket = 0;
		for (int i = 0; i < numFiles; i++) {			
			if (packetNum <= startingPacket + totalNumPackets(i) - 1)
				return i;
			startingPacket += totalNumPackets(i);
		}
		return -1;
	}
	
	public long[] getPacketPosition(long packetNum) {
		int startingPacket = 0;
		long startingByte = 0;
		long endingByte = 0;
		for (int i = 0; i < numFiles; i++) {			
			if (packetNum < startingPacket + totalNumPackets(i)) {
				// Gives {file index, packet offset within that file}, or null when packetNum lies
				// past all files.
				return new long[]{i, packetNum - startingPacket};
			}
			startingPacket += totalNumPackets(i);
		}
		return null;
	}
	
	public long getFileStartPacketNum(int fileIndex) {
		long startPacketNum = 0;
		for (int i = 0; i < fileIndex; i++)
			startPacketNum += totalNumPackets(i);
		return startPacketNum;
	}
	
	public long getFileFinishPacketNum(int fileIndex) {
		return getFileStartPacketNum(fileIndex) + totalNumPackets(fileIndex) - 1;
	}
	
	public String getName() {
		return fileSetName;
	}
	
	public String encodeInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(numFiles).append('|');
		for (int i = 0; i < numFiles; i++) {
			buffer.append(fileName[i]).append('|');
			buffer.append(fileSize[i]).append('|');
		}
		buffer.append(fileSetName).append('|');
		return buffer.toString();
	}
	
	private String[] tokenize(String encoded) {
		String[] tokens = new String[2010];
		int i = 0;
		while (true) {
			int bar = encoded.indexOf("|");
			// The last slot takes the whole rest of the string, bars included, so the array cannot
			// overflow; a trailing bar leaves an empty final token.
			if (bar < 0 || i == tokens.length - 1) {
				tokens[i] = encoded;
				break;
			} else {
				tokens[i] = encoded.substring(0, bar);
				encoded = encoded.substring(bar+1);
				i++;
			}
		}
		return tokens;
	}
}
