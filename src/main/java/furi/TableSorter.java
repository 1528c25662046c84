package furi;

import DataStructures.SortedTable;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of another table model in sorted order. Rows are compared with the wrapped
 * model's own compareRowsByColumn(int, int, int) where it has one; for a column that method
 * cannot compare (it throws), the cell values are compared instead. Ties keep the model's order.
 * Events of the wrapped model are passed on, and the order is kept up to date with the model.
 */
public class TableSorter extends AbstractTableModel implements SortableTableModel
{
	private TableModel mModel;

	// The wrapped model's compareRowsByColumn(int, int, int), or null when it has none.
	private Method mCompareRows = null;

	// View row to model row, and model row to view row.
	private int[] mModelRows = new int[0];
	private int[] mViewRows  = new int[0];

	// -1 while no column has been sorted, so rows keep the model's order.
	private int     mSortColumn = -1;
	private boolean mAscending  = true;

	public TableSorter(TableModel model)
	{
		mModel = model;
		try
		{
			Method m = model.getClass().getMethod("compareRowsByColumn", int.class, int.class, int.class);
			if (m.getReturnType() == int.class)
				mCompareRows = m;
		} catch (NoSuchMethodException e)
		{
		}

		model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				modelChanged(e);
			}
		});
		sort();
	}

	//
	// SortedTable already sorts this model once per header click, so nothing is added here: a
	// second header listener would sort every click twice.
	//
	public void addMouseListenerToHeaderInTable(SortedTable table)
	{}

	//
	// SortedTable passes true on the first click of a column (ascending) and false on the second.
	//
	public void sortOnColumn(int col, boolean ascending)
	{
		mSortColumn = col;
		mAscending  = ascending;
		fireTableDataChanged();
	}

	//
	// Every change announced through this model first brings the order up to date, so callers
	// that refresh the sorter directly see the model's current rows.
	//
	public void fireTableChanged(TableModelEvent e)
	{
		sort();
		super.fireTableChanged(e);
	}

	public int convertRowIndexToModel(int viewRow)
	{
		return mModelRows[viewRow];
	}

	public int convertRowIndexToView(int modelRow)
	{
		return mViewRows[modelRow];
	}

	public int getRowCount()
	{
		return mModelRows.length;
	}

	public int getColumnCount()
	{
		return mModel.getColumnCount();
	}

	public String getColumnName(int col)
	{
		return mModel.getColumnName(col);
	}

	public Class getColumnClass(int col)
	{
		return mModel.getColumnClass(col);
	}

	public Object getValueAt(int row, int col)
	{
		return mModel.getValueAt(mModelRows[row], col);
	}

	public boolean isCellEditable(int row, int col)
	{
		return mModel.isCellEditable(mModelRows[row], col);
	}

	public void setValueAt(Object value, int row, int col)
	{
		mModel.setValueAt(value, mModelRows[row], col);
	}

	//
	// Unsorted, rows keep their numbers, so the model's event is passed on as it is. Sorted, any
	// change may move rows, so the whole table is announced as changed.
	//
	private void modelChanged(TableModelEvent e)
	{
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else if (mSortColumn < 0)
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		else
			fireTableDataChanged();
	}

	private void sort()
	{
		int rows = mModel.getRowCount();
		Integer[] order = new Integer[rows];
		for (int i = 0; i < rows; i++)
			order[i] = Integer.valueOf(i);

		if (mSortColumn >= 0 && mSortColumn < mModel.getColumnCount())
		{
			try
			{
				Arrays.sort(order, new RowComparator(mCompareRows != null));
			} catch (ModelCannotCompare e)
			{
				Arrays.sort(order, new RowComparator(false));
			}
		}

		int[] modelRows = new int[rows];
		int[] viewRows  = new int[rows];
		for (int i = 0; i < rows; i++)
		{
			modelRows[i] = order[i].intValue();
			viewRows[modelRows[i]] = i;
		}
		mModelRows = modelRows;
		mViewRows  = viewRows;
	}

	private class RowComparator implements Comparator<Integer>
	{
		private final boolean mByModel;

		RowComparator(boolean byModel)
		{
			mByModel = byModel;
		}

		public int compare(Integer a, Integer b)
		{
			int row1 = mAscending ? a.intValue() : b.intValue();
			int row2 = mAscending ? b.intValue() : a.intValue();
			if (mByModel)
				return compareByModel(row1, row2);
			return compareValues(row1, row2);
		}
	}

	private static class ModelCannotCompare extends RuntimeException
	{}

	private int compareByModel(int row1, int row2)
	{
		try
		{
			return ((Integer) mCompareRows.invoke(mModel, row1, row2, mSortColumn)).intValue();
		} catch (Exception e)
		{
			// The model does not compare this column (or failed to); the whole sort is redone on
			// the cell values.
			throw new ModelCannotCompare();
		}
	}

	//
	// Empty cells first; values of one comparable kind by their own order; anything else by its
	// text, ignoring case.
	//
	private int compareValues(int row1, int row2)
	{
		Object v1 = mModel.getValueAt(row1, mSortColumn);
		Object v2 = mModel.getValueAt(row2, mSortColumn);
		if (v1 == null || v2 == null)
			return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		if (v1 instanceof Comparable && !(v1 instanceof String) && v1.getClass() == v2.getClass())
			return ((Comparable) v1).compareTo(v2);
		return v1.toString().compareToIgnoreCase(v2.toString());
	}
}
