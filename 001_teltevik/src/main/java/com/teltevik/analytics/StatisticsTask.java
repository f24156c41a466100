/*
 * Sends one statistics report as a Teltevik tracked event with category Statistics and the action
 * name. It sends only when the analytics verbosity is at or below Info. It matches LogTask except
 * that it calls track instead of trackLog.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

class StatisticsTask extends AsyncTask<Void, Void, Void> {
	final StatisticsRunnable runnable;
	
    private final EventProperties props;
    private final String action;
	 StatisticsTask(StatisticsRunnable runnable, EventProperties properties, String action) {
		super();
		this.runnable = runnable;
		this.props = properties;
		this.action = action;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
            if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                // props is never null here, because reportStatistics replaces null with a new
                // EventProperties.
                props.put("category", "Statistics");
                props.put("action", action);
                TeltevikAnalyticsReporter.track(props);
            }
        } catch (Exception e) {
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting statistics. Action: " + action, e);
        }
        return null;
    }
}
