/*
 * Reports one icons-on-demand screen view. It first sends a Google Analytics view whose name joins
 * the tab, family and page number. Then, when the screen verbosity allows, it sends a Teltevik
 * "IOD" screen event with the same three values as separate properties. Exceptions are caught and
 * logged.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

class IodScreenViewTask extends AsyncTask<Void, Void, Void> {
	final IodScreenViewRunnable runnable;
    private final String tabName;
    private final String familyName;
    private final int pageNumber;

	 IodScreenViewTask(IodScreenViewRunnable runnable, String tabName,
			String familyName, int pageNumber) {
		super();
		this.runnable = runnable;
		this.tabName = tabName;
		this.familyName = familyName;
		this.pageNumber = pageNumber;
	}

	@Override
	protected Void doInBackground(Void... params) {
        try {
            // Example: tab "a", family "b", page 2 give the view
            // "TeltevikEmoticonsButton--a--b--2". A null part appears as "null".
            String screenView = "TeltevikEmoticonsButton--" + tabName + "--" + familyName + "--" + pageNumber;
            GoogleAnalyticsReporter.reportView(screenView);
            // Only the Teltevik screen event is gated; the GA view above is always sent.
            if (TeltevikPrivateConfig.getInstance().getScreenEventsVerbosity().ordinal() <= Verbosity.Info.ordinal()) {
                // Unlike the optional fields in the Phrases task, tabName and familyName are put
                // here without a null check.
                EventProperties props = new EventProperties();
                props.put("tabName", tabName);
                props.put("familyName", familyName);
                props.put("pageNumber", pageNumber);
                TeltevikAnalyticsReporter.screen("IOD", props);
            }
        } catch (Exception e) {
            // Catching here keeps a failed report from escaping doInBackground.
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting an IOD view", e);
        }
		return null;
	}
}
