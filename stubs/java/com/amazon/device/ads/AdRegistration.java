/*
 * Stand-in for the ad service's registration, for running the app without the ad service: the
 * key is kept and nothing is registered.
 */
package com.amazon.device.ads;

public class AdRegistration {

	private static String appKey;

	public static void setAppKey(String key) {
		appKey = key;
	}
}
