package com.ixmetor.extremevfx.billing;

import android.content.Context;

/**
 * Registered with the app store; passes its answers on to the listener and keeps purchase records
 * in the store.
 */
public class PurchaseObserver {

	final Context context;
	final PurchaseStore store;
	/**
	 * Null until setListener is called, and it may be replaced later.
	 */
	PurchaseListener listener;

	public PurchaseObserver(Context context, PurchaseStore store) {
		this.context = context;
		this.store = store;
	}

	public void setListener(PurchaseListener listener) {
		this.listener = listener;
	}
}
