package furi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The start's parts: a second copy asks the running one to show its window, the listener closes
 * a connection it cannot classify, and a listening port changed in the network setup takes
 * effect at the next start.
 */
public class StartTest
{
	private static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void secondCopyShowsTheRunningWindowAndUnknownLinesAreClosed() throws Exception
	{
		ServiceManager.sCfg = new Cfg(new File("start-test.cfg"), true, true);
		int port = freePort();
		Listener listener = new Listener(port);
		assertTrue(listener.bind());
		assertFalse(new Listener(port).bind());
		listener.start();
		MainFrame mainFrame = new MainFrame();
		new PcpNewServiceRequestManager(mainFrame, port).start();
		try
		{
			assertFalse(mainFrame.isVisible());
			ServiceManager.activateRunningCopy(port);
			for (int i = 0; i < 50 && !mainFrame.isVisible(); i++)
				Thread.sleep(100);
			assertTrue(mainFrame.isVisible());

			Socket socket = new Socket("127.0.0.1", port);
			socket.getOutputStream().write("HELLO THERE\nACT\n0\n".getBytes());
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			assertEquals(-1, in.read());
			socket.close();
		}
		finally
		{
			mainFrame.dispose();
			listener.shutdown();
		}
	}

	@Test
	public void changedListeningPortTakesEffectAtTheNextStart() throws Exception
	{
		File file = new File("port-test.cfg");
		Cfg cfg = new Cfg(file, true, true);
		int port = freePort();
		cfg.changedListeningPort = port;
		cfg.save();
		Cfg next = new Cfg(file, false, true);
		assertEquals(port, next.mListeningPort);
		assertEquals(-1, next.changedListeningPort);
	}

	// A first run takes the default filtered search hosts; a list the user cleared stays cleared.
	@Test
	public void firstRunTakesTheDefaultFilteredHosts() throws Exception
	{
		File file = new File("filter-test.cfg");
		Cfg cfg = new Cfg(file, true, true);
		assertEquals(Cfg.getDefaultFilteredHosts().size(), cfg.mFilteredSearchHosts.size());
		cfg.mFilteredSearchHosts.clear();
		cfg.save();
		assertEquals(0, new Cfg(file, false, true).mFilteredSearchHosts.size());
	}
}
