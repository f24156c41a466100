/*
 * Sends one edit text tutorial event built by EditTextTutorialRunnable. An opened action becomes a
 * Google Analytics view named after the tutorial number and, if the screen verbosity allows, a
 * Teltevik screen event. Any other action becomes a Teltevik tracked event gated by the analytics
 * verbosity. Both branches share the msgid, category and optional phrase fields, and any exception
 * is logged rather than thrown.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter.EditTextTutorialAction;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

class EditTextTutorialTask extends AsyncTask<Void, Void, Void> {
	final EditTextTutorialRunnable runnable;

    private final EditTextTutorialAction action;
    private final int tutorialNumber;
    private final long messageId;
    private final Phrase phrase;
	 EditTextTutorialTask(EditTextTutorialRunnable runnable, EditTextTutorialAction action,
			int tutorialNumber, long messageId, Phrase phrase) {
		super();
		this.runnable = runnable;
		this.action = action;
		this.tutorialNumber = tutorialNumber;
		this.messageId = messageId;
		this.phrase = phrase;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
            EventProperties props = new EventProperties();
            // opened is the only action that produces a screen view. cancelled and phraseClicked
            // fall to the tracked-event branch, which alone records the action name.
            if (action == EditTextTutorialAction.opened) {
                // The GA view is sent on every open; only the Teltevik screen event is gated by the
                // screen verbosity.
                GoogleAnalyticsReporter.reportView("Tutorial number: " + tutorialNumber);
                if (TeltevikPrivateConfig.getInstance().getScreenEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                    props.put("msgid", messageId);
                    props.put("category", "EditText Tutorial");
                    // A null phrase only leaves out phraseName and partToReplace; the screen event
                    // is still sent.
                    if (phrase != null) {
                        props.put("phraseName", phrase.getName());
                        props.put("partToReplace", phrase.getPartToReplace());
                    }
                    TeltevikAnalyticsReporter.screen("Edit text tutorial", props);
                }
            } else {
                // This gate reads the analytics events verbosity, not the screen verbosity used
                // for opened.
                if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                    props.put("action", action.toString());
                    props.put("msgid", messageId);
                    props.put("category", "EditText Tutorial");
                    if (phrase != null) {
                        props.put("phraseName", phrase.getName());
                        props.put("partToReplace", phrase.getPartToReplace());
                    }
                    TeltevikAnalyticsReporter.track(props);
                }
            }
		} catch (Exception e) {
			// Any exception from building or sending the event is caught and logged here, so the
			// task always returns normally.
			Log.eToGaOnly(
					true,
					"AnalyticsReporter",
					"Caught exception while reporting an edit text tutorial event. Action: " + action,
					e);
		}
		return null;
	}
}
