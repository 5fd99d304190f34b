/*
 * Stand-in for the Amazon app store's purchasing service, for running the app without the store:
 * it hands out request ids and answers unpaid, never reporting a purchase.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;
import java.util.UUID;

public class PurchasingManager {

	/**
	 * Keeps no observer, so no response ever arrives.
	 */
	public static void registerObserver(Object observer) {
	}

	public static String initiateGetUserIdRequest() {
		return UUID.randomUUID().toString();
	}

	public static String initiateItemDataRequest(Set skus) {
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseRequest(String sku) {
		return UUID.randomUUID().toString();
	}
}
