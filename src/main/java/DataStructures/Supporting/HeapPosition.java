/*
 * Locates a slot in the heap by parent node, child index (0 or 1) and depth; the two-argument
 * constructor sets depth to -1, meaning not given.
 */
package DataStructures.Supporting;

public class HeapPosition 
{

  public HeapItem node;
  public int childNum;
  public int depth;

  public HeapPosition (HeapItem node, int childNum, int depth)
  {
    this.node = node;
    this.childNum = childNum;
    this.depth = depth;
  }

  public HeapPosition (HeapItem node, int childNum)
  {
    this.node = node;
    this.childNum = childNum;
    depth = -1;
  }

}
