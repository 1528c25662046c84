package furi;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * The program's windows extend this frame; the statics serve its dialogs as well.
 */
public class BaseFrame extends JFrame
{
	//
	// The tip is only set when the settings ask for tooltips; otherwise any tip is cleared.
	//
	public static void setToolTipText(JComponent comp, String text)
	{
		if (ServiceManager.sCfg == null || ServiceManager.sCfg.mUIDisplayTooltip)
			comp.setToolTipText(text);
		else
			comp.setToolTipText(null);
	}

	//
	// Puts the window in the middle of the screen, moved by the offset.
	//
	public static void centerWindow(Window w, Point offset)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = w.getSize();
		w.setLocation(screen.width / 2 - size.width / 2 + offset.x,
			screen.height / 2 - size.height / 2 + offset.y);
	}
}
