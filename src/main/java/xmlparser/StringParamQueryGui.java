package xmlparser;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A StringParam translated into a text field for queries; the text is matched as a
 * case-insensitive part of the attribute (see SearchParamSet).
 */
public class StringParamQueryGui extends ParamQueryGui {
  private JTextField queryText;

  public StringParamQueryGui( StringParam paramSpec ) {
    super( paramSpec );
    setLayout( new BorderLayout() );
    setBorder( BorderFactory.createEmptyBorder( 2, 0, 1, 0 ) );

    queryText = new JTextField();
    queryText.setEditable( true );
    add( new JLabel( basis.getName() + " : " ), BorderLayout.WEST );
    add( queryText, BorderLayout.CENTER );
  }

  public String getQuerySelection() {
    return queryText.getText();
  }

  public void clearQuerySelection() {
    queryText.setText( "" );
  }

  public void addQueryKeyListener( KeyListener listener ) {
    queryText.addKeyListener( listener );
  }
}
