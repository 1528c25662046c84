/*
 * Opens help entries as a menu would and checks the first line each dialog shows; the test is
 * skipped without a display.
 */
package ServerGUI;

import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.Assume;
import org.junit.Test;

public class HelpTest
{
	/** Shows one help entry as a menu action would, reads the dialog's first line and presses OK. */
	private static String firstLineShown(int helpNum) throws Exception
	{
		// showHelp runs on the event thread, then the loop polls every 50 ms, for up to 10 s, for
		// a showing HelpDialog; it returns null if none appears, which makes the caller's
		// startsWith fail.
		EventQueue.invokeLater(() -> Help.showHelp(null, helpNum, false));
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof HelpDialog && w.isShowing())
				{
					Button ok = collect(w, Button.class);
					// invokeAndWait returns only after the OK press is handled; the label is then
					// read from the same window object.
					EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK")));
					return collect(w, Label.class).getText();
				}
		}
		return null;
	}

	private static <T> T collect(Container c, Class<T> type)
	{
		// Depth-first search that returns the first component of the type in layout order, or
		// null.
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && collect((Container)child, type) != null)
				return collect((Container)child, type);
		}
		return null;
	}

	@Test
	public void customSchedulerAndFileSetsShowTheirOwnHelp() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Help.initHelp();
		assertTrue(firstLineShown(Help.HELP_SCHEDULE_CUSTOM).startsWith("This feature schedules a file or file set"));
		assertTrue(firstLineShown(Help.HELP_FILE_SETS).startsWith("This window allows creation of a file set."));
	}
}
