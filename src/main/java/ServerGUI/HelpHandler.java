package ServerGUI;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;

public class HelpHandler //used to create HelpDialogs with text fields, etc.
{
	
	public static void showHelpDialog(Frame frame, String helpString, String title)
	{
		final int LINE_WIDTH = 60;
		
		int numLines = countLines(helpString, LINE_WIDTH);
		
		// Three extra grid rows leave room for the blank top panel and the final unwrapped
		// remainder.
		Panel contents = breakLines(helpString, LINE_WIDTH, numLines + 3);
		
		
		final int WIDTH = 400;
		// 16 pixels per wrapped line over a 100-pixel base, e.g. 4 wrapped lines give 164.
		final int HEIGHT = 100 + (16 * numLines);
		
		HelpDialog helpDialog = new HelpDialog(frame, contents, title, WIDTH, HEIGHT);
		
		try
		{
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		
			helpDialog.setLocation((dimension.width / 2) - 150, (dimension.height / 2) - 70);
		} catch (Exception e) {}
		
		helpDialog.setResizable(false);
		
		// show() blocks on the modal dialog, so dispose runs only after it closes.
		helpDialog.show();
		helpDialog.dispose();
	}
	
	private static Panel breakLines(String longString, int width, int numLines)
	{
		String[] lines = new String[50];
		int numLinesEffective = 0;
		int sPlace = 0;
		
		while (longString.length() > width)
		{
			sPlace = longString.indexOf("\n"); //check if we have a newline char less that the max width
			
			if (sPlace >= width || sPlace <= 0)
				sPlace = width;
			
			// Steps back to the last space or newline at or before the chosen position; with none
			// after index 0 the text is cut at the width. The split character starts the next
			// chunk, and leading newlines are then stripped.
			while (sPlace > 0 && longString.charAt(sPlace) != ' ' && longString.charAt(sPlace) != '\n') //keep moving back in string until we find a space or newline
			{
				sPlace--;
			}
			
			if (sPlace <= 0) //none after the first character, so the stretch is cut at the width
				sPlace = width;
			
			lines[numLinesEffective++] = longString.substring(0, sPlace);
			longString = longString.substring(sPlace);
			
			//remove newline chars
			while (longString.length() > 0 && longString.charAt(0) == '\n')
			{
				longString = longString.substring(1);
			}
			
		}
		
		Panel contents = new Panel();
		contents.setLayout(new GridLayout(numLines, 1, 0, 2));
		
		contents.add(new Panel());
		
		for (int i = 0; i < numLinesEffective; i++)
			contents.add(new Label(lines[i], Label.CENTER));
		
		// Whatever is left, 60 characters or fewer, becomes the last label.
		contents.add(new Label(longString, Label.CENTER));
		
		return contents;
	}
	
	/**
	 * Repeats the wrapping of breakLines exactly, so the grid and the dialog height match the
	 * labels. Change both together.
	 */
	private static int countLines(String longString, int width)
	{
		String[] lines = new String[50];
		int numLinesEffective = 0;
		int sPlace = 0;
		
		while (longString.length() > width)
		{
			sPlace = longString.indexOf("\n"); //check if we have a newline char less that the max width
			
			if (sPlace >= width || sPlace <= 0)
				sPlace = width;
			
			while (sPlace > 0 && longString.charAt(sPlace) != ' ' && longString.charAt(sPlace) != '\n') //keep moving back in string until we find a space or newline
			{
				sPlace--;
			}
			
			if (sPlace <= 0) //none after the first character, so the stretch is cut at the width
				sPlace = width;
			
			lines[numLinesEffective++] = longString.substring(0, sPlace);
			longString = longString.substring(sPlace);
			
			//remove newline chars
			while (longString.length() > 0 && longString.charAt(0) == '\n')
			{
				longString = longString.substring(1);
			}
			
		}
		
		return numLinesEffective;
	}


}
