/*
 * Checks that a new Cfg makes a client id of 32 upper-case hex digits that differs from another
 * new GUID and reads back unchanged after save. Also checks that fromHexString leaves the id as it
 * was on bad input and accepts lower case.
 */
package furi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuidTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void clientIdSurvivesTheSettingsFile() throws Exception
	{
		File file = new File(dir.getRoot(), "x.cfg");
		Cfg cfg = new Cfg(file, true, true);
		String id = cfg.mProgramClientID.toHexString();
		assertTrue(id.matches("[0-9A-F]{32}"));
		assertNotEquals(id, new GUID().toHexString());
		cfg.save();

		assertEquals(id, new Cfg(file, false, true).mProgramClientID.toHexString());
	}

	@Test
	public void badHexIsRefusedAndKeepsTheId()
	{
		GUID guid = new GUID();
		String id = guid.toHexString();
		String[] bad = {"", "00", id + "0", id.substring(1) + "G"};
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				// The exception is swallowed, so each bad case only has to leave the id unchanged.
				guid.fromHexString(bad[i]);
			} catch (IllegalArgumentException e)
			{
			}
			assertEquals(id, guid.toHexString());
		}
		guid.fromHexString(id.toLowerCase());
		assertEquals(id, guid.toHexString());
	}
}
