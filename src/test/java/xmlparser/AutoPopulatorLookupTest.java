/*
 * Tests LiveMusicAutoPopulator against a local lookup server started with a shows.txt file, whose
 * address goes into the Cfg before any test runs. One test has a file-name lookup fill the Setlist
 * while fields that already hold a value keep it. The other runs only with a display: changing
 * Band Name for a known show must open an ImageDialog, which the Editor closes at once, and a
 * setlist typed by hand must stay. The lookup fills fields asynchronously, so values are read on
 * the event thread.
 */
package xmlparser;

import static org.junit.Assert.*;

import furi.Cfg;
import furi.ServiceManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LiveMusicAutoPopulator against the show lookup stand-in and its shipped shows file. */
public class AutoPopulatorLookupTest {
  /**
   * A class rule gives one folder for the whole class, holding the Cfg and the server's files, and
   * deletes it afterwards.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static StandInServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    ServiceManager.sCfg = new Cfg(new File(tmp.getRoot(), "x.cfg"), true, true);
    // Started with a server name, the temporary folder and the path of the shows file. Its address
    // then goes into `mShowLookupServer`, where the populator reads it.
    server = StandInServer.start("ShowLookupServer", tmp.getRoot(),
        new File(StandInServer.stubsFolder(), "shows.txt").getPath());
    ServiceManager.sCfg.mShowLookupServer = server.address;
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  private static NetworkSpec liveMusicSpec() throws Exception {
    String text;
    // Read from the classpath root. The first spec of type LIVE MUSIC is returned.
    try (InputStream in = AutoPopulatorLookupTest.class.getResourceAsStream("/network_specs.xml")) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    for (Object elem : XmlObject.parse(text)) {
      NetworkSpec spec = new NetworkSpec((XmlObject) elem);
      if (spec.getNetworkType().equals("LIVE MUSIC"))
        return spec;
    }
    throw new AssertionError("no LIVE MUSIC spec");
  }

  private static String onEdt(NetworkSpec spec, String name) throws Exception {
    String[] value = new String[1];
    // `invokeAndWait` reads the Swing field on the event thread and waits for it. The one-element
    // array carries the value out of the lambda.
    SwingUtilities.invokeAndWait(() -> value[0] = spec.getInputValue(name));
    return value[0];
  }

  @Test
  public void fileNameLookupFillsTheSetlist() throws Exception {
    NetworkSpec spec = liveMusicSpec();
    // The input panel has to exist before `tryAutoGenAttributes` can fill its fields; no editor is
    // given.
    spec.createInputPanel(10, null);
    spec.tryAutoGenAttributes("somebandname1999-07-04.flac", new String[] {"flac"});

    // The answer arrives later, so this polls every 20 ms for up to 10 s until Setlist is
    // non-empty.
    long end = System.currentTimeMillis() + 10000;
    while (onEdt(spec, "Setlist").length() == 0 && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertEquals("Opening Tune, River Song > Long Jam > River Song, Night Walk; encore: Last Call",
        onEdt(spec, "Setlist"));
    // Fields already set keep what they hold ("Some Band Name" in the answer).
    assertEquals("somebandname", onEdt(spec, "Band Name"));
    // The file name's 1999-07-04 is stored as month, day, year: 07041999.
    assertEquals("07041999", onEdt(spec, "Date"));
  }

  /** The editor: ImageDialog needs its owner to be a JDialog. */
  static class Editor extends JDialog implements ImageDialogDisplayer {
    final CountDownLatch closed = new CountDownLatch(1);

    public void setImageDisplayDialog(JDialog dialog) {
      // Presses OK later on the event thread, so the dialog can finish showing before it closes.
      SwingUtilities.invokeLater(() -> ((ImageDialog) dialog).okButton.doClick());
    }

    public void imageDisplayDialogClosed() {
      closed.countDown();
    }
  }

  @Test
  public void showWithImageOpensTheImageDialog() throws Exception {
    // An image dialog needs a real display.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    NetworkSpec spec = liveMusicSpec();
    Editor editor = new Editor();
    spec.createInputPanel(10, editor);
    spec.setParamInputGuiValue("Band Name", "The Field Recorders");
    spec.setParamInputGuiValue("Date", "10312001");
    spec.setParamInputGuiValue("Setlist", "typed by hand");

    // Only Band Name is reported as changed; the test then waits up to 10 s for
    // `imageDisplayDialogClosed`.
    new LiveMusicAutoPopulator(spec, editor).attributeChanged("Band Name");
    assertTrue("image dialog not shown and closed", editor.closed.await(10, TimeUnit.SECONDS));
    assertEquals("typed by hand", onEdt(spec, "Setlist"));
    SwingUtilities.invokeAndWait(editor::dispose);
  }
}
