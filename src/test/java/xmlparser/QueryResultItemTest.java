/*
 * Checks QueryResultItem's XML form. Every field of a filled item survives `getXml` and the
 * parsing constructor, and two items in one text parse as separate roots. The tests also follow
 * `needsHostUpdate` through a host list and an error count, and expect XmlException from malformed
 * text.
 */
package xmlparser;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class QueryResultItemTest
{
  @Test
  public void resultSurvivesItsXmlRoundTrip() throws Exception
  {
    QueryResultItem item = new QueryResultItem();
    item.id = "0123456789abcdef0123456789abcdef";
    item.name = "tom & jerry1999-07-04.flac16";
    item.size = "1234567";
    item.networkType = "LIVE MUSIC";
    item.signature = "sig";
    item.user = "admin";
    item.pcpIp = "127.0.0.1";
    item.openPort = "6346";
    item.pcpPort = "6346";
    item.speed = "2.0";
    item.remoteVer = "1.5.4";
    item.firewall = true;
    item.remoteId = "A1B2C3";
    // The "&" here and in the name checks that text is escaped and restored.
    item.remoteUserNick = "R&B fan";
    item.attributes = SearchParamSet.generateAttributeSet(
        "<k><l><m>Band Name</m><n>Tom & Jerry</n></l><l><m>Date</m><n>07041999</n></l></k>");

    String xml = item.getXml();
    assertEquals(-1, xml.indexOf('\n'));   // one line of furthur_info.cfg
    QueryResultItem back = new QueryResultItem(xml);
    assertEquals(xml, back.getXml());
    assertEquals(item.id, back.id);
    assertEquals(item.getName(), back.getName());
    // Worked example: the space, "&" and space of "tom & jerry" each become "_", giving
    // "tom___jerry".
    assertEquals("tom___jerry1999-07-04.flac16", back.getSaveName());
    assertEquals("LIVE MUSIC", back.networkType);
    assertEquals("1234567", back.size);
    assertEquals("6346", back.pcpPort);
    assertEquals("2.0", back.speed);
    assertTrue(back.firewall);
    assertEquals("R&B fan", back.remoteUserNick);
    // `saveLoc` was never set, so it reads back as null.
    assertNull(back.saveLoc);
    assertEquals("Tom & Jerry", back.attributes.getDisplayValue("Band Name"));

    // Several results in one text, read as the peer network reads them.
    Vector roots = XmlObject.parse(xml + " " + xml);
    assertEquals(2, roots.size());
    assertEquals(item.id, new QueryResultItem((XmlObject)roots.elementAt(1)).id);
  }

  @Test
  public void downloadStateAsksForHostsAfterAnError() throws Exception
  {
    QueryResultItem item = new QueryResultItem("<result><id>x</id><k></k></result>");
    // True with no host list, false once the list holds a host, and true again after an error.
    assertTrue(item.needsHostUpdate());
    item.hostList = new Vector();
    item.hostList.add(item);
    assertFalse(item.needsHostUpdate());
    item.incNumErrors();
    assertTrue(item.needsHostUpdate());
  }

  @Test
  public void badXmlIsRefused()
  {
    // Refused inputs: an unclosed element, an unterminated one, text before the root, an unquoted
    // attribute value, and a result with a name but no id.
    String[] bad = {"<k><l></k>", "<k>open", "text<k></k>", "<k a=b></k>",
                    "<result><name>n</name><k></k></result>"};
    for (String xml : bad)
    {
      try
      {
        new QueryResultItem(xml);
        fail(xml);
      }
      catch (XmlException e) {}
    }
  }
}
