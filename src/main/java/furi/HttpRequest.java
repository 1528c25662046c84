package furi;

/**
 * The method, version and URI of a request's first line. ConnectionRequest classifies the line
 * and sets them.
 */
public class HttpRequest
{
	private String mMethod  = null;
	private String mVersion = null;
	private String mUri     = null;

	protected HttpRequest()
	{}

	//
	// The line is parsed by the subclass, which knows the forms it accepts.
	//
	public HttpRequest(String line)
	{}

	protected void setMethod(String method)
	{
		mMethod = method;
	}

	protected void setVersion(String version)
	{
		mVersion = version;
	}

	protected void setUri(String uri)
	{
		mUri = uri;
	}

	public String getMethod()
	{
		return mMethod;
	}

	public String getVersion()
	{
		return mVersion;
	}

	//
	// Null when the line has no URI part.
	//
	public String getUri()
	{
		return mUri;
	}
}
