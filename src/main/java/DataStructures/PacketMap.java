/*
 * Stores a set of packet numbers in [0, totalNumPackets) as ranges and provides set algebra over
 * them: intersection, inverse against the full range, and simplify, which rebuilds any map as
 * sorted, merged ranges. Maps built by addPacket can hold ranges out of order or side by side, so
 * the static operations simplify their inputs first and use totalNumPackets as the "no more
 * packets" sentinel. Maps travel as "sets|total|start|end|...|" text through encodeData and the
 * String constructor.
 */
package DataStructures;

import DataStructures.Supporting.Common;

/*
 * The packet sets are kept as two parallel arrays holding the start and end points of each
 * packet set, or in other words, a sequence of packets that is unbroken. This means, for
 * example, content packets 0 through 5 would be the packet set with start 0 and end 5.
 * A PacketMap is also used to show what packets are desired by a connection.
 */

public class PacketMap implements Cloneable {
	public int numPacketSets = 0;
	public long[] startPacket = null;
	public long[] endPacket = null;
	public long totalNumPackets = -1;
	
	public PacketMap(long totalNumPacketsIn) {
		startPacket = new long[10];
		endPacket = new long[10];
		totalNumPackets = totalNumPacketsIn;
	}
	
	public PacketMap(String encodedData) {
		numPacketSets = Integer.parseInt(encodedData.substring(0, encodedData.indexOf("|")));
		// 2n+2 tokens are needed, and the check compares that with the separator count plus one so
		// a short string fails before any token is read; e.g. "1|10|2|4|" has 4 bars, and 4+1 >= 4
		// passes.
		if (numPacketSets < 0 || (long)numPacketSets * 2 + 2 > countSeparators(encodedData) + 1)
			throw new IllegalArgumentException("Invalid number of packet sets: " + numPacketSets);
		// Rounding up to ten keeps the capacity addPacketSet expects; zero sets gives empty
		// arrays, which the first addPacketSet replaces.
		startPacket = new long[nextHighestMultipleOfTen(numPacketSets)];
		endPacket = new long[nextHighestMultipleOfTen(numPacketSets)];
		String[] tokens = Common.tokenize(encodedData, numPacketSets * 2 + 2);
		totalNumPackets = new Long(tokens[1]).longValue();
		for (int i = 0; i < numPacketSets; i++) {
			startPacket[i] = new Long(tokens[2 * i + 2]).longValue();
			endPacket[i] = new Long(tokens[2 * i + 3]).longValue();
		}
	}
	
	public synchronized void addPacketSet() {
		// Growth happens whenever the count is a multiple of ten, so the capacity must be at least
		// the count rounded up to ten.
		if (numPacketSets % 10 == 0) {
			long[] newStartPacket = new long[numPacketSets + 10];
			long[] newEndPacket = new long[numPacketSets + 10];
			for (int i = 0; i < numPacketSets; i++) {
				newStartPacket[i] = startPacket[i];
				newEndPacket[i] = endPacket[i];
			}
			startPacket = newStartPacket;
			endPacket = newEndPacket;
		}
		// The new last set keeps whatever values sat in that slot, so callers set both its start
		// and its end afterward.
		numPacketSets++;
	}
	
	protected synchronized long getCurrentStartPacket() {
		if (numPacketSets == 0)
			return -1;
		else
			return startPacket[numPacketSets - 1];
	}
	
	protected synchronized long getCurrentEndPacket() {
		if (numPacketSets == 0)
			return -1;
		else
			return endPacket[numPacketSets - 1];
	}	
	
	protected synchronized void setCurrentStartPacket(long packetNum) {
		if (numPacketSets > 0)
			startPacket[numPacketSets - 1] = packetNum;
	}
	
	protected void setCurrentEndPacket(long packetNum) {
		if (numPacketSets > 0)
			endPacket[numPacketSets - 1] = packetNum;
	}
	
	public synchronized boolean includesPacket(long packetNum) {
		return findPacket(packetNum) >= 0;
	}
	
	/**
	 * Linear scan that returns the first set containing the packet, or -1.
	 */
	public synchronized int findPacket(long packetNum) {
		for (int i = 0; i < numPacketSets; i++)
			if (startPacket[i] <= packetNum && packetNum <= endPacket[i])
				return i;
		return -1;
	}
	
	public synchronized long countPacketsRecieved() {
		long counter = 0;
		for (int i = 0; i < numPacketSets; i++) 
			counter += (endPacket[i] - startPacket[i] + 1);
		return counter;
	}
	
	/**
	 * Returns the packets present in both maps as ordered sets, or null when they share none or
	 * either map is null (as inverse gives for a full map). The range comes from rhs.totalNumPackets.
	 */
	public static PacketMap intersection(PacketMap rhs, PacketMap lhs) {
		if (rhs == null || lhs == null) return null;
		synchronized (rhs) {
			synchronized (lhs) {
				PacketMap simpleRhs = simplify(rhs);
				PacketMap simpleLhs = simplify(lhs);
		
				if (simpleRhs == null || simpleLhs == null) return null;
				long totalNumPackets = simpleRhs.totalNumPackets;
				long startPoint = 0, endPoint;
				PacketMap output = new PacketMap(totalNumPackets);
				// Example with total 20, rhs {0-5, 10-12} and lhs {3-11}: the first pass gives
				// start 3 and end 5, the next gives start 10 and end 11, then the start search
				// returns 20 and the loop stops, giving {3-5, 10-11}.
				while (startPoint < totalNumPackets) {
					startPoint = getStartIntersectionPoint(startPoint, simpleRhs, simpleLhs);
					endPoint = getEndIntersectionPoint(startPoint, simpleRhs, simpleLhs);
					if (startPoint < totalNumPackets) {
						output.addPacketSet();
						output.setCurrentStartPacket(startPoint);
						output.setCurrentEndPacket(endPoint);
					}
					startPoint = endPoint + 1;
				}
				if (output.numPacketSets == 0) return null;
				else return output;
			}
		}
	}
	
	private static long getStartIntersectionPoint(long startPoint, PacketMap rhs, PacketMap lhs) {
		long totalNumPackets = rhs.totalNumPackets;
		// When one map's next packet comes first, either the other map's next packet falls inside
		// that run and is the answer, or the search restarts just after that run.
		while (startPoint < totalNumPackets) {
			long rhsNextPacket = rhs.getNextIncludedPacket(startPoint);
			long lhsNextPacket = lhs.getNextIncludedPacket(startPoint);
			if (rhsNextPacket == totalNumPackets || lhsNextPacket == totalNumPackets) {
				return totalNumPackets;
			} else if (rhsNextPacket == lhsNextPacket) return rhsNextPacket;
			else if (rhsNextPacket < lhsNextPacket) {
				int rhsPacketSet = rhs.findPacket(rhsNextPacket);
				if (rhs.endPacket[rhsPacketSet] >= lhsNextPacket) return lhsNextPacket;
				else startPoint = rhs.endPacket[rhsPacketSet] + 1;
			} else {
				int lhsPacketSet = lhs.findPacket(lhsNextPacket);
				if (lhs.endPacket[lhsPacketSet] >= rhsNextPacket) return rhsNextPacket;
				else startPoint = lhs.endPacket[lhsPacketSet] + 1;
			}
		}
		return totalNumPackets;
	}
	
	private static long getEndIntersectionPoint(long startPoint, PacketMap rhs, PacketMap lhs) {
		long totalNumPackets = rhs.totalNumPackets;
		// Otherwise startPoint lies in a range of both maps, and the shorter of the two ranges
		// ends the shared run.
		if (startPoint == totalNumPackets) return totalNumPackets;
		int rhsPacketSet;
		int lhsPacketSet;
		rhsPacketSet = rhs.findPacket(startPoint);
		lhsPacketSet = lhs.findPacket(startPoint);
		if (rhs.endPacket[rhsPacketSet] <= lhs.endPacket[lhsPacketSet])
			return rhs.endPacket[rhsPacketSet];
		else
			return lhs.endPacket[lhsPacketSet];
	}
	
	public synchronized long getNextIncludedPacket(long packetNumber) {
		// Returns packetNumber itself if it is held, else the lowest range start above it, or
		// totalNumPackets when there is none.
		if (includesPacket(packetNumber)) return packetNumber;
		long nextHighestPacket = totalNumPackets;
		for (int i = 0; i < numPacketSets; i++)
			if (startPacket[i] >= packetNumber && startPacket[i] < nextHighestPacket)
				nextHighestPacket = startPacket[i];
		return nextHighestPacket;
	}
	
	private synchronized long getNextExcludedPacket(long packetNumber) {
		// Follows adjacent or overlapping ranges, so the result is the first missing packet at or
		// after packetNumber, or a value of at least totalNumPackets when none is missing.
		while (packetNumber < totalNumPackets) {
			int packetSet = findPacket(packetNumber);
			if (packetSet == -1) break;
			packetNumber = endPacket[packetSet] + 1;
		}
		return packetNumber;
	}
	
	public static PacketMap inverse(PacketMap packetMap, long totalNumPackets) {
		synchronized (packetMap) {
			PacketMap simplePacketMap = simplify(packetMap);
			if (simplePacketMap == null) {
				PacketMap allPackets = new PacketMap(totalNumPackets);
				allPackets.numPacketSets = 1;
				allPackets.startPacket[0] = 0;
				allPackets.endPacket[0] = totalNumPackets - 1;
				return allPackets;
			}
			PacketMap invertedMap = new PacketMap(totalNumPackets);
			long startPacket = 0;
			// Alternates between the next missing packet and the next held one, turning each
			// missing run into one range; an empty map yields the single range 0 to total-1.
			while (startPacket < totalNumPackets) {
				startPacket = simplePacketMap.getNextExcludedPacket(startPacket);
				long endPacket = simplePacketMap.getNextIncludedPacket(startPacket) - 1;
				if (startPacket < totalNumPackets) {
					invertedMap.addPacketSet();
					invertedMap.setCurrentStartPacket(startPacket);
					invertedMap.setCurrentEndPacket(endPacket);
				}
				startPacket = endPacket + 1;
			}
			// null means the map covers every packet.
			if (invertedMap.numPacketSets == 0) return null;
			else return invertedMap;
		}
	}

	public static PacketMap simplify(PacketMap oldMap) {
		synchronized (oldMap) {
			if (oldMap == null) return null;
			long totalNumPackets = oldMap.totalNumPackets;
			PacketMap newMap = new PacketMap(totalNumPackets);
			long packetNumber = 0;
			// Example: raw ranges {5-6, 0-2, 3-4} with total 10 merge into {0-6}, because the
			// excluded search from 0 hops through ends 2, 4 and 6 to 7.
			while (packetNumber < totalNumPackets) {
				packetNumber = oldMap.getNextIncludedPacket(packetNumber);
				if (packetNumber == totalNumPackets) break;
				long endPacket = oldMap.getNextExcludedPacket(packetNumber);
				newMap.addPacketSet();
				newMap.setCurrentStartPacket(packetNumber);
				newMap.setCurrentEndPacket(endPacket - 1);
				packetNumber = endPacket;
			}
			return newMap;
		}
	}
	
	public synchronized String encodeData() {
		String data = new String("");
		data += (numPacketSets + "|");
		data += (totalNumPackets + "|");
		for (int i = 0; i < numPacketSets; i++) {
			data += (startPacket[i] + "|");
			data += (endPacket[i] + "|");
		}
		return data;
	}
	
	private static long countSeparators(String encodedData) {
		long count = 0;
		for (int i = 0; i < encodedData.length(); i++)
			if (encodedData.charAt(i) == '|')
				count++;
		return count;
	}
	
	private static int nextHighestMultipleOfTen(int num) {
		if (num % 10 == 0) return num;
		else return 10 * ((num / 10) + 1);
	}
	
	public synchronized boolean allPacketsReceived() {
		return countPacketsRecieved() >= totalNumPackets;
	}
	
	public synchronized void addPacket(long packetNum) {
		// Out-of-range packets and packets already held are ignored.
		if (packetNum < 0 || packetNum >= totalNumPackets) return;
		if (includesPacket(packetNum)) return;
		// A range ending just before the packet is extended, but a range starting just after is
		// never joined, so adding 3, 5 and then 4 leaves {3-4} and {5-5} until simplify merges
		// them.
		for (int i = 0; i < numPacketSets; i++) {
			if (endPacket[i] == packetNum - 1) {
				endPacket[i] = packetNum;
				return;
			}
		}
		addPacketSet();		
		setCurrentEndPacket(packetNum);
		setCurrentStartPacket(packetNum);		
	}
	
	public synchronized long initNewSegment(FileTransferInfo fileInfo, long exceptionPacket) {
		try {
			int numFiles = fileInfo.numFiles;
			// Makes numFiles random picks of a file's first packet and returns the first pick that
			// is not held and is not exceptionPacket; files may repeat or be missed.
			for (int i = 0; i < numFiles; i++) {
				int fileIndex = (int)(Math.random() * numFiles);
				long initPacket = fileInfo.getFileStartPacketNum(fileIndex);
				if (!includesPacket(initPacket) && exceptionPacket != initPacket)
					return initPacket;
			}
		} catch (Exception e) {}
		// Exceptions above, such as from a null fileInfo, fall through to this random search.
		long output = -1;
		// Picks random packets until a missing one appears; exceptionPacket is not checked here,
		// and when every packet is held, the last pick, which is already held, is returned.
		while (true) {
			output = (long)(Math.random() * totalNumPackets);
			if (!includesPacket(output)) break;
			if (allPacketsReceived()) break;
		}
		return output;
	}
	
	public synchronized PacketMap copy() {
		try {
			return (PacketMap)clone();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns a new map without firstPacket to lastPacket and leaves this one untouched. On an
	 * exception it returns this map. An empty map is returned when nothing is left.
	 */
	public synchronized PacketMap removePackets(long firstPacket, long lastPacket) {
		try {
			PacketMap removeMap = new PacketMap(totalNumPackets);
			removeMap.addPacketSet();
			removeMap.setCurrentStartPacket(firstPacket);
			removeMap.setCurrentEndPacket(lastPacket);
			// Example with total 10, map {0-9} and removal of 3-5: the inverse is {0-2, 6-9}, and
			// the intersection keeps {0-2, 6-9}.
			PacketMap remainingMap = intersection(this, inverse(removeMap, totalNumPackets));
			if (remainingMap == null) return new PacketMap(totalNumPackets);
			return remainingMap;
		} catch (Exception e) {
			return this;
		}
	}
	
	public synchronized long getNextSequentialPacket() {
		// One past the highest range end, or 0 for an empty map.
		long num = 0;
		for (int i = 0; i < numPacketSets; i++)
			if (endPacket[i] >= num)
				num = endPacket[i] + 1;
		return num;
	}
}
