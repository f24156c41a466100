package com.teltevik.billing;

/**
 * An app's own way of selling credits, registered with Teltevik.registerPaymentCallback. When one
 * is registered, the credits store takes its prices from it and pays through it instead of Google
 * Play.
 */
public interface ITeltevikPaymentCallback {
	TeltevikCreditsStoreActivity.Price getPriceForSKU(String sku);

	String GetPaymentMethodName();

	PaymentStatus pay(String sku);
}
