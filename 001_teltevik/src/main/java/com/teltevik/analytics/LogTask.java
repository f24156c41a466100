/*
 * Sends one log report through TeltevikAnalyticsReporter.trackLog, tagged with category Statistics
 * and the action name. It sends only when the analytics verbosity is at or below Info, and
 * exceptions are logged.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

class LogTask extends AsyncTask<Void, Void, Void> {
	final LogRunnable runnable;
	
    private final EventProperties props;
    private final String action;
	 LogTask(LogRunnable runnable, EventProperties properties, String action) {
		super();
		this.runnable = runnable;
		this.props = properties;
		this.action = action;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                // These puts add to the same EventProperties object that reportLog passed in, not
                // to a copy.
                props.put("category", "Statistics");
                props.put("action", action);
				TeltevikAnalyticsReporter.trackLog(props);
			}
		} catch (Exception e) {
			Log.eToGaOnly(true, "AnalyticsReporter",
					"Caught exception while reporting Log. Action: " + action,
					e);
		}
		return null;
	}

}
