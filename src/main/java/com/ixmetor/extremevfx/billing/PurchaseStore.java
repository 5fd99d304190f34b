/*
 * Uses one private preferences file holding a string set of request ids, per-request keys prefixed
 * "receipt.", "sku." and "restored.", and a string set of handled receipts. A request counts as
 * handled when its recorded receipt is in that set. Sets are copied before changing and written
 * back whole with apply, so writes happen asynchronously.
 */
package com.ixmetor.extremevfx.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps purchase requests, their answers and the receipts of handled purchases in shared
 * preferences.
 */
public class PurchaseStore {

	private static final String REQUESTS = "requests";
	private static final String RECEIPTS = "receipts";
	private final SharedPreferences preferences;

	public PurchaseStore(Context context) {
		preferences = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
	}

	/**
	 * A duplicate id is absorbed by the set.
	 */
	public void addRequest(String requestId) {
		Set<String> requests = getRequestIds();
		requests.add(requestId);
		preferences.edit().putStringSet(REQUESTS, requests).apply();
	}

	public Set<String> getRequestIds() {
		// Returns a copy, because the set from getStringSet must not be modified; callers may
		// change this one freely.
		return new HashSet<String>(preferences.getStringSet(REQUESTS, new HashSet<String>()));
	}

	/**
	 * The answer recorded for a request, or null while none has come.
	 */
	public PurchaseRecord getRecord(String requestId) {
		String receipt = preferences.getString("receipt." + requestId, null);
		if (receipt == null) {
			return null;
		}
		// A missing sku reads as an empty string, and restored defaults to false.
		return new PurchaseRecord(receipt, preferences.getString("sku." + requestId, ""),
				preferences.getBoolean("restored." + requestId, false));
	}

	public boolean isHandled(String requestId) {
		PurchaseRecord record = getRecord(requestId);
		return record != null && preferences.getStringSet(RECEIPTS, new HashSet<String>()).contains(record.getReceipt());
	}

	public void saveReceipt(String receipt) {
		Set<String> receipts = new HashSet<String>(preferences.getStringSet(RECEIPTS, new HashSet<String>()));
		receipts.add(receipt);
		preferences.edit().putStringSet(RECEIPTS, receipts).apply();
	}

	public void removeRecord(String requestId) {
		Set<String> requests = getRequestIds();
		requests.remove(requestId);
		// All four entries for the request go in one edit and are applied together; the receipt
		// stays in the handled set.
		preferences.edit().putStringSet(REQUESTS, requests).remove("receipt." + requestId)
				.remove("sku." + requestId).remove("restored." + requestId).apply();
	}

	/**
	 * Scans each stored request, so only requests with a recorded receipt count. A null sku never
	 * matches.
	 */
	public boolean hasSku(String sku) {
		for (String requestId : getRequestIds()) {
			PurchaseRecord record = getRecord(requestId);
			if (record != null && record.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}
}
