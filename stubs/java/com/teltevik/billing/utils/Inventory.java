// A stand-in for the Inventory class of Google Play's in-app billing sample helper (not available here).
package com.teltevik.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the stand-in billing found: the purchases owned and the prices known, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases;
	private final Map<String, SkuDetails> mSkuDetails;

	Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> skuDetails) {
		mPurchases = new HashMap<String, Purchase>(purchases);
		mSkuDetails = new HashMap<String, SkuDetails>(skuDetails);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
