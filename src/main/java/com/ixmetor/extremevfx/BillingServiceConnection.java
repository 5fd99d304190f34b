/*
 * Bridges the bind-service callbacks to the buy screen: on connect it stores the billing interface
 * on the activity and queries purchases, and on disconnect it clears that reference.
 */
package com.ixmetor.extremevfx;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {
	final EffectBuyActivity activity;
	BillingServiceConnection(EffectBuyActivity effectBuyActivity) {
		this.activity = effectBuyActivity;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.billingService = IInAppBillingService.Stub.asInterface(service);
    	// Runs only after billingService is set above, so the query can use it.
    	activity.queryPurchases();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.billingService = null;
	}

}
