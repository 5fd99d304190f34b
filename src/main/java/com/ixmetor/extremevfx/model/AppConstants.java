/*
 * App-wide constants: the device's SDK level, read once when the class loads, and the target
 * market.
 */
package com.ixmetor.extremevfx.model;

import android.os.Build;

import com.ixmetor.extremevfx.constants.Market;

public final class AppConstants {

	public static final int sdkVersion = Build.VERSION.SDK_INT;
	public static final Market market = Market.GOOGLE;
	
}
