/*
 * Backs the file-set editor table with a FileInfo array of MAX_FILES_IN_FILESET slots and shows
 * each file's path and name. Rows map straight to array indices with no filtering, so getRowCount
 * and getTotalRowCount always agree. The array never grows, so add refuses files once it is full.
 */
package ServerGUI;

import DataStructures.Supporting.Common;

import java.util.Arrays;

public class PcpFileSetEditTableModel extends PcpTableModel
{
	//creates an array of files in which file sets are composed
	
	private FileInfo[] fileArray = new FileInfo[ServerGuiConstants.MAX_FILES_IN_FILESET];
	private int numRows = 0;
	
	public PcpFileSetEditTableModel()
	{
	}
	
	//standard table model methods
	public String getColumnName(int column)
	{
		return ServerGuiConstants.TABLE_FILE_SET_EDITOR_HEADERS[column];
	}
	
	public synchronized int getRowCount()
	{
		return numRows;
	}
	
	public synchronized int getTotalRowCount()
	{
		return numRows;
	}
	
	public int getColumnCount()
	{
		return ServerGuiConstants.TABLE_FILE_SET_EDITOR_HEADERS.length;
	}
	
	public synchronized Object getValueAt(int row, int column)
	{
		if (column == 0)
			return fileArray[row].getFilePath();
		else if (column == 1)
			return fileArray[row].getFileName();
		else 
			return null;
		
	}
	
		public boolean isCellEditable(int row, int column)
	{
		return false;
	}
	
	public void setValueAt(Object newValue, int row, int column)
	{
	}
	
	//extended methods
	public synchronized boolean add(Object newObject)
	{
		try
		{
			// Any exception, such as a cast failure, is swallowed, and true is still returned.
			FileInfo newFile = (FileInfo) newObject;
			
			//add function
			if (numRows >= ServerGuiConstants.MAX_FILES_IN_FILESET) return false;
			
			// Reached only while a slot is free; a full table makes add return false instead.
			fileArray[numRows++] = newFile; //note that post-increment returns side effect after assignment
			
			fireTableDataChanged();
		} catch (Exception e) {}
		
		return true;
	}
	
	public synchronized void removeRow(int row) //remove file and shift array to front
	{
		// The row must be below numRows; later files shift down and the old last slot keeps its
		// reference.
		int i = row;
		
		while (i < (numRows - 1))
		{
			fileArray[i] = fileArray[i + 1];
			i++;
		}
		
		numRows--;
	}
	
	/**
	 * Matches on file name only, so two files with the same name in different folders count as the
	 * same.
	 */
	public synchronized boolean includesFile(String filename) //check if name included in table
	{
		for (int i = 0; i < numRows; i++)
			if (Common.equalStrings(fileArray[i].getFileName(), filename)) return true;
			
		return false;
	}
	
	public synchronized Object getRow(int row)
	{
		if (row < numRows)
			return fileArray[row];
		else 
			return null;
	}
	
	public synchronized void updateRow(int row, Object data)
	{
		if (row < numRows)
			fileArray[row] = (FileInfo)data;
		else return;
		
		fireTableDataChanged();
	}
	
	public synchronized Object[] getArray()
	{
		// Returns the backing array itself, with its unused slots past numRows.
		return fileArray;
	}
	
	public synchronized void sortArray()
	{
		Arrays.sort(fileArray, 0, numRows);
	}
	
	public synchronized void clearList()
	{
		// Also brings back a fresh array of the fixed capacity.
		fileArray = new FileInfo[ServerGuiConstants.MAX_FILES_IN_FILESET];

		numRows = 0;
				
		fireTableDataChanged();
	}
}
