// A stand-in for the Purchase class of Google Play's in-app billing sample helper (not available here).
package com.teltevik.billing.utils;

/**
 * A purchase of one SKU. The stand-in billing makes none by itself: only a test's own
 * IabHelper.setPurchaseForTest puts one where the store can get it.
 */
public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
