/*
 * Lets the user pick After, Before, Between or On and enter one or two dates, and turns this into
 * one "start-end" string of MMDDYYYY dates. Open-ended searches are filled with all-zero or
 * all-nine bounds. Changing the type only shows or hides date panels; getQuerySelection still
 * reads both panels.
 */
package xmlparser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A DateParam translated into Gui elements for SubObject queries.  A DateParamQueryGui
 * paints date selection options as a combination of DatePanels and a type combo box.
 */
public class DateParamQueryGui extends ParamQueryGui implements ItemListener {
  private JComboBox typeCombo;
  private DatePanel startDate;
  private DatePanel endDate;
  private JLabel throughLabel;

  public DateParamQueryGui( DateParam paramSpec ) {
    super( paramSpec );
    setLayout( new BorderLayout() );
    setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
    add( new JLabel( basis.name + " :   " ), BorderLayout.WEST );

    // The order matters: getQuerySelection and itemStateChanged test indices 0 After, 1 Before, 2
    // Between, 3 On.
    String [] types = { " After ", " Before ", " Between ", " On " };
    typeCombo = new JComboBox( types );
    typeCombo.addItemListener( this );
    startDate = new DatePanel();
    startDate.setPreferredSize( new Dimension( 180, 22 ) );
    endDate = new DatePanel();
    endDate.setPreferredSize( new Dimension( 180, 22 ) );

    JPanel temp = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    temp.add( typeCombo );
    temp.add( startDate );
    temp.add( throughLabel = new JLabel( "   through  " ) );
    temp.add( endDate );
    add( temp );

    // The event argument is never read, so passing null applies the visibility for the initial
    // After choice.
    itemStateChanged( null );
  }


  /**
   * @return The date parameter which is currently selected for this DateParamQueryGui.
   */
  public String getQuerySelection() throws EncodingException {
    // Get start and end date strings
    String start = startDate.getDateString( DatePanel.DEFAULT_DATE_NEVER );
    String end = endDate.getDateString( DatePanel.DEFAULT_DATE_NEVER );

    boolean success = false;

    // The single-sided types replace the other bound. After gets an upper bound of "99999999",
    // Before a lower bound of "00000000", and On uses the start date for both. An empty date
    // empties both bounds.
    if( typeCombo.getSelectedIndex() == 0 ) {  // CASE: After a certain date
      if( start.length() > 0 ) end = "99999999";
      else end = "";
    } else if( typeCombo.getSelectedIndex() == 1 ) {  // CASE: Before a certain date
      if( end.length() > 0 ) start = "00000000";
      else start = "";
    } else if( typeCombo.getSelectedIndex() == 3 ) {  // CASE: On a certain date
      if( start.length() > 0 ) end = start;
      else end = "";
    }

    int errorToken = -1;
    try {
      // If only the end panel has text, the range collapses to that single date. For example,
      // Between with only an end date gives "end-end".
      if( start.length() == 0 && !endDate.isEmpty() && startDate.isEmpty() ) {
        start = end;
      }
      // Each date is either "" or eight digits, because getDateString throws on anything else.
      // Only length decides success.
      if( start.length() == 8 ) success = true;
      else errorToken = 0;
    } catch( Exception e ) {
      errorToken = 0;
    }

    try {
      if( end.length() == 0 && !startDate.isEmpty() && endDate.isEmpty() ) {
        end = start;
      }
      if( end.length() == 8 ) success = true;
      else if( errorToken < 0 ) errorToken = 1;
    } catch( Exception e ) {
      if( errorToken < 0 ) errorToken = 1;
    }

    // Neither bound is usable, so focus goes to the end panel only when its check failed and the
    // start check did not. Otherwise it goes to the start panel, and the caller gets "".
    if( !success ) {
      if( errorToken == 1 ) {
        endDate.requestFocus();
      } else {
        startDate.requestFocus();
      }
      return new String("");
    } else {
      StringBuffer selection = new StringBuffer();
      // Produces 17 characters. For example, After with start MMDDYYYY gives "MMDDYYYY-99999999".
      selection.append( start ).append( "-" ).append( end );
      return selection.toString();
    }
  }


  /**
   * Clear query selection.
   */
  public void clearQuerySelection() {
    startDate.clearDate();
    endDate.clearDate();
  }


  private static String doubleDigit( int dig ) {
    // Pads one digit with a leading zero. For example, 7 becomes "07" and 12 stays "12".
    if( dig < 10 ) return ( new StringBuffer().append( "0" ).append( Integer.toString( dig ) ) ).toString();
    return Integer.toString( dig );
  }


  public void addQueryKeyListener( KeyListener listener ) {
    startDate.addQueryKeyListener( listener );
    endDate.addQueryKeyListener( listener );
  }

  public void itemStateChanged( ItemEvent e ) {
    if( typeCombo.getSelectedIndex() == 0 ) {
      startDate.setVisible( true );
      endDate.setVisible( false );
      throughLabel.setVisible( false );
    } else if( typeCombo.getSelectedIndex() == 1  ) {
      startDate.setVisible( false );
      endDate.setVisible( true );
      throughLabel.setVisible( false );
    } else if( typeCombo.getSelectedIndex() == 2 ) {
      startDate.setVisible( true );
      endDate.setVisible( true );
      throughLabel.setVisible( true );
    } else if( typeCombo.getSelectedIndex() == 3 ) {
      startDate.setVisible( true );
      endDate.setVisible( false );
      throughLabel.setVisible( false );
    }
  }
}
