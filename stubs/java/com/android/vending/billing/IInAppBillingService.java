/*
 * Stand-in for the Play store's in-app billing service, for running the app without the store:
 * it answers unpaid. Nothing is owned, and a buy request is refused with RESPONSE_CODE 3 (billing
 * unavailable).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	class Stub implements IInAppBillingService {

		/**
		 * The host has no store to bind to, so every binder stands for this service.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", 0);
			owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return owned;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle refused = new Bundle();
			// Always 3, where the real service can give 0 and a BUY_INTENT.
			refused.putInt("RESPONSE_CODE", 3);
			return refused;
		}
	}
}
