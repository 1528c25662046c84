package MD5;

/**
 * Listener that receives a byte count on status updates and on completion.
 */
public interface MD5StatusListener {
	public void updateStatus(long bytes);
	public void completed(long bytes);
}
