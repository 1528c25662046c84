package ServerGUI;

import javax.swing.table.AbstractTableModel;

/**
 * Abstract class containing standard table model functions.
 */
public abstract class PcpTableModel extends AbstractTableModel
{
	//standard table model methods
	public abstract String getColumnName(int column);
	/**
	 * May count only the rows a filter shows. getTotalRowCount counts every stored row.
	 */
	public abstract int getRowCount();
	public abstract int getTotalRowCount();
	public abstract int getColumnCount();
	public abstract Object getValueAt(int row, int column);
	public abstract boolean isCellEditable(int row, int column);
	public abstract void setValueAt(Object newValue, int row, int column);
	
	//extended methods
	public abstract boolean add(Object newObject);
	public abstract void removeRow(int row); //remove file and shift array to front
	/**
	 * Row arguments here are positions among the shown rows, which in a filtering model differ
	 * from storage positions.
	 */
	public abstract Object getRow(int row);
	public abstract void updateRow(int row, Object data);
	public abstract Object[] getArray();
	public abstract void sortArray();
	public abstract void clearList();
}
