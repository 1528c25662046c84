package xmlparser;

/**
 * Interface which is to be implemented to receive Html strings.
 */

public interface HttpRequestListener {
  /**
   * This is called on the HttpThread itself, not on the Swing event thread.
   */
  public void htmlReceived( String html );
}
