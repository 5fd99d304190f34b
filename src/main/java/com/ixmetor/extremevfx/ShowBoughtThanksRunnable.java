/*
 * Shows a non-cancelable thank-you dialog after a purchase. Its only button, via ThanksOkListener,
 * saves the effect and refreshes the availability and download status.
 */
package com.ixmetor.extremevfx;

import android.app.AlertDialog;

class ShowBoughtThanksRunnable implements Runnable {
	final EffectBuyActivity activity;
	ShowBoughtThanksRunnable(EffectBuyActivity effectBuyActivity) {
		this.activity = effectBuyActivity;
	}
    public void run()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setCancelable(false).setTitle(R.string.appBoughtThank)
            .setMessage(R.string.effectBoughtThankMsg)
            .setPositiveButton(android.R.string.ok,
                new ThanksOkListener(this)).show();
    }

}
