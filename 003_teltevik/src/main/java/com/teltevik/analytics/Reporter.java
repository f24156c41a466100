package com.teltevik.analytics;

/**
 * Something that takes error reports (BugsnagReporter).
 */
public interface Reporter {
	void notify(String tag, String message, Throwable throwable);
}
