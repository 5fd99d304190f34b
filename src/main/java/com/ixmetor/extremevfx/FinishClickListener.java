/*
 * Finishes the buy activity on any dialog button click, ignoring which dialog or button was
 * pressed.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
	final EffectBuyActivity activity;
	FinishClickListener(EffectBuyActivity effectBuyActivity) {
		this.activity = effectBuyActivity;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
