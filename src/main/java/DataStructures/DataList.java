/*
 * Pairs a public byte array with an int count, starting as null and zero.
 */
package DataStructures;

public class DataList {
  public byte[] data;
  public int numBytes;
}
