/*
 * Turns one Phrases event into a Teltevik tracked event. The message id, category Phrases, action,
 * both booleans and the page number are always put. Phrase fields, icon names, previous icon name,
 * tab and family name are added only when non-null. No verbosity is read here, and exceptions are
 * logged.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.Phrase;

class PhrasesEventTask extends AsyncTask<Void, Void, Void> {
	final PhrasesEventRunnable runnable;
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
	 PhrasesEventTask(PhrasesEventRunnable runnable, long messageId,
			PhrasesEventAction action, Phrase phrase, String[] iconNames,
			String previousIconName, boolean fromButton,
			boolean isFromGenious, String tabName, String FamilyName,int pageNumber) {
		super();
		this.runnable = runnable;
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
	protected Void doInBackground(Void... params) {
		try {
			 EventProperties props = new EventProperties();
            props.put("msgid", messageId);
            props.put("category", "Phrases");
            // action is not null-checked here; a null action throws, and the catch below only logs
            // it, so no event is sent.
            props.put("action", action.toString());
            if (phrase != null) {
                props.put("phraseName", phrase.getName());
                props.put("partToReplace", phrase.getPartToReplace());
            }
            if (iconNames != null) {
                // The whole array is put as one property value.
                props.put("iconNames", iconNames);
            }
            if (previousIconName != null) {
                props.put("prevIconName", previousIconName);
            }
            // Primitives always appear, so false and 0 are sent rather than left out.
            props.put("fromButton", fromButton);
            props.put("isFromGenious", isFromGenious);
            if (tabName != null) {
                props.put("tabName", tabName);
            }
            if (FamilyName != null) {
                // The key keeps the capitalised FamilyName spelling, while IodScreenViewTask uses
                // familyName.
                props.put("FamilyName", FamilyName);
            }
            props.put("pageNumber", pageNumber);
            TeltevikAnalyticsReporter.track(props);
		} catch (Exception e) {
			Log.eToGaOnly(true, "AnalyticsReporter","Caught exception while reporting a Phrases event. Action: " + action, e);
		}
        return null;
	}
}
