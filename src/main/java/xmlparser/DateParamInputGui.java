/*
 * Lays out a label with the parameter's name beside a date panel and answers each input-gui call
 * by handing it to that panel: reading, checking, clearing and setting the date, and read-only
 * mode. Losing focus tells the auto-populator which parameter changed.
 */
package xmlparser;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A DateParam translated into a DatePanel for entering a file set's date; the value is MMDDYYYY.
 */
public class DateParamInputGui extends ParamInputGui implements FocusListener {
  private DatePanel datePanel;

  public DateParamInputGui( DateParam paramSpec, AutoPopulator autoPopulator ) {
    super( paramSpec, autoPopulator );
    setLayout( new BorderLayout() );
    setBorder( BorderFactory.createEmptyBorder( 2, 0, 1, 0 ) );

    datePanel = new DatePanel( this );
    add( new JLabel( basis.getName() + " : " ), BorderLayout.WEST );
    add( datePanel, BorderLayout.CENTER );
  }

  /**
   * Empty gives "", a date not in YYYY-MM-DD form throws.
   */
  public String getInputSelection() throws EncodingException {
    return datePanel.getDateString( DatePanel.DEFAULT_DATE_NEVER );
  }

  public String validateInput() {
    try {
      // The && stops early, so only a required parameter reads the date here; a blank one gets a
      // message and moves the focus back to the panel.
      if( basis.getRequired() && getInputSelection().length() == 0 ) {
        datePanel.requestFocus();
        return( basis.getName() + " is required.  Please enter a value." );
      }
    } catch( EncodingException e ) {
      // An unreadable date gives the parameter name and the exception's text; null means the input
      // is valid.
      return( basis.getName() + " : " + e.getMessage() );
    }
    return null;
  }

  public void clearInputSelection() {
    datePanel.clearDate();
  }

  public void setInputSelection( String value ) {
    datePanel.setDate( value );
  }

  /**
   * Notify autopopulator of change when focus leaves us.
   */
  public void focusLost( FocusEvent event ) {
    // With no auto-populator, losing focus does nothing.
    if( autoPopulator != null ) autoPopulator.attributeChanged( basis.getName() );
  }
  public void focusGained( FocusEvent event ) { }

  public void setReadOnly( boolean readOnly ) {
    datePanel.setReadOnly( readOnly );
  }
}
