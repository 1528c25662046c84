/*
 * Checked exception raised wherever XML cannot be read into these classes.
 */
package xmlparser;

public class XmlException extends Exception {
  public XmlException() {}
  public XmlException(String message) {super(message);}
}
