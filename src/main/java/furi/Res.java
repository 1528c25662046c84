package furi;

import javax.swing.ImageIcon;

public class Res {
  public static String getStr(String key) {throw new UnsupportedOperationException("issue 2");}
  public static ImageIcon getIcon(String key) {throw new UnsupportedOperationException("issue 2");}
}
