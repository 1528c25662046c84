package xmlparser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel which allows user input of dates.  A date text panel is implemented by JTextField.
 */

public class DatePanel extends JPanel {

  private JComboBox month = null;
  private JComboBox date = null;
  private JTextField year = null;
  private JTextField inputText = null;

  public static int DEFAULT_DATE_NEVER = 0;
  public static int DEFAULT_DATE_START = 1;
  public static int DEFAULT_DATE_END = 2;

  public DatePanel() {
    inputText = new JTextField();
    inputText.setEditable( true );
    inputText.setPreferredSize( new Dimension( 140, 22 ) );

    setLayout( new BorderLayout() );
    add( new JLabel( "(YYYY-MM-DD)" ), BorderLayout.WEST );
    add( inputText, BorderLayout.CENTER );
  }

  public DatePanel( FocusListener listener ) {
    inputText = new JTextField();
    inputText.setEditable( true );
    inputText.addFocusListener( listener );
    inputText.setPreferredSize( new Dimension( 140, 22 ) );


    setLayout( new BorderLayout() );
    add( new JLabel( "(YYYY-MM-DD)" ), BorderLayout.WEST );
    add( inputText, BorderLayout.CENTER );
  }

  /**
   * @return True if this date is empty, false otherwise.
   */
  public boolean isEmpty() {
    return inputText.getText().trim().length() == 0;
  }


  /**
   * @return String in MMDDYYYY format corresponding to currently selected date.
   */
  public String getDateString( int defaultDate ) throws EncodingException {
    try {
      if( isEmpty() ) {
        return "";
      } else {
        String inputString = removeSlashes( inputText.getText().trim() );
        if( inputString.length() == 0 ) {
          return "";
        } else if( inputString.length() == 8 && validateNumeric( inputString ) ) {
          return inputString;
        }
      }
    } catch( Exception e ) { }

    // If we got here, the date was invalid.
    inputText.requestFocus();
    throw new EncodingException( "Invalid date.  Note that the date format is YYYY-MM-DD." );
  }


  public static boolean validateNumeric( String num ) {
    try {
      // Any string that parses as a long passes this check.
      new Long( num ).intValue();
      return true;
    } catch( Exception e ) {
      return false;
    }
  }


  /**
   * Clears selected date.
   */
  public void clearDate() {
    inputText.setText( "" );
  }


  /**
   * Sets currently selected date.
   * @param newDate MMDDYYYY formatted string
   */
  public void setDate( String newDate ) {
    try {
      // Strings that are not exactly 8 characters are ignored, and so are any errors.
      if( newDate.length() != 8 ) return;
      inputText.setText( insertSlashes( newDate ) );
    } catch( Exception e ) {
    }
  }


  public static String removeSlashes( String date ) throws EncodingException {
    try {
      StringBuffer cleanDate = new StringBuffer();
      // Takes characters 5-6 as the month, 8-9 as the day and 0-3 as the year. Input shorter than
      // 10 characters throws.
      cleanDate.append( date.substring( 5, 7 ) ).append( date.substring( 8, 10 ) ).append( date.substring( 0, 4 ) );
      return cleanDate.toString();
    } catch(Exception e) {
      throw new EncodingException( "Invalid date.  Note that the date format is YYYY-MM-DD." );
    }
  }


  private String insertSlashes( String date ) throws EncodingException {
    try {
      StringBuffer dirtyDate = new StringBuffer();
      // The reverse of removeSlashes: "03152004" becomes "2004-03-15".
      dirtyDate.append( date.substring( 4, 8 ) ).append( "-" ).append( date.substring( 0, 2 ) ).append( "-" ).append( date.substring( 2, 4 ) );
      return dirtyDate.toString();
    } catch(Exception e) {
      throw new EncodingException( "Invalid date.  Note that the date format is YYYY-MM-DD." );
    }
  }


  public void requestFocus() { inputText.requestFocus(); }



  public void addQueryKeyListener( KeyListener listener ) {
    inputText.addKeyListener( listener );
  }

  /**
   * Set whether or not this input is read only.  When read only is set
   * to true, the input of this component becomes uneditable via the GUI.
   */
  public void setReadOnly( boolean readOnly ) {
    inputText.setEnabled( !readOnly );
  }

}
