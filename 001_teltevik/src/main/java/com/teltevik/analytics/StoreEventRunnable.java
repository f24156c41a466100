/*
 * Holds one store event from AnalyticsReporter.reportStoreEvent, which posts it with no verbosity
 * check. run() forwards every value to a new StoreEventTask, which decides what gets sent.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.AnalyticsReporter.StoreEventAction;

class StoreEventRunnable implements Runnable {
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

	/**
	 * This order differs from reportStoreEvent's own parameter list; that method rearranges its
	 * arguments into this order. Neighbouring String and int parameters mean a mix-up would still
	 * compile.
	 */
	StoreEventRunnable(StoreEventAction action,
			boolean openedFollowingTryingToUnlockIcon, String storeSessionId,
			int remainingCredits, String iconTryingToUnlock, String source,
			String sku, String price, int newCredits, int amount) {
		super();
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
	public void run() {
		new StoreEventTask(this, action, openedFollowingTryingToUnlockIcon,
				storeSessionId, remainingCredits, iconTryingToUnlock, source,
				sku, price, newCredits, amount).execute();
	}

}
