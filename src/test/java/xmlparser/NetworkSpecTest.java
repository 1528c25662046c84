/*
 * Loads the LIVE MUSIC spec from network_specs.xml and drives it through the input, query and
 * web-site panels that NetworkSpec builds. The input tests fill, validate, encode and read back
 * values, check the generated file-set name, and check the attributes guessed from a file name.
 * The query test sets widgets it finds by their order in the panel, then checks
 * `SearchParamSet.matches` against attribute sets built from XML. The last test, skipped without a
 * display, checks that a ChoiceParamInputGui reports to its AutoPopulator when focus leaves the
 * combo.
 */
package xmlparser;

import static org.junit.Assert.*;

import furi.Cfg;
import furi.ServiceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The LIVE MUSIC spec of the data file, through NetworkSpec's panels. */
public class NetworkSpecTest
{
  @BeforeClass
  public static void settings() throws Exception
  {
    // The auto populator that tryAutoGenAttributes calls reads its lookup address from the
    // settings: keep it on a closed loopback port.
    if (ServiceManager.sCfg == null)
      ServiceManager.sCfg = new Cfg(new File(System.getProperty("java.io.tmpdir"), "xmlparser-test.cfg"), true, true);
    // Set even when another test class already left a Cfg in place, since `sCfg` is static.
    ServiceManager.sCfg.mShowLookupServer = "127.0.0.1:1";
  }

  static NetworkSpec loadSpec() throws Exception
  {
    InputStream in = NetworkSpec.class.getResourceAsStream("/network_specs.xml");
    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    in.close();
    // The text may hold several root elements; each is wrapped in a NetworkSpec, and the first of
    // type LIVE MUSIC is returned.
    Vector roots = XmlObject.parse(text);
    for (int i = 0; i < roots.size(); i++)
    {
      NetworkSpec spec = new NetworkSpec((XmlObject)roots.elementAt(i));
      if (spec.getNetworkType().equals("LIVE MUSIC"))
        return spec;
    }
    throw new AssertionError("no LIVE MUSIC spec");
  }

  /**
   * Depth-first, each parent before its children, in `getComponents` order, so list indices follow
   * the panel's layout. A match is still searched for nested matches.
   */
  static <T> List<T> find(Container c, Class<T> type, List<T> out)
  {
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child))
        out.add(type.cast(child));
      if (child instanceof Container)
        find((Container)child, type, out);
    }
    return out;
  }

  @Test
  public void specLoadsWithItsParamsAndSites() throws Exception
  {
    NetworkSpec spec = loadSpec();
    // Params come in spec order with Band Name first; Date and Format have their own param
    // classes.
    assertEquals(4, spec.numParams());
    assertEquals("Band Name", spec.getParam(0).getName());
    assertTrue(spec.getParam("Date") instanceof DateParam);
    assertTrue(spec.getParam("Format") instanceof ChoiceParam);
    // `getIdValue` maps display text to the stored id, and `getDisplayValue` maps back.
    assertEquals("FLAC16", spec.getIdValue("FLAC 16-bit"));
    assertEquals("Shorten", spec.getDisplayValue("SHN"));
    // Reads the first JTable of the site panel, which has two rows with URLs in column 1.
    JTable table = find(spec.createWebSitePanel(), JTable.class, new ArrayList<>()).get(0);
    assertEquals(2, table.getRowCount());
    assertTrue(((String)table.getValueAt(0, 1)).startsWith("http"));
  }

  @Test
  public void inputValuesEncodeAndReadBack() throws Exception
  {
    NetworkSpec spec = loadSpec();
    spec.createInputPanel(8, null);
    spec.updateAttributes(new String[] {"Band Name", "Date", "Setlist", "Format"},
                          new String[] {"Tom & Jerry", "07041999", "a < b, c", "MP3"});
    assertNull(spec.validateInputs());
    String enc = spec.encodeInputValues();
    // Worked example: "Tom & Jerry" is lower-cased, the date 07041999 becomes 1999-07-04, and
    // format MP3 gives ".mp3".
    assertEquals("tom & jerry1999-07-04.mp3", spec.generateFileSetName());

    // Emptying the fields makes the reads below prove that `setAttributeValues` restores them from
    // `enc`.
    spec.clearInputSelections();
    assertEquals("", spec.getInputValue("Band Name"));
    spec.setAttributeValues(enc);
    assertEquals("Tom & Jerry", spec.getInputValue("Band Name"));
    assertEquals("07041999", spec.getInputValue("Date"));
    assertEquals("a < b, c", spec.getInputValue("Setlist"));
    assertEquals("MP3", spec.getInputValue("Format"));

    // The stored form of the attributes keeps the text as entered.
    AttributeSet set = SearchParamSet.generateAttributeSet(enc);
    assertEquals(4, set.size());
    assertEquals("Tom & Jerry", set.getDisplayValue("Band Name"));
    // `getXml` returns exactly the text the set was built from.
    assertEquals(enc, set.getXml());
    assertTrue(set.validateAttributes(spec));
    assertEquals("MP3", set.getDisplayValue("Format"));
  }

  @Test
  public void autoGenFillsBandDateAndFormat() throws Exception
  {
    NetworkSpec spec = loadSpec();
    spec.createInputPanel(8, null);
    spec.tryAutoGenAttributes("band1999-07-04.flac", new String[] {"flac"});
    assertEquals("band", spec.getInputValue("Band Name"));
    assertEquals("07041999", spec.getInputValue("Date"));
    assertEquals("FLAC16", spec.getInputValue("Format"));
  }

  @Test
  public void validateRefusesMissingRequiredAndBadValues() throws Exception
  {
    NetworkSpec spec = loadSpec();
    spec.createInputPanel(8, null);
    // Band Name is left unset. `validateInputs` returns the first problem as a message, and null
    // when all values pass.
    spec.updateAttributes(new String[] {"Date", "Format"}, new String[] {"07041999", "OGG"});
    assertEquals("Band Name is required.  Please enter a value.", spec.validateInputs());

    spec.setParamInputGuiValue("Band Name", "a|b");
    assertEquals("Band Name may not contain the pipe | character.  Please enter a different value.",
                 spec.validateInputs());
    spec.setParamInputGuiValue("Band Name", "x".repeat(81));
    // 81 characters is one over the 80 allowed.
    assertEquals("Band Name may not be longer than 80 characters.", spec.validateInputs());

    // A second `createInputPanel` builds new fields, and `validateInputs` reads from these. Band
    // Name is therefore entered again in field 0, with Date in field 1.
    List<JTextField> fields = find(spec.createInputPanel(8, null), JTextField.class, new ArrayList<>());
    fields.get(0).setText("band");
    fields.get(1).setText("July 4th 99");
    assertEquals("Date : Invalid date.  Note that the date format is YYYY-MM-DD.", spec.validateInputs());
  }

  @Test
  public void queryFromPanelMatchesByTypeOfEachParam() throws Exception
  {
    NetworkSpec spec = loadSpec();
    JPanel panel = spec.createQueryPanel();
    // Text fields: band, date start, date end, setlist; combos: date kind (After), format.
    List<JTextField> fields = find(panel, JTextField.class, new ArrayList<>());
    List<JComboBox> combos = find(panel, JComboBox.class, new ArrayList<>());
    // "AND" matches "The Band" below, so a part of the value is enough and case is ignored.
    fields.get(0).setText("AND");
    // With the date kind left on After, 07041999 matches and 12311998 does not.
    fields.get(1).setText("1999-01-01");
    combos.get(1).setSelectedItem("FLAC 16-bit");

    SearchParamSet q = new SearchParamSet(encodeQuery(spec));
    assertEquals("LIVE MUSIC", q.getNetworkType());

    // A match needs network type, band, date and format to agree. Each false case changes one of
    // them, and the last one has no Date or Format at all.
    assertTrue(q.matches("LIVE MUSIC", set("The Band", "07041999", "FLAC16"), spec));
    assertFalse(q.matches("LIVE VIDEO", set("The Band", "07041999", "FLAC16"), spec));
    assertFalse(q.matches("LIVE MUSIC", set("The Who", "07041999", "FLAC16"), spec));
    assertFalse(q.matches("LIVE MUSIC", set("The Band", "12311998", "FLAC16"), spec));
    assertFalse(q.matches("LIVE MUSIC", set("The Band", "07041999", "MP3"), spec));
    assertFalse(q.matches("LIVE MUSIC", SearchParamSet.generateAttributeSet(
        "<k><l><m>Band Name</m><n>The Band</n></l></k>"), spec));

    // A closed range: 01-01-1999 up to 07-03-1999 leaves out the 4th.
    combos.get(0).setSelectedIndex(2);
    fields.get(2).setText("1999-07-03");
    SearchParamSet between = new SearchParamSet(encodeQuery(spec));
    assertFalse(between.matches("LIVE MUSIC", set("The Band", "07041999", "FLAC16"), spec));
    assertTrue(between.matches("LIVE MUSIC", set("The Band", "07031999", "FLAC16"), spec));
  }

  private static String encodeQuery(NetworkSpec spec) throws Exception
  {
    return spec.encodeQueryValues(false);
  }

  private static AttributeSet set(String band, String date, String format)
  {
    // Dates in attribute sets are MMDDYYYY text, the form the input panel reads back.
    return SearchParamSet.generateAttributeSet("<k><l><m>Band Name</m><n>" + band + "</n></l><l><m>Date</m><n>"
        + date + "</n></l><l><m>Format</m><n>" + format + "</n></l></k>");
  }

  @Test
  public void choiceTellsTheAutoPopulatorWhenFocusLeaves() throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    NetworkSpec spec = loadSpec();
    List<String> changed = new Vector<>();
    // Records each attribute name passed to `attributeChanged` instead of starting a lookup.
    ChoiceParamInputGui gui = new ChoiceParamInputGui((ChoiceParam)spec.getParam("Format"), new AutoPopulator(spec, null)
    {
      public void attributeChanged(String attrName) { changed.add(attrName); }
    });
    JComboBox combo = find(gui, JComboBox.class, new ArrayList<>()).get(0);
    JTextField next = new JTextField(10);
    JFrame frame = new JFrame();
    try
    {
      SwingUtilities.invokeAndWait(() -> {
        frame.getContentPane().add(gui, BorderLayout.NORTH);
        frame.getContentPane().add(next, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
      });
      awaitFocus(combo);
      // Choosing MP3 while the combo has focus is not reported yet; the report comes only when
      // focus moves to `next`.
      SwingUtilities.invokeAndWait(() -> combo.setSelectedItem("MP3"));
      awaitFocus(next);
      // An empty task drains the event queue, so the focus-lost handling has run before the check.
      SwingUtilities.invokeAndWait(() -> {});
      assertEquals(List.of("Format"), changed);
    }
    finally
    {
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }

  /**
   * Asks for focus again every 50 ms for up to 5 s, because the window grants focus
   * asynchronously; the test fails if focus never arrives.
   */
  private static void awaitFocus(Component c) throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (!c.isFocusOwner() && System.currentTimeMillis() < end)
    {
      SwingUtilities.invokeAndWait(() -> c.requestFocusInWindow());
      Thread.sleep(50);
    }
    assertTrue("no focus", c.isFocusOwner());
  }
}
