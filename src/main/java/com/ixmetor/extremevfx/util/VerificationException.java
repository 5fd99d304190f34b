/*
 * Checked exception for failed verification, optionally carrying a detail message.
 */
package com.ixmetor.extremevfx.util;

@SuppressWarnings("serial")
public class VerificationException extends Exception {
	public VerificationException() {
	}
	
	public VerificationException (String detailMessage) {
		super(detailMessage);
	}
}
