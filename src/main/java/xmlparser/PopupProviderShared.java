/*
 * Supplies a context menu for the information of a shared file set.
 */
package xmlparser;

import ServerGUI.FileSetInfo;

import javax.swing.JPopupMenu;

public interface PopupProviderShared
{
  public JPopupMenu getPopup(FileSetInfo info);
}
