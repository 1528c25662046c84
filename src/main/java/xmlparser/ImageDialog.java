/*
 * Modal dialog that shows one image as a clickable button, with a Close button below it. Clicking
 * the image tries to open the stored url in a browser. Either button tells the
 * ImageDialogDisplayer that the dialog closed, and then the dialog is disposed. The displayer also
 * gets a reference to the dialog just before it becomes visible.
 */
package xmlparser;

import furi.BrowserLauncher;
import furi.Res;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A dialog which displays a single image and has a "Close" button
 */
public class ImageDialog extends JDialog implements ActionListener {
  private Image mBkgd;

  JButton image = null;
  JButton okButton = null;
  String url = null;
  ImageDialogDisplayer parent = null;

  public ImageDialog( String imageFilePath, String url, ImageDialogDisplayer parent ) {
    // The displayer is cast to JDialog to act as the owner, so the object passed in must be a
    // JDialog, or a ClassCastException is thrown.
    super( (JDialog) parent, true );
    this.parent = parent;
    this.url = url;

    okButton = new JButton();
    okButton.setText( "Close" );
    okButton.addActionListener( this );
    okButton.setEnabled( true );

    ImageIcon icon = Res.getIcon( imageFilePath );
    image = new JButton( icon );
    image.addActionListener( this );
    image.setRequestFocusEnabled( false );
    image.setBorder( BorderFactory.createLineBorder( Color.black ) );
    image.setEnabled( true );

    JPanel imgPanel = new JPanel( new BorderLayout() );
    imgPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
    imgPanel.add( image, BorderLayout.CENTER );

    Container buttonPanel = new JPanel( new FlowLayout() );
    buttonPanel.add( okButton, BorderLayout.CENTER );

    getContentPane().setLayout( new BorderLayout() );
    getContentPane().add( imgPanel, BorderLayout.CENTER );
    getContentPane().add( buttonPanel, BorderLayout.SOUTH );
    // The window is the image size plus 15 pixels of width and 61 of height, leaving room for the
    // padding and the Close button row.
    setSize( new Dimension( icon.getImage().getWidth( null ) + 15, icon.getImage().getHeight( null ) + 61 ) );

    setModal( true );
    setResizable( true );
    setEnabled( true );

    try {
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation( screen.width/2 - this.getWidth()/2, screen.height/2 - this.getHeight()/2 );
    } catch( Exception e ) { }

    // This must come before setVisible, because on a modal dialog setVisible blocks until the
    // dialog is disposed.
    this.parent.setImageDisplayDialog( this );

    setVisible( true );
  }


  public void actionPerformed( ActionEvent event ) {
    try {
      // Both buttons notify the parent. Clicking the image opens url in a browser and then closes;
      // a browser that cannot be launched is reported first.
      if( event.getSource() == okButton ) {
        parent.imageDisplayDialogClosed();
        dispose();
      } else if( event.getSource() == image ) {
        parent.imageDisplayDialogClosed();
        BrowserLauncher.launchBrowser( url );
      }
    } catch( Exception ex ) {
      JOptionPane.showMessageDialog( this, "Failed to launch browser  " + ex.getMessage(),
                                     "Can't Launch Browser", JOptionPane.ERROR_MESSAGE );
    }
    // Runs on every path, including after the error message, so any click closes the dialog.
    dispose();
  }
}
