/*
 * Checked exception whose message describes unusable input, such as a malformed date.
 */
package xmlparser;

public class EncodingException extends Exception {
  public EncodingException( String message ) {
    super( message );
  }
}
