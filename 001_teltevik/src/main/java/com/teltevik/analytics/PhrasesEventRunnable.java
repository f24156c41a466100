/*
 * Holds the arguments of one Phrases event, posted by AnalyticsReporter.reportPhrasesEvent after
 * its Info verbosity check. run() forwards all ten values, in the constructor's order, to a new
 * PhrasesEventTask and executes it.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.data.Phrase;

class PhrasesEventRunnable implements Runnable {
	private final long messageId;
	final private PhrasesEventAction action;
	private final Phrase phrase;
	private final String[] iconNames;
	private final String previousIconName;
	private final boolean fromButton;
	private final boolean isFromGenious;
	private final String tabName;
	private final String FamilyName;
	private final int pageNumber;

	/**
	 * Parameter order matches reportPhrasesEvent's call. Several neighbouring parameters share a
	 * type, so a swap would still compile but send wrong values.
	 */
	PhrasesEventRunnable(long messageId, PhrasesEventAction action,
			Phrase phrase, String[] iconNames, String previousIconName,
			boolean fromButton, boolean isFromGenious, String tabName,
			String FamilyName, int pageNumber) {
		super();
		this.messageId = messageId;
		this.action = action;
		this.phrase = phrase;
		this.iconNames = iconNames;
		this.previousIconName = previousIconName;
		this.fromButton = fromButton;
		this.isFromGenious = isFromGenious;
		this.tabName = tabName;
		this.FamilyName = FamilyName;
		this.pageNumber = pageNumber;
	}

	@Override
	public void run() {
		new PhrasesEventTask(this, messageId, action, phrase, iconNames,
				previousIconName, fromButton, isFromGenious, tabName,
				FamilyName, pageNumber).execute();
	}

}
