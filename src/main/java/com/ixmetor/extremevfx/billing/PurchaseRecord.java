package com.ixmetor.extremevfx.billing;

/**
 * A purchase answer kept for a request: its receipt, the item and whether it was restored.
 */
public class PurchaseRecord {

	/**
	 * Set once in the constructor and never changed.
	 */
	private final String receipt;
	/**
	 * Empty, not null, when the store had no item saved for the request.
	 */
	private final String sku;
	private final boolean restored;

	public PurchaseRecord(String receipt, String sku, boolean restored) {
		this.receipt = receipt;
		this.sku = sku;
		this.restored = restored;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSku() {
		return sku;
	}

	public boolean isRestored() {
		return restored;
	}
}
