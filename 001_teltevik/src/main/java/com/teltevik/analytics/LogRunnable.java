/*
 * Holds one log report from AnalyticsReporter.reportLog. run() hands the properties and action to
 * a new LogTask and executes it.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.models.EventProperties;

class LogRunnable implements Runnable {
	private final EventProperties props;
	private final String action;

	LogRunnable(EventProperties properties, String action) {
		super();
		this.props = properties;
		this.action = action;
	}

	@Override
	public void run() {
		new LogTask(this, props, action).execute();
	}

}
