package ServerGUI;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Class HelpDialog.
 */
public class HelpDialog extends Dialog implements ActionListener
{

	/**
	 * Instantiates a new help dialog. 
	 * 
	 * @param frame the frame
	 * @param panel the panel
	 * @param title the title
	 * @param width the width
	 * @param height the height
	 */
	public HelpDialog(Frame frame, Panel panel, String title, int width, int height)
	{
		// Modal, so show() blocks its caller until OK closes the dialog.
		super(frame, title, true);
		
		// Dialog uses BorderLayout by default, so "Center" and "South" place the text above the
		// button row.
		add("Center", panel);
		
		Container pButton = new Panel();
		pButton.setLayout(new FlowLayout());
		
		Button button = new Button ("OK");
		button.addActionListener(this);
		
		pButton.add(button);
		
		add ("South", pButton);
		
		setSize(width, height);
		setBackground(Color.lightGray);
	}
	
	/**
	 * action performed event for button
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Hiding and releasing the window lets the caller's show() return.
		this.setVisible(false);
		this.dispose();
	}
	
}
