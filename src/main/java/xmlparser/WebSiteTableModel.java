package xmlparser;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class WebSiteTableModel extends AbstractTableModel {
  public WebSiteTableModel(Vector sites) {}
  public int getRowCount() {throw new UnsupportedOperationException("issue 6");}
  public int getColumnCount() {return 2;}
  public Object getValueAt(int row, int col) {throw new UnsupportedOperationException("issue 6");}
}
