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
}
