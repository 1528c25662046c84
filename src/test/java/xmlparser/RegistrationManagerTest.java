/*
 * Starts the registration server from stubs/ as a child process working in a temporary folder and
 * points the shared ServiceManager.sCfg at its address. Each test then drives RegistrationManager
 * as a caller would: it starts a request, polls isWaiting until it clears, then reads getResult,
 * getKey or getMessage. The server-down test swaps the address and restores it.
 */
package xmlparser;

import static org.junit.Assert.*;

import furi.Cfg;
import furi.ServiceManager;

import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RegistrationManager against the registration stand-in, driven as PcpSettingsDialog drives it. */
public class RegistrationManagerTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static StandInServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // sCfg is static and shared, so it has to exist before the server address is written into it
    // and before any RegistrationManager is made.
    ServiceManager.sCfg = new Cfg(new File(tmp.getRoot(), "x.cfg"), true, true);
    // The server keeps registrations.properties in its working folder, so each run begins with no
    // nickname held.
    server = StandInServer.start("RegistrationServer", tmp.getRoot());
    ServiceManager.sCfg.mRegistrationServer = server.address;
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  private static RegistrationManager answered(RegistrationManager mgr) throws InterruptedException {
    // Polls every 20 ms for up to 10 s, then fails if still waiting; returning the manager lets
    // the calls chain.
    long end = System.currentTimeMillis() + 10000;
    while (mgr.isWaiting() && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertFalse("no answer", mgr.isWaiting());
    return mgr;
  }

  @Test
  public void registersThenChangesWithTheKey() throws Exception {
    RegistrationManager mgr = new RegistrationManager();
    mgr.registerNick("Alice");
    assertEquals("success", answered(mgr).getResult());
    String key = mgr.getKey();
    assertTrue(key != null && key.length() > 0);

    mgr = new RegistrationManager();
    mgr.changeNick("Alicia", key);
    assertEquals("success", answered(mgr).getResult());
    assertEquals(key, mgr.getKey());
  }

  @Test
  public void refusesAHeldNickAndAnUnknownKey() throws Exception {
    answered(newRegistration("Dave"));
    // The server matches nicknames without regard to case, so dave is refused while Dave is held
    // by another key.
    RegistrationManager mgr = answered(newRegistration("dave"));
    assertFalse(mgr.getResult().equals("success") || mgr.getResult().equals("notfound"));
    assertTrue(mgr.getMessage(), mgr.getMessage().contains("dave"));

    mgr = new RegistrationManager();
    mgr.changeNick("Erin", "0123456789abcdef");
    assertEquals("notfound", answered(mgr).getResult());
  }

  private static RegistrationManager newRegistration(String nick) {
    RegistrationManager mgr = new RegistrationManager();
    mgr.registerNick(nick);
    return mgr;
  }

  @Test
  public void staysWaitingWhenTheServerIsDown() throws Exception {
    String saved = ServiceManager.sCfg.mRegistrationServer;
    // Closing the socket frees the port with nothing listening on it, so the connection is
    // refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      ServiceManager.sCfg.mRegistrationServer = "127.0.0.1:" + closed.getLocalPort();
    }
    try {
      RegistrationManager mgr = newRegistration("Frank");
      // After 500 ms the test expects still no answer, which leaves the manager waiting.
      Thread.sleep(500);
      // The dialog's time-out then reports the server down.
      assertTrue(mgr.isWaiting());
    } finally {
      ServiceManager.sCfg.mRegistrationServer = saved;
    }
  }
}
