package com.ixmetor.extremevfx.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64, the billing protocol's encoding of payloads, signatures and keys.
 */
public class StringCodec {

	public static String encode(String text) {
		// NO_WRAP gives one line with no line breaks. decode() uses DEFAULT and accepts wrapped or
		// unwrapped text.
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws VerificationException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 reaches callers only as a VerificationException.
			throw new VerificationException(e.getMessage());
		}
	}

	/**
	 * Takes off the layer that hides the licence key; it decodes nothing and returns the key as
	 * given.
	 */
	public static String unwrap(String key) {
		return key;
	}
}
