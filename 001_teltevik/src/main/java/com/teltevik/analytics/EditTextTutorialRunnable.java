/*
 * Holds one edit text tutorial report that AnalyticsReporter posts to its main-looper handler.
 * When the handler runs it, run() builds a new EditTextTutorialTask from the stored values and
 * executes it, so the sending happens in that task's background work.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.AnalyticsReporter.EditTextTutorialAction;
import com.teltevik.data.Phrase;

class EditTextTutorialRunnable implements Runnable {

	private final EditTextTutorialAction action;
	private final int tutorialNumber;
	private final long messageId;
	private final Phrase phrase;

	EditTextTutorialRunnable(EditTextTutorialAction action,
			int tutorialNumber, long messageId, Phrase phrase) {
		super();
		this.action = action;
		this.tutorialNumber = tutorialNumber;
		this.messageId = messageId;
		this.phrase = phrase;
	}

	@Override
	public void run() {
		new EditTextTutorialTask(this, action, tutorialNumber, messageId,
				phrase).execute();
	}

}
