package DataStructures;

import furi.Res;
import furi.SortableTableModel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

//----------------------------------------------------------------------
public class SortedTable extends JTable {

	static ImageIcon SORTEDDOWN_ICON = Res.getIcon("Table.SortDownArrow");
	static ImageIcon SORTEDUP_ICON = Res.getIcon("Table.SortUpArrow");

	// The view column that was clicked the last time that the view got sorted.
	int m_sortedviewcolumn = -1;

	SortableTableModel model = null;

	/**
	 * Header clicks sort the model, and the header renderer draws the arrow on the last clicked
	 * view column.
	 */
	public SortedTable(SortableTableModel model) {
		super(model);
		setColumnSelectionAllowed(false);
		this.model = model;
		getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int viewIndex = getColumnModel().getColumnIndexAtX(e.getX());
					// The header position is a view index, but sorting needs the model index
					// because columns can be reordered. A click past every column gives -1 and is
					// ignored.
					int modelIndex = convertColumnIndexToModel(viewIndex);
					if (modelIndex < 0) {
						return;
					}

					// Only single clicks sort, so a double click sorts once.
					if (e.getClickCount() == 1) {
						// isReverseSort both reports and flips state, so it must run exactly once
						// per click.
						boolean sorttyp = isReverseSort(modelIndex);
						SortedTable.this.model.sortOnColumn(modelIndex, !sorttyp);

						// Remember which column index got clicked.
						m_sortedviewcolumn = viewIndex;

						getTableHeader().repaint();
					}
				}
			}
		);
		// The renderer needs this table to read the sorted column and the icon chosen by
		// isReverseSort.
		getTableHeader().setDefaultRenderer(new SortedHeaderRenderer(this));
	}

	public int getSortViewColumn() {
		return m_sortedviewcolumn;
	}

	static class SortedHeaderRenderer extends DefaultTableCellRenderer {

		private final SortedTable sortedTable;

		SortedHeaderRenderer(SortedTable table) {

			// Need a reference to the table in order to read
			// the sorted column and its icon.
			sortedTable = table;
		}

		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int rowIndex,
													   int vColIndex) {

			// Inherit the colors and font from the header component
			if (table != null) {
				java.awt.Component rendererComp = table.getTableHeader();

				if (rendererComp != null) {
					setForeground(rendererComp.getForeground());
					setBackground(rendererComp.getBackground());
					setFont(rendererComp.getFont());
				}
			}

			// Configure the component with the specified value
			setHorizontalTextPosition(SwingConstants.LEFT);
			setHorizontalAlignment(SwingConstants.LEFT);
			setIconTextGap(6);
			setText((value == null) ? "" : value.toString());

			// Set the icon if this column is selected.
			if (sortedTable.getSortViewColumn() == vColIndex) {
				// The icon was picked by isReverseSort before the header repaint.
				setIcon(sortedTable.icon);
			} else {
				setIcon(null);
			}
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/**
	 * -1 means no column is waiting for a second click.
	 */
	private int oldCol = -1;
	private ImageIcon icon = SORTEDDOWN_ICON;

	/**
	 * The first click on a column returns false with the down arrow. A second click on it returns
	 * true with the up arrow and resets, so a third click acts like the first. Clicking another
	 * column starts over.
	 */
	final boolean isReverseSort(int col) {
		boolean retval = false;
		if (oldCol == col) {
			retval = true;
			icon = SORTEDUP_ICON;
			oldCol = -1;
		} else {
			retval = false;
			icon = SORTEDDOWN_ICON;
			oldCol = col;
		}
		return retval;
	}
}
