package DataStructures;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The serving side's packet choice, as ChildHandler asks it for a child's request map.
 */
public class MapManagerTest {
	@Test
	public void requestMapHoldingEveryPacketGetsNoPacket() {
		MapManager held = new MapManager(new PacketMap("1|10|0|9|"));
		assertEquals(-1, held.determineNextPacket(new PacketMap("1|10|0|9|"), false));
		assertEquals(3, held.determineNextPacket(new PacketMap("2|10|0|2|4|9|"), false));
	}
	
	@Test
	public void receivedMapJoinsTheRequestMaps() throws Exception {
		MapManager empty = new MapManager(new PacketMap(10));
		assertEquals("0|10|", empty.generateReceivedPacketMap(
				new PacketMap[] {new PacketMap(10), new PacketMap(10)}).encodeData());
		assertEquals("0|10|", empty.generateReceivedPacketMap(
				new PacketMap[] {new PacketMap(10), null}).encodeData());
		// The three cover every packet and only the second request map holds all of ours.
		MapManager held = new MapManager(new PacketMap("1|10|0|2|"));
		assertEquals("1|10|0|4|", held.generateReceivedPacketMap(
				new PacketMap[] {new PacketMap("1|10|3|9|"), new PacketMap("1|10|0|4|")}).encodeData());
	}
	
	@Test
	public void removingEveryHeldPacketLeavesAnEmptyMap() {
		MapManager held = new MapManager(new PacketMap("1|10|0|4|"));
		held.removePackets(3, 9);
		assertEquals(3, held.countPacketsReceived());
		held.removePackets(0, 2);
		assertEquals(0, held.countPacketsReceived());
		held.addPacket(5);
		held.removePackets(0, 9);
		assertEquals("0|10|", held.encodeMap());
	}
}
