/*
 * Shows a growable array of FileSetInfo entries as a Swing table, but only the entries whose
 * networkType equals the current filter (initially "LIVE MUSIC"). Every row-indexed method first
 * turns the view row into an array index with getFilteredIndex, a linear scan that counts matching
 * entries, so each lookup costs time in proportion to all stored entries. The status and upload
 * columns add the speeds and counts that MainFrame reports for the entry's fileId. add, updateRow,
 * clearList and filterOnType fire a full table change.
 */
package ServerGUI;

import DataStructures.Supporting.Common;

import furi.MainFrame;
import furi.ServiceManager;

import java.util.Arrays;

public class FurthurFileSetTableModel extends PcpTableModel
{
	/**
	 * Starts with 1000 slots and is swapped by add for a larger copy when full; only the first
	 * numRows slots hold entries.
	 */
	private FileSetInfo[] fileArray = new FileSetInfo[1000];
	/**
	 * Counts stored entries of every network type, not the visible rows.
	 */
	private int numRows = 0;
	/**
	 * Fetched once when the model is built, so ServiceManager must already hold its main frame at
	 * that point.
	 */
	private MainFrame mainFrame = ServiceManager.getManager().getMainFrame();
	
	/**
	 * An entry is visible only when its networkType equals this string exactly.
	 */
	private String filterType = new String ("LIVE MUSIC");
	
	public FurthurFileSetTableModel()
	{
	}
	
	//standard table model methods
	public String getColumnName(int column)
	{
		return ServerGuiConstants.TABLE_FURTHUR_FILE_SET_HEADERS[column];
	}
	
	public synchronized int getTotalRowCount()
	{
		return numRows;
	}
	
	/**
	 * For example, with entries of types LIVE MUSIC, X and LIVE MUSIC and the default filter, this
	 * returns 2 while getTotalRowCount returns 3.
	 */
	public synchronized int getRowCount()
	{
		//only return rows that should be showing (requires iteration)
		int rowCount = 0;
		
		for (int i = 0; i < numRows; i++)
		{
			if (fileArray[i].networkType.equals(filterType)) rowCount++;
		}
		
		return rowCount;
	}
	
	public int getColumnCount()
	{
		return ServerGuiConstants.TABLE_FURTHUR_FILE_SET_HEADERS.length;
	}
	
	public synchronized Object getValueAt(int row, int column)
	{
		// A view row with no matching entry maps to index 0, because getFilteredIndex falls back
		// to 0.
		int actualIndex = getFilteredIndex(row);
		
		if (column == 0)
			return fileArray[actualIndex].networkType;
		else if (column == 1)
			return fileArray[actualIndex].fileSetName;
		else if (column == 2)
			return Integer.toString(fileArray[actualIndex].numFiles);
		else if (column == 3) //status, which may include supplemental status
		{
			String status = null;
			
			if (fileArray[actualIndex].getStatus().equals("Serving"))
			{
				// A "Serving" set shows Active, or Finishing once it is no longer active, followed
				// by its own monitor speed plus its supplemental speeds when that sum is positive.
				String statusType = "Active";
				
				if (!fileArray[actualIndex].active)
				{
					statusType = "Finishing";
				}
				
				// Each speed source is caught on its own, so a failure in one still lets the other
				// count toward the sum.
				try { //guards against a missing pcpMonitor
					double speedSum = 0;
			
					try { speedSum += fileArray[actualIndex].pcpMonitor.getServingSpeed(); }
					catch (Exception e) {e.printStackTrace(); }
				
					try { speedSum += getSupplementalSpeeds(actualIndex); }
					catch (Exception e) {e.printStackTrace(); }
			
					if (speedSum > 0)
					{
						String speedString = Common.generateSpeedString(speedSum, ServiceManager.getManager().getMainFrame().speedDisplayType);
						status = new String(statusType + " " + speedString);
					}
					else status = new String(statusType);
				} catch (Exception e) { status = new String(statusType); }
				
				// Serving rows return here and skip addSupplementalStatus; every other status
				// passes through it.
				return status;
			}
			else if (fileArray[actualIndex].getStatus().equals("Not Serving"))
			{
				if (fileArray[actualIndex].active)
					status = new String("Shared");
				else
					status = new String("Inactive");
					
			}
			else
				status = fileArray[actualIndex].getStatus();
		
			return addSupplementalStatus(actualIndex, status);
		}
		else if (column == 4) //file set size
		{
			return Common.generateFileSizeString(fileArray[actualIndex].totalBytes);		
		}
		else if (column == 5) //uploads
		{
			// For example, 2 uploads of its own plus 3 supplemental ones show 5.
			long activeUploads = fileArray[actualIndex].numCurrentDownloads + getSupplementalCount(actualIndex);
			
			// Reading this cell raises the stored peak as a side effect, so the peak only reflects
			// values seen when the cell is read.
			if (activeUploads > fileArray[actualIndex].numPeakDownloads)
				fileArray[actualIndex].numPeakDownloads = activeUploads;
			
			return new Long(activeUploads);
		}
		else if (column == 6) //peak uploads
			return new Long(fileArray[actualIndex].numPeakDownloads);
		else if (column == 7) //total uploads
			return new Long(fileArray[actualIndex].numTotalDownloads);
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
			// Any exception, such as a cast failure, is swallowed, so add returns true in every
			// case.
			FileSetInfo newFileSet = (FileSetInfo) newObject;
			
			//add function
			if (numRows >= 1000) allocateMoreRows();
			fileArray[numRows++] = newFileSet; //note that post-increment returns side effect after assignment
			
			fireTableDataChanged();
			return true;
		}
		catch (Exception e)
		{
		}
		
		return true;
	}
	
	public synchronized void removeRow(int row) //remove file and shift array to front
	{
		// Removing view row 0 removes the first entry that matches the filter, and all later
		// entries of any type shift down one slot.
		int actualIndex = getFilteredIndex(row);
		int i = actualIndex;
		
		while (i < (numRows - 1))
		{
			fileArray[i] = fileArray[i + 1];
			i++;
		}
				
		// The old last slot keeps its reference; only numRows marks where the entries end.
		numRows--;
	}
		
	public synchronized Object getRow(int row)
	{
		int actualIndex = getFilteredIndex(row);
		
		// This is false only when the model is empty, since an unmatched row already maps to index
		// 0.
		if (actualIndex < numRows)
			return fileArray[actualIndex];
		else 
			return null;
	}
	
	public synchronized void updateRow(int row, Object data)
	{
		int actualIndex = getFilteredIndex(row);
		
		if (actualIndex < numRows)
			fileArray[actualIndex] = (FileSetInfo)data;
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
		// Sorts the filled prefix across all network types together.
		Arrays.sort(fileArray, 0, numRows);
	}

	public synchronized void clearList()
	{
		// Brings capacity back to 1000 slots as well as emptying the list.
		fileArray = new FileSetInfo[1000];

		numRows = 0;
				
		fireTableDataChanged();
	}
	
	//private helper methods
	private void allocateMoreRows() //allocates 1000 more rows
	{
		synchronized (fileArray)
		{
			// For example, at 1000 entries this makes a 2000-slot array and copies 1000
			// references.
			FileSetInfo[] newFileArray = new FileSetInfo[numRows + 1000];
			for (int i = 0; i < numRows; i++)
			{
				newFileArray[i] = fileArray[i];
			}
		
			fileArray = newFileArray;
		}
	}
	
	//sorting method
	public synchronized int compareRowsByColumn(int row1, int row2, int column)
	{
		int actual1 = getFilteredIndex(row1);
		int actual2 = getFilteredIndex(row2);
		
		long num1 = 0;
		long num2 = 0;
		
		// Column 4 is shown as formatted size text, so raw bytes are compared instead. Other
		// columns must yield numeric text for the Long parse; getValueAt takes the shown rows.
		if (column == 4) //file set bytes
		{
			num1 = fileArray[actual1].totalBytes;
			num2 = fileArray[actual2].totalBytes;
		}
		else //for all others, use getValueAt
		{
			num1 = (new Long(getValueAt(row1, column).toString())).longValue();
			num2 = (new Long(getValueAt(row2, column).toString())).longValue();
		}
		
		if (num1 < num2) return -1;
		else if (num1 > num2) return 1;
		else return 0;
	}
	
	//supplemental speeds
	private double getSupplementalSpeeds(int actualIndex) //returns the serving speed of the supplemental sets for this file set
	{
		return mainFrame.getSupplementalSpeeds(fileArray[actualIndex].fileId);
	}
	
	private int getSupplementalCount(int actualIndex)
	{
		return mainFrame.getSupplementalCount(fileArray[actualIndex].fileId);
	}
	
	private String addSupplementalStatus(int actualIndex, String baseStatus)
	{
		try
		{
			// Any supplemental set replaces the base status with "Active", plus its speed when
			// positive; an exception keeps the base status.
			if (getSupplementalCount(actualIndex) > 0)
			{
				double speedSum = getSupplementalSpeeds(actualIndex);
			
				String speedStr = "";
			
				if (speedSum > 0)
				{
					speedStr = new StringBuffer().append(" ").append(Common.generateSpeedString(speedSum, ServiceManager.getManager().getMainFrame().speedDisplayType)).toString();
				}
			
				return new String("Active" + speedStr);
			} else return baseStatus;
		} catch (Exception e) { return baseStatus; }
	}

	
	//data filtering
	public synchronized void filterOnType(String filter) //filter is defined to be the PCP network type which we're displaying
	{
		// A new filter changes which entry each view row refers to, so the whole table is told its
		// data changed.
		filterType = filter;
		
		fireTableDataChanged();
	}
	
	private int getFilteredIndex(int row)
	{
		//returns the index at which the desired object will be found
		
		int skippedValues = 0;
		
		// For example, with types A, B, A, A and filter A, view row 2 skips two matches and
		// returns index 3.
		for (int i = 0; i < numRows; i++)
		{
			if (!fileArray[i].networkType.equals(filterType))
			{
			}
			else
			{
				if (skippedValues == row)
					return i;
				else skippedValues++;
			}
		}
		
		// Reached when no entry matches the row, so the caller gets the entry at index 0, which
		// may be of another type or an empty slot.
		return 0;
	}

	
	public synchronized String getFilter()
	{
		return filterType;
	}

}
