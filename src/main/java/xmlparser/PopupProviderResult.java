/*
 * Supplies a context menu for a query result item and handles a double click.
 */
package xmlparser;

import javax.swing.JPopupMenu;

public interface PopupProviderResult
{
  public JPopupMenu getPopup(QueryResultItem item);
  public void doubleClick();
}
