package furi;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web address in the desktop's browser. Failures throw, with a message the callers show.
 */
public class BrowserLauncher
{
	public static void openURL(String url)
	{
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			throw new UnsupportedOperationException("No desktop browser is available to open " + url);
		try
		{
			Desktop.getDesktop().browse(new URI(url.trim()));
		} catch (Exception e)
		{
			throw new IllegalStateException("Could not open " + url + ": " + e.getMessage(), e);
		}
	}

	public static void launchBrowser(String url)
	{
		openURL(url);
	}
}
