/*
 * Shows a vector of WebSite objects as a two-column table, reading the vector on every call, so
 * rows follow its current order.
 */
package xmlparser;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * One row per WebSite of the vector: its name, then its link.
 */
public class WebSiteTableModel extends AbstractTableModel
{
  private static final String[] COLUMN_NAMES = {"Web Site", "Address"};
  
  private Vector sites = null;
  
  public WebSiteTableModel(Vector sites)
  {
    this.sites = sites;
  }
  
  public int getRowCount()
  {
    return sites.size();
  }
  
  public int getColumnCount()
  {
    // Two columns, matching the two entries of COLUMN_NAMES.
    return 2;
  }
  
  public String getColumnName(int col)
  {
    return COLUMN_NAMES[col];
  }
  
  public Object getValueAt(int row, int col)
  {
    WebSite site = (WebSite)sites.elementAt(row);
    if (col == 0)
      return site.getName();
    // Any column other than 0 gives the link.
    return site.getLink();
  }
}
