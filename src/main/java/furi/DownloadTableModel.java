package furi;

import DataStructures.Supporting.Common;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import xmlparser.QueryResultItem;

/**
 * The downloads of the main window. Each row is the item a ClientManager downloads; the manager
 * writes its status and byte count into the item, so the rows are read live.
 */
public class DownloadTableModel extends AbstractTableModel
{
	private static final String[] HEADERS = {"Name", "Status", "Received"};

	private Vector items = new Vector();

	public String getColumnName(int column)
	{
		return HEADERS[column];
	}

	public int getColumnCount()
	{
		return HEADERS.length;
	}

	public synchronized int getRowCount()
	{
		return items.size();
	}

	public synchronized Object getValueAt(int row, int column)
	{
		QueryResultItem item = (QueryResultItem) items.elementAt(row);
		if (column == 0)
			return item.getName();
		else if (column == 1)
			return item.status;
		else
			return Common.generateFileSizeString(item.bytesReceived);
	}

	public synchronized QueryResultItem getItem(int row)
	{
		if (row < 0 || row >= items.size())
			return null;
		return (QueryResultItem) items.elementAt(row);
	}

	public synchronized void add(QueryResultItem item)
	{
		items.add(item);
		fireTableDataChanged();
	}

	//
	// Removes every row of this file set id.
	//
	public synchronized void remove(String id)
	{
		for (int i = items.size() - 1; i >= 0; i--)
			if (Common.equalStrings(((QueryResultItem) items.elementAt(i)).id, id))
				items.removeElementAt(i);
		fireTableDataChanged();
	}
}
