/*
 * Shows a non-cancelable error dialog for a failed effect purchase. Its OK button only dismisses
 * the dialog, since no listener is attached.
 */
package com.ixmetor.extremevfx;

import android.app.AlertDialog;

class ShowBuyErrorRunnable implements Runnable {
	final EffectBuyActivity activity;
	ShowBuyErrorRunnable(EffectBuyActivity effectBuyActivity) {
		this.activity = effectBuyActivity;
	}
	public void run() {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setCancelable(false)
		.setTitle(R.string.errortitle)
		.setMessage(R.string.effectBuyError)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

}
