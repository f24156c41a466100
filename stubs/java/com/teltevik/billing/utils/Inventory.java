// A stand-in for the Inventory class of Google Play's in-app billing sample helper (not available here).
package com.teltevik.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the stand-in billing found: the purchases owned, by SKU. It knows no prices.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = new HashMap<String, Purchase>(purchases);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
