package xmlparser;

import furi.FurthurThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A thread which retrieves a given HTTP resource asynchronously, and notifies a
 * HttpRequestListener when the retrieval is complete.
 */

public class HttpThread extends Thread {
  private String url;
  private HttpRequestListener listener;

  public HttpThread( String url, HttpRequestListener listener ) {
    super();
    this.url = url;
    this.listener = listener;
  }

  public void run() {
    FurthurThread.logPid( "xmlparser.HttpThread " + this.hashCode() );
    try {
      // An IOException is swallowed, so the listener is never called when the fetch fails.
      listener.htmlReceived( fetchUrl( url ) );
    }
    catch (IOException ex) {
    }
  }

  /**
   * Open a connection to given URL and return the HTML contents of the
   * page as a string.
   *
   * @param url URL to connect to
   * @return HTML contents of the URL
   * @throws IOException
   * @throws MalformedURLException
   */
  public static String fetchUrl( String url ) throws IOException, MalformedURLException {
    URL u = new URL( url );
    URLConnection c = u.openConnection();

    StringBuffer html = new StringBuffer();
    // Uses the platform default charset.
    BufferedReader in = new BufferedReader( new InputStreamReader( c.getInputStream() ) );
    String line;

    try {
      while ( (line = in.readLine() ) != null) {
        // readLine drops line terminators, so lines are joined with no separator.
        html.append( line );
      }
    } finally {
      in.close();
    }

    return html.toString();
  }
}
