/*
 * Dialog handler that calls the buy activity's download toggle again when its button is pressed.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
	final EffectBuyActivity activity;
	RetryClickListener(EffectBuyActivity effectBuyActivity) {
		this.activity = effectBuyActivity;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.toggleDownload();
    }
}
