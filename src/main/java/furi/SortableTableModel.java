package furi;

import javax.swing.table.TableModel;

public interface SortableTableModel extends TableModel {
  //
  // SortedTable calls this once per header click with the model column, passing true (ascending)
  // on the first click of a column and false on the second.
  //
  public void sortOnColumn(int col, boolean ascending);
}
