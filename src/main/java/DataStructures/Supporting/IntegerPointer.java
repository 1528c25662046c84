/*
 * Mutable box around an int, so a method can hand back a changed value through its argument.
 */
package DataStructures.Supporting;

public class IntegerPointer
{
  public int value;

  public IntegerPointer (int newValue)
  {
    value = newValue;
  }
}
