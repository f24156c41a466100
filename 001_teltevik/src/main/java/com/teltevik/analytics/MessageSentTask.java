/*
 * Sends one sent-message event to Teltevik analytics as a tracked event with category Sent
 * Message, the sent action name and the message id. No verbosity is read here;
 * AnalyticsReporter.reportMessageSentEvent checks it before posting.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.models.EventProperties;

class MessageSentTask extends AsyncTask<Void, Void, Void> {
	final MessageSentRunnable runnable;

	private final long messageId;
	private final String text;

	MessageSentTask(MessageSentRunnable runnable, long messageId, String text) {
		super();
		this.runnable = runnable;
		this.messageId = messageId;
		this.text = text;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			EventProperties props = new EventProperties();
            props.put("msgid", messageId);
            props.put("action", PhrasesEventAction.sent.toString());
            props.put("category", "Sent Message");
            // A null text leaves out the text property but still sends the event.
            if (text != null) {
                props.put("text", text);
            }
			TeltevikAnalyticsReporter.track(props);
		} catch (Exception e) {
			Log.eToGaOnly(true, "AnalyticsReporter",
					"Caught exception while reporting a message event: " + text,
					e);
		}
		return null;
	}

}
