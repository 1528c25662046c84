package xmlparser;

import furi.ServiceManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Registers or changes the chat nickname with the registration server at
 * ServiceManager.sCfg.mRegistrationServer (host:port). The request runs on an HttpThread;
 * isWaiting() stays true until the server's answer has been read, so a server that cannot be
 * reached leaves it waiting and the caller's time-out applies.
 *
 * Requests: /register?nick=NICK and /change?nick=NICK&key=KEY. The answer:
 * <registration><result>R</result><message>M</message><key>K</key></registration>, where R is
 * "success", "notfound" (the key is not known) or another word, with M saying why.
 */

public class RegistrationManager implements HttpRequestListener {
  private volatile boolean waiting = false;
  private String result = null;
  private String message = null;
  private String key = null;

  public void registerNick( String nick ) {
    request( "register?nick=" + encode( nick ) );
  }

  /**
   * The key stays the one given unless the server answers another.
   */
  public void changeNick( String nick, String key ) {
    this.key = key;
    request( "change?nick=" + encode( nick ) + "&key=" + encode( key ) );
  }

  private void request( String query ) {
    waiting = true;
    new HttpThread( "http://" + ServiceManager.sCfg.mRegistrationServer + "/" + query, this ).start();
  }

  private static String encode( String text ) {
    return URLEncoder.encode( text, StandardCharsets.UTF_8 );
  }

  public void htmlReceived( String html ) {
    try {
      XmlObject root = (XmlObject) XmlObject.parse( html ).elementAt( 0 );
      if( !root.getName().equals( "registration" ) )
        throw new XmlException( "Could not read element registration" );
      for( int i = 0; i < root.numAttributes(); i++ ) {
        XmlObject item = root.getAttribute( i );
        if( item.getName().equals( "result" ) )
          result = item.getValue();
        else if( item.getName().equals( "message" ) )
          message = item.getValue();
        else if( item.getName().equals( "key" ) )
          key = item.getValue();
      }
      if( result == null )
        throw new XmlException( "No result" );
    } catch( Exception e ) {
      result = "error";
      message = "The Registration Server sent an answer that could not be read.";
    }
    waiting = false;
  }

  public boolean isWaiting() {
    return waiting;
  }

  public String getResult() {
    return result;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage( String message ) {
    this.message = message;
  }

  public String getKey() {
    return key;
  }
}
