package furi;

import DataStructures.SortedTable;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel implements SortableTableModel {
  public TableSorter(TableModel model) {}
  public void addMouseListenerToHeaderInTable(SortedTable table) {throw new UnsupportedOperationException("issue 2");}
  public void sortOnColumn(int col, boolean reverse) {throw new UnsupportedOperationException("issue 2");}
  public int getRowCount() {throw new UnsupportedOperationException("issue 2");}
  public int getColumnCount() {throw new UnsupportedOperationException("issue 2");}
  public Object getValueAt(int row, int col) {throw new UnsupportedOperationException("issue 2");}
}
