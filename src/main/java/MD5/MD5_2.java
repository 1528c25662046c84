package MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 sums as 32 lower-case hex digits, of a string or of a file's contents.
 */
public class MD5_2 {
	private static final int BUFFER_SIZE = 65536;
	// A listener hears about progress once per this many bytes, and once more at the end.
	private static final long STATUS_INTERVAL = 1048576;
	
	public static String getMD5(String text) {
		MessageDigest digest = newDigest();
		digest.update(text.getBytes(StandardCharsets.UTF_8));
		return toHex(digest.digest());
	}
	
	/**
	 * listener may be null.
	 */
	public static String getMD5(File file, MD5StatusListener listener) throws IOException {
		MessageDigest digest = newDigest();
		byte[] buffer = new byte[BUFFER_SIZE];
		long bytesRead = 0;
		long nextStatus = STATUS_INTERVAL;
		FileInputStream in = new FileInputStream(file);
		try {
			int count;
			while ((count = in.read(buffer)) > 0) {
				digest.update(buffer, 0, count);
				bytesRead += count;
				if (listener != null && bytesRead >= nextStatus) {
					listener.updateStatus(bytesRead);
					nextStatus += STATUS_INTERVAL;
				}
			}
		} finally {
			in.close();
		}
		if (listener != null)
			listener.completed(bytesRead);
		return toHex(digest.digest());
	}
	
	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5.
			throw new IllegalStateException(e);
		}
	}
	
	private static String toHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return hex.toString();
	}
}
