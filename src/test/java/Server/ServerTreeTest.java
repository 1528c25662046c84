package Server;

import static org.junit.Assert.*;

import DataStructures.Supporting.Common;
import DataStructures.Supporting.FurthurServerMonitor;

import org.junit.Test;

public class ServerTreeTest {

	static class Monitor extends FurthurServerMonitor {
		public void updateClientCount(int newCount, long arrivalTime, boolean silence) {}
		public String encodeMD5() {return "md5";}
	}

	private static final String ROOT = "127.0.0.1_7000~7001_0.0_5";

	@Test
	public void requestIsAnsweredWithInsertOrRefusal() {
		ServerHandler s = new ServerHandler(7100, new Monitor());
		assertEquals("WAI\n0\n", s.addClient("127.0.0.1_7010~7011_1.0_5", "", "2.20", false, "", "n", true));
		assertTrue(s.addRoot(ROOT, "1|a.txt|10|set|"));
		assertEquals("VER\n0\n", s.addClient("127.0.0.1_7010~7011_1.0_5", "", "1.0", false, "", "n", true));

		// the server adds the firewall tag; the root's only slot then holds a firewalled node
		String[] ins = s.addClient("127.0.0.1_7010~7011_1.0_5", "", "2.20", true, "", "nick", true).split("\n");
		assertEquals("INS", ins[0]);
		assertEquals("7", ins[1]);
		String[] relay = Common.extractValues(ins[2], 3);
		assertEquals(ROOT, relay[0]);
		assertEquals("F127.0.0.1_7010~7011_1.0_5", Common.decodeHeap(relay[3]).child[0].getData().getId());
		assertEquals("45034", ins[4]);
		assertEquals("F127.0.0.1_7010~7011_1.0_5", ins[5]);
		assertEquals("7100", ins[7]);

		assertEquals("NFS\n0\n", s.addClient("127.0.0.1_7030~7031_2.0_5", "", "2.20", true, "", "g", true));
		assertEquals("SAD", s.addClient("127.0.0.1_7040~7041_2.0_5", "", "2.20", false, "", "p", false).split("\n")[0]);
		assertEquals(2, s.h.getCurrentSize());
		assertEquals("[nick]", s.getNicks().toString());
		s.finishUp(false);
		assertEquals("NLS\n0\n", s.addClient("127.0.0.1_7050~7051_2.0_5", "", "2.20", false, "", "q", true));
	}
}
