/*
 * Shows a ChoiceParam as a labelled, non-editable combo box for data entry. Typed keys build a
 * case-insensitive prefix search that jumps to the first matching choice. Reading converts the
 * shown print name to its id through the ChoiceParam, and setting converts an id back to its print
 * name. When the box loses focus, the AutoPopulator, if there is one, is told which parameter
 * changed.
 */
package xmlparser;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ChoiceParamInputGui extends ParamInputGui implements FocusListener, JComboBox.KeySelectionManager {
  private JComboBox inputComboBox;

  private StringBuffer selectionBuf = new StringBuffer();
  /**
   * Both this timestamp and the buffer are private to this instance, so each combo box keeps its
   * own type-ahead search.
   */
  private long lastKeyPressTime = System.currentTimeMillis();

  public ChoiceParamInputGui( ChoiceParam paramSpec, AutoPopulator autoPopulator ) {
    super( paramSpec, autoPopulator );
    setLayout( new BorderLayout() );
    setBorder( BorderFactory.createEmptyBorder( 2, 0, 1, 0 ) );

    inputComboBox = new JComboBox( paramSpec.getListElements() );
    inputComboBox.setEditable( false );
    // Index 0 is the blank entry that ChoiceParam always puts first, so the box starts with
    // nothing chosen.
    inputComboBox.setSelectedIndex( 0 );
    inputComboBox.setKeySelectionManager( this );
    inputComboBox.addFocusListener( this );
    add( new JLabel( basis.getName() + " : " ), BorderLayout.WEST );
    add( inputComboBox, BorderLayout.CENTER );
  }

  public int selectionForKey( char Key, ComboBoxModel model ) {
    long time = System.currentTimeMillis();

    // After three seconds without a key, the next key starts a new search instead of extending the
    // old one.
    if( time - lastKeyPressTime >= 3000 && selectionBuf.length() > 0 ) {
      selectionBuf.delete( 0, selectionBuf.length() );
    }

    // Backspace shortens the search; on an empty buffer it returns -1 so the selection stays, and
    // the timestamp is not refreshed.
    if( Key == '\b' ) {
      if( selectionBuf.length() > 0 ) {
        selectionBuf.delete( selectionBuf.length()-1, selectionBuf.length() );
      } else return -1;
    } else selectionBuf.append( Key );

    lastKeyPressTime = time;

    // The model argument is ignored; this copy has the same order as the combo's items, so the
    // index matches. Example: buffer "ne" returns the first element whose upper case starts with
    // "NE", and a buffer emptied by backspace matches the blank entry at 0.
    Vector listElements = ((ChoiceParam) basis).getListElements();
    for( int i=0; i < listElements.size(); i++ ) {
      if( ((String) listElements.get( i )).toUpperCase().startsWith( selectionBuf.toString().toUpperCase() ) ) {
        return i;
      }
    }
    return -1;
  }


  public String getInputSelection() {
    return ((ChoiceParam) basis).getIdValue( (String)inputComboBox.getSelectedItem() );
  }


  public String validateInput() {
    // Passes the id, not the shown text, with the maximum length to the base class's validateText.
    return validateText( getInputSelection(), ((ChoiceParam) basis).getStringLength(), inputComboBox );
  }

  public void clearInputSelection() {
    inputComboBox.setSelectedIndex( 0 );
    selectionBuf.delete( 0, selectionBuf.length() );
  }

  public void setInputSelection( String s ) {
    inputComboBox.setSelectedItem( ((ChoiceParam) basis).getDisplayValue( s ) );
  }


  /**
   * Notify autopopulator of change when focus leaves us.
   */
  public void focusLost( FocusEvent event ) {
    if( autoPopulator != null ) autoPopulator.attributeChanged( basis.getName() );
  }
  public void focusGained( FocusEvent event ) { }


  /**
   * Set whether or not this input is read only.
   */

  public void setReadOnly( boolean readOnly ) {
    inputComboBox.setEnabled( !readOnly );
  }
}
