package com.teltevik.analytics;

/**
 * Passes errors on to the registered {@link Reporter}; errors reported before one is set are dropped.
 */
public class ErrorReporter {

	private static Reporter sReporter;

	public static void setReporter(Reporter reporter) {
		sReporter = reporter;
	}

	public static void notify(String tag, String message, Throwable throwable) {
		Reporter reporter = sReporter;
		if (reporter != null) {
			reporter.notify(tag, message, throwable);
		}
	}
}
