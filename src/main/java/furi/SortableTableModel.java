package furi;

import javax.swing.table.TableModel;

public interface SortableTableModel extends TableModel {
  public void sortOnColumn(int col, boolean reverse);
}
