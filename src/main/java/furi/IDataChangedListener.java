/*
 * A single callback that receives changed data as an untyped Object.
 */
package furi;

public interface IDataChangedListener {
  public void dataChanged(Object data);
}
