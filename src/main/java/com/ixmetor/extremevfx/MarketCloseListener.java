/*
 * Closes the effect market screen when its dialog button is clicked; the dialog and button
 * arguments are ignored.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class MarketCloseListener implements DialogInterface.OnClickListener {
	final EffectMarketActivity activity;
	MarketCloseListener(EffectMarketActivity effectMarketActivity) {
		this.activity = effectMarketActivity;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
