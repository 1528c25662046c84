package furi;

import java.util.StringTokenizer;

/**
 * Classifies the first request line as a greeting-based connect, a GET or a FurthurNet connect.
 * Any other line throws.
 */
public class ConnectionRequest extends HttpRequest
{
	//
	// Constant
	//
	public static final String sGnutellaConnect = "GNUTELLA CONNECT";
	public static final String sGet             = "GET"; 
	public static final String sFurthurConnect  = "FURTHURNET CONNECT";
	
	//
	// Constructor
	//
	protected ConnectionRequest()
	{}

	//
	// Constructor
	//
	public ConnectionRequest(String line) throws Exception
	{
		super(line);

		//
		// Here, we discover if this was a FurthurNet CONNECT,
		// a Gnutella CONNECT, or a GET request
		//
		String firstLine = line;
		String greeting  = ServiceManager.getNetworkManager().getGreeting();
		// The line must begin with the network manager's greeting followed by "/". For a greeting
		// G, "G/0.6 x" gives version "0.6" and URI "x".
		if (firstLine.startsWith(greeting + "/"))
		{
			setMethod(sGnutellaConnect);

			// Parse the thing, on the right side will be the protocol
			// version and the support headers.
			firstLine = firstLine.substring(greeting.length() + 1);
			StringTokenizer st = new StringTokenizer(firstLine);

			setVersion(st.nextToken());
			if (st.hasMoreTokens())
				setUri(st.nextToken());
		}

		//
		// GET / HTTP/1.x
		//
		else if (firstLine.startsWith(sGet + " "))
		{
			setMethod(sGet);

			// Expects "GET <uri> <version>". A line with fewer tokens throws
			// NoSuchElementException.
			StringTokenizer st = new StringTokenizer(line);
			st.nextToken();
			setUri(st.nextToken());
			setVersion(st.nextToken());
		}

		//
		// Allow FurthurClient to connect to us
		//
		else if (firstLine.startsWith(sFurthurConnect))
		{
			setMethod(sFurthurConnect);

			// Parse the thing, on the right side will be the protocol
			// version and the support headers.
			firstLine = firstLine.substring(sFurthurConnect.length() + 1);
			StringTokenizer st = new StringTokenizer(firstLine);

			setVersion(st.nextToken());
			if (st.hasMoreTokens())
				setUri(st.nextToken());
		}

		else
		{
			// Callers must catch this to reject the connection.
			throw new Exception("Unknown request");
		}
	}
}
