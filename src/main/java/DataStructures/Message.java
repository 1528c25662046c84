/*
 * Holds one message's id, type, parameters, data list and origin host and port as public fields,
 * defaulting to empty values and port -1.
 */
package DataStructures;

import java.net.InetAddress;

public class Message {
	public long messageId;
	public String messageType;
	public int numParams;
	public String[] params;
	public DataList data;
	public InetAddress originHost;
	public int originPort;
	
	public Message() {
		messageId = 0;
		messageType = null;
		numParams = 0;
		params = null;
		data = null;
		originHost = null;
		originPort = -1;
	}
}
