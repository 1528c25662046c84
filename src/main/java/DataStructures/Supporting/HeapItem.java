/*
 * Node of a binary heap-shaped tree of clients. Each node holds a speed, optional ClientData, an
 * optional code that marks it as a placeholder or unchanged, two child links, the ids of the
 * previous children and a timestamp. The constructors differ only in which of speed, data and code
 * they set; all of them start with empty child slots and a timestamp of -1.
 */
package DataStructures.Supporting;

public class HeapItem {

  private double speed;
  private ClientData data;
  /**
   * Compared with Constants.PLACEHOLDER and Constants.UNCHANGED; null means neither.
   */
  private String code;
  public HeapItem [] child;
  /**
   * Parallel to child: slot 0 or 1 holds an id string for that position.
   */
  public String [] previousChild;
  public long timeStamp;

//----------------------------------------------------------

  public HeapItem (double newSpeed, ClientData cd)
  {
    speed = newSpeed;
    data = cd;
    code = null;
    child = new HeapItem [2];
    previousChild = new String [2];
    timeStamp = -1;
    initChildren();
  }

  public HeapItem (String newCode) 
  {
    speed = 0;
    data = null;
    code = newCode;
    child = new HeapItem [2];
    previousChild = new String [2];
    timeStamp = -1;
    initChildren();
  }

  public HeapItem()
  {
    speed = 0;
    data = null;
    code = null;
    child = new HeapItem [2];
    previousChild = new String [2];
    timeStamp = -1;
    initChildren();
  }

//----------------------------------------------------------

  private void initChildren()
  {
    int i;

    for (i=0; i < 2; i++)
    {
      child[i] = null;
      previousChild[i] = null;
    }
  }

//----------------------------------------------------------

  public double getSpeed() {return speed;}

  public void setSpeed (double newSpeed) {speed = newSpeed;}

  public ClientData getData() {return data;}

  /**
   * Speed as a decimal string, e.g. 2.5 gives "2.5".
   */
  public String getInfo() {return new Double(speed).toString();}

  public boolean isPlaceholder()
  {
    return (Common.equalStrings (code, Constants.PLACEHOLDER));
  }

  public boolean isUnchanged()
  {
    return (Common.equalStrings (code, Constants.UNCHANGED));
  }

  /**
   * Takes the speed and a new ClientData holding only the id (none if h has no data); "PH" is kept
   * and any other code is cleared. Children are not copied.
   */
  public void copyValues (HeapItem h)
  {
    speed = h.getSpeed();
    data = (h.getData() == null) ? null : new ClientData (h.getData().getId());
    if (h.isPlaceholder()) code = Constants.PLACEHOLDER;
    else code = null;
  }

  /**
   * Shallow copy: both nodes end up sharing the same child objects.
   */
  public void copyChildren (HeapItem h)
  {
    int i;

    for (i=0; i < 2; i++)
      child[i] = h.child [i];
  }

  /**
   * Swaps only the child links; previousChild keeps its order.
   */
  public void swapChildren()
  {
    HeapItem temp = child[0];
    child[0] = child[1];
    child[1] = temp;
  }
}
