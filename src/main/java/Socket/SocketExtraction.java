/*
 * Bundles a socket and its data streams; all three fields start null.
 */
package Socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class SocketExtraction {
	public Socket socket = null;
	public DataInputStream in = null;
	public DataOutputStream out = null;
}
