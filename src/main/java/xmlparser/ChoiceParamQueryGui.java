/*
 * Shows a ChoiceParam as a labelled combo box for building a query, with the same timed type-ahead
 * search as the input version. The query value is the id that the ChoiceParam maps from the
 * selected print name, so a query holds ids, not display text. Key listeners registered here are
 * attached only to the combo box.
 */
package xmlparser;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * A ChoiceParam translated into Gui elements for SubObject queries
 */
public class ChoiceParamQueryGui extends ParamQueryGui implements JComboBox.KeySelectionManager {
  private JComboBox queryComboBox;

  private StringBuffer selectionBuf = new StringBuffer();
  private long lastKeyPressTime = System.currentTimeMillis();

  public ChoiceParamQueryGui( ChoiceParam paramSpec ) {
    super( paramSpec );
    setLayout( new BorderLayout() );
    setBorder( BorderFactory.createEmptyBorder( 2, 0, 1, 0 ) );

    queryComboBox = new JComboBox( paramSpec.getListElements() );
    queryComboBox.setEditable( false );
    // Starts on the blank first entry, so an untouched query has no choice.
    queryComboBox.setSelectedIndex( 0 );
    queryComboBox.setKeySelectionManager( this );
    add( new JLabel( basis.getName() + " : " ), BorderLayout.WEST );
    add( queryComboBox, BorderLayout.CENTER );
  }

  public int selectionForKey( char Key, ComboBoxModel model ) {
    long time = System.currentTimeMillis();

    // Clears the search after three idle seconds, so a later key press begins a fresh prefix.
    if( time - lastKeyPressTime >= 3000 && selectionBuf.length() > 0 ) {
      selectionBuf.delete( 0, selectionBuf.length() );
    }

    if( Key == '\b' ) {
      if( selectionBuf.length() > 0 ) {
        selectionBuf.delete( selectionBuf.length()-1, selectionBuf.length() );
      } else return -1;
    } else selectionBuf.append( Key );

    lastKeyPressTime = time;

    // Indices come from a copy in the same order as the combo's items, so the match lines up with
    // the model. The match is a case-insensitive prefix test and returns the first hit.
    Vector listElements = ((ChoiceParam) basis).getListElements();
    for( int i=0; i < listElements.size(); i++ ) {
      if( ((String) listElements.get( i )).toUpperCase().startsWith( selectionBuf.toString().toUpperCase() ) ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return The parameter which is currently selected for this ChoiceParamQueryGui.
   */
  public String getQuerySelection() {
    return ((ChoiceParam) basis).getIdValue( (String)queryComboBox.getSelectedItem() );
  }


  /**
   * Clear query selection.
   */
  public void clearQuerySelection() {
    queryComboBox.setSelectedIndex( 0 );
    // The type-ahead buffer is emptied too, so the next key starts a new search.
    selectionBuf.delete( 0, selectionBuf.length() );
  }


  /**
   * Add a key listener to this query GUI
   * @param listener KeyListener to listen for query events
   */
  public void addQueryKeyListener( KeyListener listener ) {
    queryComboBox.addKeyListener( listener );
  }
}
