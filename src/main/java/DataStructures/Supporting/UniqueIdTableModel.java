package DataStructures.Supporting;

import javax.swing.table.AbstractTableModel;

/**
 * a UniqueIdTableModel is a model that has data accessible by rows and columns, but the rows
 * are used with the getId() method.. The reason being, that the row number could change (ordering)
 */
public abstract class UniqueIdTableModel extends AbstractTableModel {
	/**
	 * Callers should key on this id rather than on row numbers, which move when reordered.
	 */
	public abstract String getId(int row);
}
