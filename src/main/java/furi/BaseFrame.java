package furi;

import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class BaseFrame extends JFrame {
  public static void setToolTipText(JComponent comp, String text) {throw new UnsupportedOperationException("issue 7");}
  public static void centerWindow(Window w, Point offset) {throw new UnsupportedOperationException("issue 7");}
}
