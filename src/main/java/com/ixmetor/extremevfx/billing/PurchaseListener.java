/*
 * Declares one callback per kind of billing answer. Request ids, skus and receipts arrive as
 * strings, while item data and unavailable skus come as raw Map and Set types, so implementers
 * must cast their contents.
 */
package com.ixmetor.extremevfx.billing;

import java.util.Map;
import java.util.Set;

/**
 * Told about the app store's answers, as the purchase observer passes them on.
 */
public interface PurchaseListener {

	void onSdkReady();

	void onUserIdReceived(String userId);

	void onItemDataReceived(Map skusDataMap);

	void onUnavailableSkus(Set unavailableSkuSet);

	void onSkuUnavailable(String receipt);

	void onItemPurchased(String requestId, String sku);

	void onPurchaseUpdates(String userId, boolean hasMoreReceipts);

	void onPurchaseFailed(String requestId, String sku);

	void onPurchaseCompleted(String requestId, String sku, String receipt);

	void onPurchaseStateChanged(String requestId, String sku, String receipt);

	void onRetryQuery(String receipt);

	void onPurchaseCancelled(String requestId, String sku);

	void onPurchaseError(String requestId, String sku);
}
