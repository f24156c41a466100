/*
 * Holds one icons-on-demand screen view posted by AnalyticsReporter. run() passes the tab, family
 * and page to a new IodScreenViewTask and executes it.
 */
package com.teltevik.analytics;

class IodScreenViewRunnable implements Runnable {
	private final String tabName;
	private final String familyName;
	private final int pageNumber;

	IodScreenViewRunnable(String tabName, String familyName, int pageNumber) {
		super();
		this.tabName = tabName;
		this.familyName = familyName;
		this.pageNumber = pageNumber;
	}

	@Override
	public void run() {
		new IodScreenViewTask(this, tabName, familyName, pageNumber).execute();
	}

}
