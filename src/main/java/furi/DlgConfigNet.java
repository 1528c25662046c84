package furi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

// A dialog box that let's the user configure this
public class DlgConfigNet extends JDialog implements ActionListener, KeyListener
{
	private BaseFrame	mFrame;
	private boolean		mCancel;

	private JTextField	mPortText;
	private JTextField	mMaxConnText;

	private int			mPort;
	private int			mMaxConn;

	//
	// Default constructor
	//
	public DlgConfigNet(BaseFrame frame)
	{
		// The dialog is modal, so showing it blocks the caller until it is hidden by Done, Cancel,
		// Escape or Enter.
		super(frame, true);
		mFrame = frame;

		//
		// Default to 3
		//
		mMaxConn = 3;
		try
		{
			// A non-numeric uploads value keeps the default of 3.
			mMaxConn = Integer.parseInt(ServiceManager.getManager().getMainFrame().pcpSettings.uploads);
		} catch (NumberFormatException nfe)
		{
			// Actually, do nothing here.
		}

		// be aware that there might be a change in the listening port,
		// in this case, we better warn the user
		mPort = ServiceManager.sCfg.mListeningPort;
		// A port change already awaiting restart is shown in place of the active port, so
		// reopening the dialog shows the pending value.
		if ( ServiceManager.sCfg.changedListeningPort > 0 )
			mPort = ServiceManager.sCfg.changedListeningPort;

		//
		// Create a panel for this
		//
		setTitle("Furthur Network Setup");
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		//
		// Center Panel
		//
		JPanel paneCenter = new JPanel(new BorderLayout());
		paneCenter.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(20, 20, 6, 20),
					BorderFactory.createEtchedBorder()),
				BorderFactory.createEmptyBorder(16, 20, 20, 20)));

		//
		// Labels
		//
		JPanel paneLabels = new JPanel(new GridLayout(2, 1, 10, 0));
		paneLabels.add(new JLabel("Listening Port: "));
		paneLabels.add(new JLabel("Maximum Upload Connections: "));

		JPanel paneValues = new JPanel(new GridLayout(2, 1, 0, 6));

		// port number
		mPortText = new JTextField("" + mPort, 15);
		BaseFrame.setToolTipText(
			mPortText,
			"My listening port for others to connect to me.");

		// maximum upload connections
		mMaxConnText = new JTextField("" + mMaxConn, 15);
		paneValues.add(mPortText);
		paneValues.add(mMaxConnText);

		// wrap
		paneCenter.add("West", paneLabels);
		paneCenter.add("Center", paneValues);

		getContentPane().add("Center", paneCenter);

		//
		// Button Panel
		//
		JPanel pane = new JPanel(new FlowLayout());
		JButton ok = new JButton("Done");
		JButton cancel = new JButton("Cancel");

		// Attach the action listner
		ok.addActionListener(this);
		ok.setMnemonic('O');
		cancel.addActionListener(this);
		cancel.setMnemonic('C');

		// Add the buttons
		pane.add(ok);
		pane.add(cancel);

		getContentPane().add("South", pane);

		//
		// Key listener, also on the fields, which hold the focus while the user types
		//
		addKeyListener(this);
		mPortText.addKeyListener(this);
		mMaxConnText.addKeyListener(this);

		pack();

		BaseFrame.centerWindow(this, new Point(0, 0));
	}

	public boolean getCancel()
	{
		return mCancel;
	}

	//
	// Called whenever we are done
	//
	private boolean doOk()
	{
		try
		{
			mPort = Integer.parseInt(mPortText.getText().trim());
			// Zero and negative values are rejected. No upper limit is checked here.
			if (mPort <= 0)
				throw new NumberFormatException();
		} catch (NumberFormatException nfe)
		{
			JOptionPane.showMessageDialog(
				mFrame,
				"Please enter a positive integer for port.",
				"Invalid Input",
				JOptionPane.ERROR_MESSAGE);
			mPortText.requestFocus();
			return false;
		}

		try
		{
			mMaxConn = Integer.parseInt(mMaxConnText.getText().trim());
			// Zero is accepted; only negative values are rejected.
			if( mMaxConn < 0 )
				throw new NumberFormatException();
		} catch (NumberFormatException nfe)
		{
			JOptionPane.showMessageDialog(
				mFrame,
				"Maximum upload connections must be a numeric value.",
				"Invalid Input",
				JOptionPane.ERROR_MESSAGE);
			mMaxConnText.requestFocus();
			return false;
		}

		try{
			ServiceManager.getManager().getMainFrame().pcpSettings.uploads = Integer.toString(mMaxConn);
		}catch(Exception e){}
		

		// Alert the user
		if( ServiceManager.sCfg.mListeningPort != mPort )
			JOptionPane.showMessageDialog(
					mFrame,
					"Note: You will have to restart Furthur for the new Listening Port to take effect.",
					"Important",
					JOptionPane.INFORMATION_MESSAGE);

		// mListeningPort itself is left unchanged. The new port is only recorded as pending, and
		// the restart notice above tells the user.
		ServiceManager.sCfg.changedListeningPort = mPort;
		ServiceManager.sCfg.save();
		mCancel = false;

		return true;
	}

	//
	// Action listener
	//
	public void actionPerformed(ActionEvent e)
	{
		//
		// Done Button
		//
		if (!e.getActionCommand().equals("Cancel"))
		{
			// A failed validation returns early, so the dialog stays open for correction.
			if (doOk() == false)
				return;
		}

		//
		// Cancel
		//
		else
		{
			mCancel = true;
		}

		setVisible(false);
	}

	public void keyReleased(KeyEvent e)
	{
	}

	//
	// Escape cancels, Enter confirms, on the press, so the release of an Enter that chose this
	// dialog from the menu does not confirm it
	//
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			mCancel = true;
			setVisible(false);
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			if (doOk() == true)
			{
				mCancel = false;
				setVisible(false);
			}
		}
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
