/*
 * Stand-in for the ad service's banner view, for running the app without the ad service: it
 * shows a plain placeholder and loads nothing.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView {

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Requests no ad, unlike the real view.
	 */
	public void loadAd() {
	}
}
