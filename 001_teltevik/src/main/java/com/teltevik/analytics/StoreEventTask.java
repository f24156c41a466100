/*
 * Sends one store event once the runnable has run it. Verbosity is checked only here, because
 * reportStoreEvent posts every call. The opened-store path fills only the session, credits, unlock
 * and source fields. The tracked path also adds action, sku, price, new credits and amount.
 * Exceptions from either path are caught and logged.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter.StoreEventAction;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

/**
 * Sends one store event. openedStore becomes a GA view plus an Teltevik screen event; every other
 * action becomes a tracked event.
 */
class StoreEventTask extends AsyncTask<Void, Void, Void> {
	final StoreEventRunnable runnable;
    private final StoreEventAction action;
    private final boolean openedFollowingTryingToUnlockIcon;
    private final String storeSessionId;
    private final int remainingCredits;
    private final String iconTryingToUnlock;
    private final String source;
    private final String sku;
    private final String price;
    private final int newCredits;
    private final int amount;
	 StoreEventTask(StoreEventRunnable runnable, StoreEventAction action,
			boolean openedFollowingTryingToUnlockIcon, String storeSessionId,
			int remainingCredits, String iconTryingToUnlock, String source,
			String sku, String price, int newCredits, int amount) {
		super();
		this.runnable = runnable;
		this.action = action;
		this.openedFollowingTryingToUnlockIcon = openedFollowingTryingToUnlockIcon;
		this.storeSessionId = storeSessionId;
		this.remainingCredits = remainingCredits;
		this.iconTryingToUnlock = iconTryingToUnlock;
		this.source = source;
		this.sku = sku;
		this.price = price;
		this.newCredits = newCredits;
		this.amount = amount;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
            EventProperties props = new EventProperties();
            if (action == StoreEventAction.openedStore) {
                // The GA view is sent on every openedStore, before any verbosity check; the flag
                // only picks which suffix is appended to its name.
                GoogleAnalyticsReporter.reportView("Teltevik Credits Store " + (openedFollowingTryingToUnlockIcon ? " (following trying to unlock icon)" : "following click on store balance"));
                // The Teltevik screen event needs the screen verbosity at or below Info.
                if (TeltevikPrivateConfig.getInstance().getScreenEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                    // These strings are put without null checks, unlike the optional fields in the
                    // Phrases task.
                    props.put("storeSessionId", storeSessionId);
                    props.put("category", "Store");
                    props.put("remainingCredits", remainingCredits);
                    props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
                    props.put("iconTryingToUnlock", iconTryingToUnlock);
                    props.put("source", source);
                    TeltevikAnalyticsReporter.screen("Credits Store", props);
                }
            } else {
                // Two-step gate: for any tracked store event, the analytics verbosity ordinal must
                // be at or below Billing's. Every action except creditsPurchased must also pass
                // the Info threshold.
                if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() <= Verbosity.Billing.ordinal()) {
                    // Example: with a verbosity that passes Billing but not Info, only
                    // creditsPurchased is sent, and other actions are dropped without any log.
                    if (action == StoreEventAction.creditsPurchased || TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                        props.put("action", action.toString());
                        props.put("sku", sku);
                        props.put("price", price);
                        props.put("newCredits", newCredits);
                        // newCredits and amount are ints, so a 0 is sent as 0 rather than omitted.
                        props.put("amount", amount);
                        props.put("storeSessionId", storeSessionId);
                        props.put("category", "Store");
                        props.put("remainingCredits", remainingCredits);
                        props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
                        props.put("iconTryingToUnlock", iconTryingToUnlock);
                        props.put("source", source);
                        TeltevikAnalyticsReporter.track(props);
                    }
                }
            }
		} catch (Exception e) {
			// Logs the failure with the action and returns normally.
			Log.eToGaOnly(
					true,
					"AnalyticsReporter",
					"Caught exception while reporting a store event. Action: + "
							+ action, e);
		}
		return null;
	}
}
