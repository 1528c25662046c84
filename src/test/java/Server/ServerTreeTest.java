/*
 * Checks ServerHandler's replies to client requests, first by calling addClient directly and then
 * over loopback sockets through ServerConnectionHandler. Each reply is a message type line, a
 * parameter count and the parameters, split on newlines here or read back as a Message.
 */
package Server;

import static org.junit.Assert.*;

import DataStructures.Message;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.FurthurServerMonitor;

import Socket.SocketExtraction;
import Socket.SocketHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;

import org.junit.Test;

public class ServerTreeTest {

	/**
	 * Stub monitor: client-count updates are dropped and encodeMD5 gives a fixed string.
	 */
	static class Monitor extends FurthurServerMonitor {
		public void updateClientCount(int newCount, long arrivalTime, boolean silence) {}
		public String encodeMD5() {return "md5";}
	}

	private static final String ROOT = "127.0.0.1_7000~7001_0.0_5";

	@Test
	public void requestIsAnsweredWithInsertOrRefusal() {
		ServerHandler s = new ServerHandler(7100, new Monitor());
		// With no root added yet the request gets WAI; after addRoot, version "1.0" gets VER where
		// "2.20" is accepted.
		assertEquals("WAI\n0\n", s.addClient("127.0.0.1_7010~7011_1.0_5", "", "2.20", false, "", "n", true));
		assertTrue(s.addRoot(ROOT, "1|a.txt|10|set|"));
		assertEquals("VER\n0\n", s.addClient("127.0.0.1_7010~7011_1.0_5", "", "1.0", false, "", "n", true));

		// the server adds the firewall tag; the root's only slot then holds a firewalled node
		String[] ins = s.addClient("127.0.0.1_7010~7011_1.0_5", "", "2.20", true, "", "nick", true).split("\n");
		// ins[1] is the parameter count, ins[2] the relay to the root and ins[7] the port given to
		// ServerHandler.
		assertEquals("INS", ins[0]);
		assertEquals("7", ins[1]);
		String[] relay = Common.extractValues(ins[2], 3);
		assertEquals(ROOT, relay[0]);
		assertEquals("F127.0.0.1_7010~7011_1.0_5", Common.decodeHeap(relay[3]).child[0].getData().getId());
		assertEquals("45034", ins[4]);
		assertEquals("F127.0.0.1_7010~7011_1.0_5", ins[5]);
		assertEquals("7100", ins[7]);

		// A second firewalled client gets NFS and a request with the final flag false gets SAD;
		// neither enters the heap, which holds just the root and the first client.
		assertEquals("NFS\n0\n", s.addClient("127.0.0.1_7030~7031_2.0_5", "", "2.20", true, "", "g", true));
		assertEquals("SAD", s.addClient("127.0.0.1_7040~7041_2.0_5", "", "2.20", false, "", "p", false).split("\n")[0]);
		assertEquals(2, s.h.getCurrentSize());
		assertEquals("[nick]", s.getNicks().toString());
		s.finishUp(false);
		assertEquals("NLS\n0\n", s.addClient("127.0.0.1_7050~7051_2.0_5", "", "2.20", false, "", "q", true));
	}

	/** One request over loopback, served as ServerSocketHandler serves it; the reply is acknowledged. */
	private static Message ask(ServerHandler s, ServerSocket ss, String text) throws Exception {
		SocketHandler client = new SocketHandler(null);
		client.connect("127.0.0.1", 1, ss.getLocalPort());
		SocketExtraction se = new SocketExtraction();
		se.socket = ss.accept();
		se.in = new DataInputStream(se.socket.getInputStream());
		se.out = new DataOutputStream(se.socket.getOutputStream());
		ServerConnectionHandler sch = new ServerConnectionHandler(s, new Monitor(), se, 0);
		sch.start();
		client.send(text);
		Message m = client.getMessage(5000);
		// After the OKB acknowledgement the handler thread is joined, so one request's handling
		// does not overlap the next on the same s.
		client.send("OKB\n0\n");
		sch.join(5000);
		client.close();
		return m;
	}

	/**
	 * Nine parameters: id, empty, version 2.20, two empty, nickname, Y, 0 and obj.
	 */
	private static String req(String id) {return "REQ\n9\n" + id + "\n\n2.20\n\n\nnick\nY\n0\nobj\n";}

	@Test
	public void requestAndDeleteOverLoopback() throws Exception {
		String a = "127.0.0.1_7010~7011_2.0_5", b = "127.0.0.1_7020~7021_1.0_5";
		ServerHandler s = new ServerHandler(7100, new Monitor());
		s.addRoot(ROOT, "1|a.txt|10|set|");
		try (ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			Message m = ask(s, ss, req(a));
			assertEquals("INS", m.messageType);
			assertEquals(ROOT, Common.extractValues(m.params[0], 3)[0]);
			m = ask(s, ss, req(b));
			assertEquals(a, Common.extractValues(m.params[0], 3)[0]);

			// DEL of a with b as second id moves b into the root's slot and answers AIN; DEL
			// naming b and the root answers SVD.
			m = ask(s, ss, "DEL\n2\n" + a + "\n" + b + "\n");
			assertEquals("AIN", m.messageType);
			String[] relay = Common.extractValues(m.params[0], 3);
			assertEquals(ROOT, relay[0]);
			assertEquals(b, Common.decodeHeap(relay[3]).child[0].getData().getId());
			assertEquals("SVD", ask(s, ss, "DEL\n2\n" + b + "\n" + ROOT + "\n").messageType);
		}
	}
}
