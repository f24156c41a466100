// A stand-in for the SkuDetails class of Google Play's in-app billing sample helper (not available here).
package com.teltevik.billing.utils;

/**
 * The price of one SKU as Google Play shows it.
 */
public class SkuDetails {
	private final String mPrice;
	private final String mPriceMicros;
	private final String mPriceCurrency;

	public SkuDetails(String price, String priceMicros, String priceCurrency) {
		mPrice = price;
		mPriceMicros = priceMicros;
		mPriceCurrency = priceCurrency;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceMicros() {
		return mPriceMicros;
	}

	public String getPriceCurrency() {
		return mPriceCurrency;
	}
}
