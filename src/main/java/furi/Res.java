package furi;

import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Program strings come from the resource file furi/res.properties. Icons are read from an image
 * file when the key names one; the program ships no art, so every other icon key gives a blank
 * placeholder.
 */
public class Res
{
	private static final int PLACEHOLDER_SIZE = 16;

	private static Properties sStrings = null;

	//
	// A key the resource file lacks comes back as itself, so a missing text shows its key.
	//
	public static String getStr(String key)
	{
		return getStrings().getProperty(key, key);
	}

	//
	// The key may be the path of an image file; otherwise, or when that file is not a readable
	// image, a blank placeholder is returned. Never null.
	//
	public static ImageIcon getIcon(String key)
	{
		if (key != null && new File(key).isFile())
		{
			ImageIcon icon = new ImageIcon(key);
			if (icon.getImageLoadStatus() == MediaTracker.COMPLETE)
				return icon;
		}
		return new ImageIcon(new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB));
	}

	private static synchronized Properties getStrings()
	{
		if (sStrings == null)
		{
			Properties strings = new Properties();
			InputStream in = Res.class.getResourceAsStream("res.properties");
			try
			{
				strings.load(in);
			} catch (IOException e)
			{
				throw new IllegalStateException("Cannot read furi/res.properties", e);
			} finally
			{
				try { in.close(); } catch (Exception e) {}
			}
			sStrings = strings;
		}
		return sStrings;
	}
}
