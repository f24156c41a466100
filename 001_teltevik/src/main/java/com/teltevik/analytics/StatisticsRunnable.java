/*
 * Holds one statistics report from AnalyticsReporter.reportStatistics, whose properties are never
 * null. run() passes them with the action to a new StatisticsTask and executes it.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.models.EventProperties;

class StatisticsRunnable implements Runnable {
	private final EventProperties props;
	private final String action;

	StatisticsRunnable(EventProperties properties, String action) {
		super();
		this.props = properties;
		this.action = action;
	}

	@Override
	public void run() {
		new StatisticsTask(this, props, action).execute();
	}

}
