/*
 * Checks TableSorter, a view over a table model that keeps a mapping between view and model rows.
 * The sorter orders rows through the model's `compareRowsByColumn` when that call succeeds, and by
 * cell text when it throws. Clicks on the header of a SortedTable sort a column, and a second
 * click reverses the order. The tests also cover the two-way index mapping, catching up after a
 * model event or after a refresh of the sorter itself, and sorting the rows a
 * FurthurFileSetTableModel shows.
 */
package furi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import DataStructures.SortedTable;

import ServerGUI.FileSetInfo;
import ServerGUI.FurthurFileSetTableModel;

import java.awt.event.MouseEvent;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class TableSorterTest
{
	/** Column 0 holds numbers as text and is compared by the model; column 1 the model refuses. */
	public static class Model extends AbstractTableModel
	{
		/**
		 * Not final: the mapping test swaps in a new array to add or drop rows.
		 */
		String[][] rows;
		/**
		 * Counted so the header test can see that the sorter used the model's comparison rather
		 * than the cell text.
		 */
		int modelCompares = 0;

		Model(String[][] rows) { this.rows = rows; }
		public int getRowCount() { return rows.length; }
		public int getColumnCount() { return 2; }
		public Object getValueAt(int row, int col) { return rows[row][col]; }

		/**
		 * Compares column 0 as longs, so "9" < "10" < "100". Any other column throws, and the
		 * sorter falls back to comparing the text.
		 */
		public int compareRowsByColumn(int row1, int row2, int column) throws Exception
		{
			if (column != 0)
				throw new Exception();
			modelCompares++;
			return Long.compare(Long.parseLong(rows[row1][0]), Long.parseLong(rows[row2][0]));
		}
	}

	/**
	 * Reads a column through the sorter, so the array comes out in view order.
	 */
	private static String[] column(TableSorter sorter, int col)
	{
		String[] values = new String[sorter.getRowCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = (String) sorter.getValueAt(i, col);
		return values;
	}

	private static void clickHeader(JTableHeader header, int x)
	{
		// A single click (count 1) at x; y = 5 falls inside the header row.
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
	}

	@Test
	public void headerClickSortsOnceThroughTheModelsComparison()
	{
		Model model = new Model(new String[][] {{"9", "b"}, {"100", "a"}, {"10", "c"}});
		TableSorter sorter = new TableSorter(model);
		SortedTable table = new SortedTable(sorter);
		sorter.addMouseListenerToHeaderInTable(table);
		// Middle of the first column, so the click lands on column 0.
		int firstColumnX = table.getColumnModel().getColumn(0).getWidth() / 2;

		clickHeader(table.getTableHeader(), firstColumnX);
		// Numeric order from compareRowsByColumn, not the text order "10" < "100" < "9".
		assertArrayEquals(new String[] {"9", "10", "100"}, column(sorter, 0));
		assertEquals(true, model.modelCompares > 0);

		// A second click on the same column reverses the order.
		clickHeader(table.getTableHeader(), firstColumnX);
		assertArrayEquals(new String[] {"100", "10", "9"}, column(sorter, 0));
	}

	@Test
	public void columnTheModelCannotCompareSortsByCellText()
	{
		Model model = new Model(new String[][] {{"1", "b"}, {"2", "C"}, {"3", "a"}});
		TableSorter sorter = new TableSorter(model);

		// "a", "b", "C" comes out ascending, so the text comparison ignores case; a plain String
		// compare would put "C" first.
		sorter.sortOnColumn(1, true);
		assertArrayEquals(new String[] {"a", "b", "C"}, column(sorter, 1));
		sorter.sortOnColumn(1, false);
		assertArrayEquals(new String[] {"C", "b", "a"}, column(sorter, 1));
	}

	@Test
	public void rowsMapBothWaysAndFollowModelChanges()
	{
		Model model = new Model(new String[][] {{"30", "x"}, {"10", "y"}, {"20", "z"}});
		TableSorter sorter = new TableSorter(model);
		// Ascending on column 0 gives 10, 20, 30, which are model rows 1, 2 and 0.
		sorter.sortOnColumn(0, true);

		// View 0 holds "10", which is model row 1; view 2 holds "30", which is model row 0.
		assertEquals(1, sorter.convertRowIndexToModel(0));
		assertEquals(0, sorter.convertRowIndexToModel(2));
		for (int view = 0; view < 3; view++)
			assertEquals(view, sorter.convertRowIndexToView(sorter.convertRowIndexToModel(view)));

		// A row added to the model lands in its sorted place, and the mapping follows.
		model.rows = new String[][] {{"30", "x"}, {"10", "y"}, {"20", "z"}, {"5", "w"}};
		// The sorter hears this model event and sorts again. "5" is model row 3 and lands at view
		// 0, while model row 0 ("30") moves to view 3.
		model.fireTableDataChanged();
		assertArrayEquals(new String[] {"5", "10", "20", "30"}, column(sorter, 0));
		assertEquals(3, sorter.convertRowIndexToModel(0));
		assertEquals(3, sorter.convertRowIndexToView(0));

		// A model that removes a row without an event is caught up by a refresh of the sorter.
		model.rows = new String[][] {{"30", "x"}, {"10", "y"}};
		// With no model event, firing on the sorter itself makes it read the model again, now with
		// two rows.
		sorter.fireTableDataChanged();
		assertArrayEquals(new String[] {"10", "30"}, column(sorter, 0));
	}

	@Test
	public void fileSetsSortAmongTheRowsTheFilterShows()
	{
		// Four sets are added but the expected arrays have three names and no "video", so this
		// model shows only the LIVE MUSIC rows here.
		FurthurFileSetTableModel model = new FurthurFileSetTableModel();
		String[][] sets = {{"video", "LIVE VIDEO", "100", "400"}, {"a", "LIVE MUSIC", "3", "300"},
			{"b", "LIVE MUSIC", "1", "100"}, {"c", "LIVE MUSIC", "2", "200"}};
		for (String[] s : sets)
		{
			FileSetInfo set = new FileSetInfo();
			set.fileSetName = s[0];
			set.networkType = s[1];
			set.numTotalDownloads = Long.parseLong(s[2]);
			set.totalBytes = Long.parseLong(s[3]);
			model.add(set);
		}
		TableSorter sorter = new TableSorter(model);

		// The download counts 1, 2, 3 give the order b, c, a.
		sorter.sortOnColumn(7, true); // total uploads
		assertArrayEquals(new String[] {"b", "c", "a"}, column(sorter, 1));
		// Descending by size (300, 200, 100) gives a, c, b.
		sorter.sortOnColumn(4, false); // size
		assertArrayEquals(new String[] {"a", "c", "b"}, column(sorter, 1));
	}
}
