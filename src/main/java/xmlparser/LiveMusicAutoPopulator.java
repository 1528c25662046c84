package xmlparser;

import furi.ServiceManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Fills in a live show's attributes from the show lookup service at
 * ServiceManager.sCfg.mShowLookupServer (host:port). When Band Name or Date changes and both are
 * set, it asks /show?band=BAND&date=MMDDYYYY on an HttpThread. The answer is attribute XML,
 * <k><l><m>name</m><n>value</n></l>...</k>; it fills the attributes that are still empty. Items
 * named Image and Link (URLs) are shown in an ImageDialog on the parent. An unknown show (an
 * empty k) or a service that cannot be reached leaves the fields as they are.
 */

public class LiveMusicAutoPopulator extends AutoPopulator implements HttpRequestListener {
  private String lastBand = null;
  private String lastDate = null;

  public LiveMusicAutoPopulator( NetworkSpec spec, ImageDialogDisplayer displayer ) {
    super( spec, displayer );
  }

  /**
   * The guis call this each time a field loses focus, so a band and date already asked for are
   * not asked for again.
   */
  public void attributeChanged( String attrName ) {
    if( !attrName.equals( "Band Name" ) && !attrName.equals( "Date" ) )
      return;

    // The date is read only with a band set: reading a date not in YYYY-MM-DD form moves the focus
    // back to it.
    String band = networkSpec.getInputValue( "Band Name" );
    if( band == null || band.length() == 0 )
      return;
    String date = networkSpec.getInputValue( "Date" );
    if( date == null || date.length() == 0 )
      return;
    if( band.equals( lastBand ) && date.equals( lastDate ) )
      return;
    lastBand = band;
    lastDate = date;

    new HttpThread( "http://" + ServiceManager.sCfg.mShowLookupServer + "/show?band="
                    + URLEncoder.encode( band, StandardCharsets.UTF_8 ) + "&date=" + URLEncoder.encode( date, StandardCharsets.UTF_8 ), this ).start();
  }

  public void htmlReceived( String html ) {
    final Vector names = new Vector();
    final Vector values = new Vector();
    String image = null;
    String link = null;

    try {
      AttributeSet answer = new AttributeSet( (XmlObject) XmlObject.parse( html ).elementAt( 0 ) );
      for( int i = 0; i < answer.size(); i++ ) {
        String name = answer.getAttributeName( i );
        String value = answer.getAttributeValue( i );
        if( name.equals( "Image" ) )
          image = value;
        else if( name.equals( "Link" ) )
          link = value;
        else {
          names.add( name );
          values.add( value );
        }
      }
    } catch( Exception e ) {
      return;
    }

    final String imagePath = ( image != null && link != null ) ? fetchImage( image ) : null;
    final String url = link;

    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        // Only attributes still empty are filled; a null value leaves its param unchanged.
        String [] attrNames = new String[names.size()];
        String [] attrValues = new String[names.size()];
        for( int i = 0; i < names.size(); i++ ) {
          attrNames[i] = (String) names.elementAt( i );
          String current = networkSpec.getInputValue( attrNames[i] );
          if( current != null && current.length() == 0 )
            attrValues[i] = (String) values.elementAt( i );
        }
        updateAttributes( attrNames, attrValues );

        if( imagePath != null && parent != null )
          new ImageDialog( imagePath, url, parent );
      }
    } );
  }

  /**
   * Copies the image the answer names into a temporary file and returns its path, or null.
   */
  private static String fetchImage( String imageUrl ) {
    try {
      String name = imageUrl.substring( imageUrl.lastIndexOf( "/" ) + 1 );
      String ext = ( name.lastIndexOf( "." ) >= 0 ) ? name.substring( name.lastIndexOf( "." ) ) : null;
      File file = File.createTempFile( "show", ext );
      file.deleteOnExit();
      try( InputStream in = new URL( imageUrl ).openStream() ) {
        Files.copy( in, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }
      return file.getPath();
    } catch( Exception e ) {
      return null;
    }
  }
}
