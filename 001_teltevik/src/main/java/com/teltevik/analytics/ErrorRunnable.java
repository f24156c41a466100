/*
 * Holds one error report posted by AnalyticsReporter.reportError to the main-looper handler. run()
 * turns the stored message, flag, severity, throwable and tag into a new ErrorTask and executes
 * it.
 */
package com.teltevik.analytics;

import com.teltevik.data.TeltevikConfiguration.Verbosity;

class ErrorRunnable implements Runnable {
	private final String message;
	private final boolean toGaOnly;
	private final Verbosity severity;
	private final Throwable error;
	private final String tag;

	ErrorRunnable(String message, boolean toGaOnly, Verbosity severity,
			Throwable error, String tag) {
		super();
		this.message = message;
		this.toGaOnly = toGaOnly;
		this.severity = severity;
		this.error = error;
		this.tag = tag;
	}

	@Override
	public void run() {
		new ErrorTask(this, message, toGaOnly, severity, error, tag).execute();
	}

}
