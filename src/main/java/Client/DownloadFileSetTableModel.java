/*
 * Read-only Swing table model with one row per file of a FileManager, showing a 1-based index,
 * name, formatted size, percent done and status. Every value is read from the manager on each
 * call, so a repaint shows its current state. compareRowsByColumn orders rows by index or by raw
 * byte size.
 */
package Client;

import DataStructures.FileManager;
import DataStructures.Supporting.Common;

import javax.swing.table.AbstractTableModel;

public class DownloadFileSetTableModel
    extends AbstractTableModel {

  /**
   * manager
   */
  FileManager manager = null;

  /**
   * DownloadFileSetTableModel
   * @param manager FileManager
   */
  public DownloadFileSetTableModel(FileManager manager){
    this.manager = manager;
  }

  /**
   * getColumnName
   * @param column int
   * @return String
   */
  public String getColumnName(int column){
    if (column==0){
      return "Index";
    }else if (column==1){
      return "File Name";
    }else if (column==2){
      return "Size";
    }else if (column==3){
      return "Percent Done";
    }else if (column==4){
      return "Status";
    }
    return null;
  }

  /**
   * getRowCount
   * @return int
   */
  public int getRowCount(){
    return manager.getNumFiles();
  }


  /**
   * getColumnCount
   * @return int
   */
  public int getColumnCount(){
    return 5;
  }


  /**
   * getValueAt
   * @param rowIndex int
   * @param columnIndex int
   * @return Object
   */
  public Object getValueAt(int rowIndex, int columnIndex){
    if (columnIndex==0){
      // Rows are 0-based internally and shown 1-based.
      return Integer.toString(rowIndex+1);
    }
    else if (columnIndex==1){
      return manager.getFileName(rowIndex);
    }
    else if (columnIndex==2){
      return Common.generateFileSizeString(manager.getFileSize(rowIndex));
    }
    else if (columnIndex==3){
      // Percent is rounded to one decimal and followed by " %".
      return Common.roundTo(manager.getFilePercent(rowIndex),1)+" %";
    }
    else if (columnIndex==4){
      return manager.getFileStatus(rowIndex);
    }
    return null;
  }

  private String getSizeString(long byteSize){
    try{
      // Falls back to "Unknown" when formatting throws.
      return Common.generateFileSizeString(byteSize);
    }catch (Exception e){
      return new String("Unknown");
    }
  }

  /**
   * isCellEditable
   * @param rowIndex int
   * @param columnIndex int
   * @return boolean
   */
  public boolean isCellEditable(int rowIndex, int columnIndex){
    // Every cell is read-only, so the empty setValueAt below is never reached through normal
    // editing.
    return false;
  }

  /**
   * setValueAt
   * @param value Object
   * @param rowIndex int
   * @param columnIndex int
   */
  public void setValueAt(Object value, int rowIndex, int columnIndex){

  }

  public int compareRowsByColumn(int row1, int row2, int column) throws Exception{
    long file1 = 0;
    long file2 = 0;
    // Sorting uses numeric values rather than the shown strings, so sizes order by byte count;
    // other columns throw, signaling they cannot be sorted.
    if (column == 0){
      file1 = row1;
      file2 = row2;
    }
    else if (column == 2){
      file1 = manager.getFileSize(row1);
      file2 = manager.getFileSize(row2);
    }
    else{
      throw new Exception();
    }
    // Returns -1, 0 or 1 in the style of Comparator.
    if (file1 < file2){
      return -1;
    }
    if (file1 > file2){
      return 1;
    }
    return 0;
  }

}
