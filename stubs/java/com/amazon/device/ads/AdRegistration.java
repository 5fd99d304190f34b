/*
 * Stand-in for the ad service's registration, for running the app without the ad service:
 * nothing is registered.
 */
package com.amazon.device.ads;

public class AdRegistration {

	/**
	 * Ignores the key, which the real class registers.
	 */
	public static void setAppKey(String key) {
	}
}
