/*
 * Callback receiving status either as a text message or as an integer code.
 */
package com.ixmetor.extremevfx.util;

public interface StatusListener {
	
	public abstract void onMessage(String message);
	
	public abstract void onCode(int code);


}
