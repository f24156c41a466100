// A stand-in for the IabHelper class of Google Play's in-app billing sample helper (not available here).
package com.teltevik.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;

/**
 * Answers at once, on the caller's thread, as a Google Play that is set up but where nothing was
 * paid: no purchase is owned, no price is known, and a purchase flow fails with response 6. Only
 * a test's own call to setPurchaseForTest changes that; a purchase so set is owned until it is
 * consumed.
 */
public class IabHelper {
	private static final HashMap<String, Purchase> sOwnedPurchases = new HashMap<String, Purchase>();

	public static void setPurchaseForTest(Purchase purchase) {
		sOwnedPurchases.put(purchase.getSku(), purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener, boolean noNeedToComplainIfThereIsNoConnection) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(sOwnedPurchases), noNeedToComplainIfThereIsNoConnection);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase purchase = sOwnedPurchases.get(sku);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(6, "Nothing was paid for " + sku), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (sOwnedPurchases.remove(purchase.getSku()) == null) {
			listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory, boolean noNeedToComplainIfThereIsNoConnection);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
