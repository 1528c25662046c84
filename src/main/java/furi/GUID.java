package furi;

import java.security.SecureRandom;

/**
 * A random 16-byte id, stored in the settings as 32 hex digits.
 */
public class GUID
{
	private static final SecureRandom sRandom = new SecureRandom();
	private static final String HEX = "0123456789ABCDEF";

	private byte[] mBytes = new byte[16];

	public GUID()
	{
		sRandom.nextBytes(mBytes);
	}

	public String toHexString()
	{
		StringBuffer buf = new StringBuffer(32);
		for (int i = 0; i < mBytes.length; i++)
		{
			buf.append(HEX.charAt((mBytes[i] >> 4) & 0xF));
			buf.append(HEX.charAt(mBytes[i] & 0xF));
		}
		return buf.toString();
	}

	/**
	 * Takes exactly 32 hex digits (either case). Anything else throws and leaves the id unchanged.
	 */
	public void fromHexString(String hex)
	{
		if (hex.length() != 32)
			throw new IllegalArgumentException("A GUID needs 32 hex digits: " + hex);

		byte[] bytes = new byte[16];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Not a hex GUID: " + hex);
			bytes[i] = (byte) ((high << 4) | low);
		}
		mBytes = bytes;
	}
}
