/*
 * Lays out a label with the parameter's name beside a text field. The trimmed text is the value,
 * and it is checked by validateText against the parameter's string length. Leaving the field tells
 * the auto-populator which parameter changed.
 */
package xmlparser;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A StringParam translated into a text field for entering a file set's attribute.
 */
public class StringParamInputGui extends ParamInputGui implements FocusListener {
  private JTextField inputText;

  public StringParamInputGui( StringParam paramSpec, AutoPopulator autoPopulator ) {
    super( paramSpec, autoPopulator );
    setLayout( new BorderLayout() );
    setBorder( BorderFactory.createEmptyBorder( 2, 0, 1, 0 ) );

    inputText = new JTextField();
    inputText.setEditable( true );
    // This registration is what makes focusLost run for this field.
    inputText.addFocusListener( this );
    add( new JLabel( basis.getName() + " : " ), BorderLayout.WEST );
    add( inputText, BorderLayout.CENTER );
  }

  public String getInputSelection() {
    // Because of the trim, leading and trailing spaces never count toward the value or its length.
    return inputText.getText().trim();
  }

  public String validateInput() {
    return validateText( getInputSelection(), ((StringParam) basis).getStringLength(), inputText );
  }

  public void clearInputSelection() {
    inputText.setText( "" );
  }

  public void setInputSelection( String s ) {
    inputText.setText( s );
  }

  /**
   * Notify autopopulator of change when focus leaves us.
   */
  public void focusLost( FocusEvent event ) {
    if( autoPopulator != null ) autoPopulator.attributeChanged( basis.getName() );
  }
  public void focusGained( FocusEvent event ) { }

  public void setReadOnly( boolean readOnly ) {
    // Read-only disables the whole field rather than just turning off editing.
    inputText.setEnabled( !readOnly );
  }
}
