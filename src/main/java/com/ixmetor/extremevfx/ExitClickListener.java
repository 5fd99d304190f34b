/*
 * Dialog button handler that closes the buy activity when pressed, whichever dialog or button
 * triggered it.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
	final EffectBuyActivity activity;
	ExitClickListener(EffectBuyActivity effectBuyActivity) {
		this.activity = effectBuyActivity;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
