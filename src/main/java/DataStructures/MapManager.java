/*
 * Guards one PacketMap of held packets behind a single monitor and keeps a separate list of packet
 * numbers marked pending, which are dropped when the packet is recorded. It builds maps to
 * advertise by merging the own map with up to two other maps through the identity union =
 * inverse(intersection of inverses), and it picks the next packet to send against a caller's map,
 * marking it there. Any failure while merging falls back to advertising the own map alone.
 */
package DataStructures;

import java.util.Vector;

public class MapManager {
	private PacketMap map = null;
	private Vector pendingPackets = new Vector();
	
	public MapManager(PacketMap mapIn) {
		map = mapIn;
	}
	
	public synchronized void addPacket(long packetNum) {
		map.addPacket(packetNum);
		// Recording a packet ends its pending state.
		removePendingPacket(packetNum);
	}
	
	public synchronized long getPacketsRemaining() {
		return map.totalNumPackets - map.countPacketsRecieved();
	}
	
	public synchronized boolean allPacketsReceived() {
		return map.allPacketsReceived();
	}
	
	public synchronized boolean includesPacket(long packetNum) {
		return map.includesPacket(packetNum);
	}
	
	public synchronized boolean isPendingPacket(long packetNum) {
		for (int i = 0; i < pendingPackets.size(); i++)
			if (((Long)pendingPackets.elementAt(i)).longValue() == packetNum)
				return true;
		return false;
	}
	
	public synchronized void setPendingPacket(long packetNum) {
		// Duplicates are not checked, and removePendingPacket drops one occurrence per call.
		pendingPackets.addElement(new Long(packetNum));
	}
	
	public synchronized void removePendingPacket(long packetNum) {
		for (int i = 0; i < pendingPackets.size(); i++) {
			if (((Long)pendingPackets.elementAt(i)).longValue() == packetNum) {
				pendingPackets.removeElementAt(i);
				break;
			}
		}
	}
	
	public synchronized long getTotalNumPackets() {
		return map.totalNumPackets;
	}
	
	public synchronized long countPacketsReceived () {
		return map.countPacketsRecieved();
	}
	
	/**
	 * otherMaps needs at least two slots; either slot may be null.
	 */
	public synchronized PacketMap generateReceivedPacketMap(PacketMap[] otherMaps) throws Exception {
		PacketMap receivedMap = generatePrivateReceivedPacketMap(otherMaps);
		// Null when the union is empty, as at transfer start.
		if (receivedMap == null) return new PacketMap(map.totalNumPackets);
		return receivedMap.copy();
	}
	
	private synchronized PacketMap generatePrivateReceivedPacketMap(PacketMap[] otherMaps) throws Exception {
		try {
			long totalNumPackets = map.totalNumPackets;
			// With no other map, only the own packets are advertised.
			if (otherMaps[0] == null && otherMaps[1] == null) {
				return PacketMap.simplify(this.map);
			} else if ((otherMaps[0] != null && otherMaps[1] == null) || (otherMaps[0] == null && otherMaps[1] != null)) {
				PacketMap unionMap = null;
				if (otherMaps[0] != null) unionMap = otherMaps[0];
				else unionMap = otherMaps[1];
				// Packets missing from both the other map and the own map; inverting them gives
				// the union of the two.
				PacketMap intersection = PacketMap.intersection(PacketMap.inverse(unionMap, totalNumPackets), 
						PacketMap.inverse(this.map, totalNumPackets));
				// When no packet is missing from both, the own map is returned rather than a full
				// union.
				if (intersection == null) return PacketMap.simplify(this.map);
				return PacketMap.inverse(intersection, totalNumPackets);
			} else {
				PacketMap doubleIntersection = PacketMap.intersection(PacketMap.intersection(
						PacketMap.inverse(otherMaps[0], totalNumPackets), PacketMap.inverse(otherMaps[1], totalNumPackets)), 
						PacketMap.inverse(this.map, totalNumPackets));
				// Some packet is missing from all three maps, so the union of all three is
				// advertised.
				if (doubleIntersection != null) return PacketMap.inverse(doubleIntersection, totalNumPackets);
				
				PacketMap[] unionIntersections = new PacketMap[2];
				// Each entry holds the own packets that the matching other map lacks.
				unionIntersections[0] = PacketMap.intersection(PacketMap.inverse(otherMaps[0], 
						totalNumPackets), this.map);
				unionIntersections[1] = PacketMap.intersection(PacketMap.inverse(otherMaps[1], 
						totalNumPackets), this.map);
				if (unionIntersections[0] != null && unionIntersections[1] != null) return PacketMap.simplify(this.map);
				else if ((unionIntersections[0] == null && unionIntersections[1] != null) || 
						(unionIntersections[0] != null && unionIntersections[1] == null)) {
					// Exactly one other map already contains every own packet, and the union of
					// the own map with that covering map is returned.
					if (unionIntersections[0] == null) 
						return PacketMap.inverse(PacketMap.intersection(
								PacketMap.inverse(otherMaps[0], totalNumPackets), 
								PacketMap.inverse(this.map, totalNumPackets)), totalNumPackets);
					else return PacketMap.inverse(PacketMap.intersection(
							PacketMap.inverse(otherMaps[1], totalNumPackets), 
							PacketMap.inverse(this.map, totalNumPackets)), totalNumPackets);
				} else throw new Exception("reposition");
		
			}
		} catch (Exception e) {
			// Reached both from the "reposition" case, where each other map contains every own
			// packet, and from any failure, such as a null from inverse reaching a later call.
			return PacketMap.simplify(this.map);
		}
	}
	
	public synchronized PacketMap getCopyOfMap() {
		return map.copy();
	}
	
	public synchronized long initNewSegment(FileTransferInfo fileInfo, long excludePacket) {
		return map.initNewSegment(fileInfo, excludePacket);
	}
	
	public synchronized long determineNextPacket(PacketMap currentMap, boolean streaming) {
		if (streaming)
			return determineNextStreamingPacket(currentMap);
		else
			return determineNextStaticPacket(currentMap);
	}
	
	private synchronized long determineNextStaticPacket(PacketMap currentMap) {
		long nextPacket;
		// The own packets that the caller's map lacks; null when there are none.
		PacketMap desiredPacketMap = PacketMap.intersection(map, PacketMap.inverse(currentMap,map.totalNumPackets));
		if (desiredPacketMap != null) {
			nextPacket = desiredPacketMap.getNextIncludedPacket(0);
			// Marks the chosen packet in the caller's map, so the next call moves on to a
			// different packet.
			currentMap.addPacket(nextPacket);
		} else return -1;
		return nextPacket;
	}
	
	private synchronized long determineNextStreamingPacket(PacketMap currentMap) {
		// In streaming mode only the packet right after the highest one in currentMap is offered,
		// and only if it is held here.
		long nextPacket = currentMap.getNextSequentialPacket();
		if (map.includesPacket(nextPacket)) {
			currentMap.addPacket(nextPacket);
		} else return -1;
		return nextPacket;
	}
	
	public synchronized void removePackets(long firstPacket, long lastPacket) {
		// removePackets returns a new map, so the field is replaced rather than edited.
		this.map = map.removePackets(firstPacket, lastPacket);
	}
	
	public synchronized String encodeMap() {
		return this.map.encodeData();
	}
}
