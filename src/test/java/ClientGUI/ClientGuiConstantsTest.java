/*
 * Checks two ClientGuiConstants tables: the speed-class names and the status text that
 * getStatusFromError picks for a code and id.
 */
package ClientGUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientGuiConstantsTest
{
	@Test
	public void sixSpeedClassesForTheSettingsDialog()
	{
		// PcpSettingsDialog maps combo indexes 0 to 5; PcpSettings defaults to index 4.
		assertEquals(6, ClientGuiConstants.SPEED_CLASS_NAME.length);
	}

	@Test
	public void code15IsToldApartByIdOtherCodesByCode()
	{
		// With code 15 the id decides: 207 gets its own text, while 202 and 227 share one. With
		// code 5, ids 204 and 503 match. The pair 3, 42 yields text containing "3-42".
		String full = ClientGuiConstants.getStatusFromError(15, 207);
		String noConnect = ClientGuiConstants.getStatusFromError(15, 202);
		assertNotEquals(full, noConnect);
		assertEquals(noConnect, ClientGuiConstants.getStatusFromError(15, 227));
		assertEquals(ClientGuiConstants.getStatusFromError(5, 204), ClientGuiConstants.getStatusFromError(5, 503));
		assertTrue(ClientGuiConstants.getStatusFromError(3, 42).contains("3-42"));
	}
}
