/*
 * Dialog click handler that finishes the market activity whichever button fired it; it keeps no
 * state besides that activity.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class MarketExitListener implements DialogInterface.OnClickListener {
	final EffectMarketActivity activity;
	MarketExitListener(EffectMarketActivity effectMarketActivity) {
		this.activity = effectMarketActivity;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
