/*
 * Computes the MD5 digest of a file as 32 lowercase hex characters and compares it with an
 * expected checksum.
 */
package com.ixmetor.extremevfx.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	/**
	 * Returns null if MD5 is unavailable, the file cannot be opened, or reading fails.
	 */
	public static String computeMd5(File file) {
		String s = null;

		MessageDigest messagedigest = null;
		try {
			messagedigest = MessageDigest.getInstance("MD5");
		}

		catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			return s;
		}

		FileInputStream fileinputstream = null;
		try {
			fileinputstream = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			return s;
		}

		final byte[] readBytes = new byte[8192];

		try {
			int read;
			while ((read = fileinputstream.read(readBytes)) > 0) {
				messagedigest.update(readBytes, 0, read);
			}

			byte digest[] = messagedigest.digest();
			// BigInteger drops leading zeros, so %32s pads left with spaces that become '0'; e.g.
			// a 31-digit hex string gains one leading zero.
			s = String.format("%32s",
					new Object[] { (new BigInteger(1, digest)).toString(16) })
					.replace(' ', '0');
		}

		catch (IOException ioexception) {

		}

		finally {
			try {
				fileinputstream.close();
			} catch (IOException ioexception2) {

			}

		}
		return s;
	}

	/**
	 * False for a null or empty checksum, a null file or an unreadable file; otherwise the
	 * comparison ignores case.
	 */
	public static boolean matchesMd5(String correctChecksum, File file) {
		boolean flag = false;

		if (correctChecksum == null || correctChecksum.equals("")
				|| file == null) {
			return flag;
		}

		final String computedChecksum = computeMd5(file);
		if (computedChecksum != null) {
			flag = computedChecksum.equalsIgnoreCase(correctChecksum);
		}
		return flag;
	}
}
