/*
 * Delivers one error report to up to three destinations: Google Analytics, the Teltevik server and
 * Airbreak. The first two are decided together from config switches and verbosity thresholds. They
 * share one stack trace and exception text, computed only when either will send. Airbreak is
 * checked separately afterwards. Being uninitialized is logged but does not stop the sends, and
 * any exception is caught and logged.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;
import android.util.Log;

import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

class ErrorTask extends AsyncTask<Void, Void, Void> {
	final ErrorRunnable runnable;
    private final String message;
    private final boolean toGaOnly;
    private final Verbosity severity;
    private final Throwable error;
    private final String tag;
	 ErrorTask(ErrorRunnable runnable, String message, boolean toGaOnly, Verbosity severity, Throwable error, String tag) {
		super();
		this.runnable = runnable;
		this.message = message;
		this.toGaOnly = toGaOnly;
		this.severity = severity;
		this.error = error;
		this.tag = tag;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Only a warning: the method carries on and still tries every destination.
			if (!AnalyticsReporter.isInitialized()) {
				Log.e("AnalyticsReporter",
						"Report error event called before Teltevik was initialized!! Error: " + message);
			}
			// Each destination needs its own send switch and a configured verbosity whose ordinal
			// is at or below the severity's. toGaOnly blocks only the Teltevik server here.
			boolean shouldSendToTeltevik = !toGaOnly && TeltevikPrivateConfig.getInstance().getSendErrorsToTeltevikServer()
					&& TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() <= severity.ordinal();
			// GA sending ignores toGaOnly, so a toGaOnly error can still reach GA when its switch
			// and threshold allow.
			boolean shouldSendToGa = TeltevikPrivateConfig.getInstance().getSendErrorsToGoogleAnalytics()
					&& TeltevikPrivateConfig.getInstance().getGoogleAnalyticsEventsVerbosity().ordinal() <= severity.ordinal();

			if (shouldSendToTeltevik || shouldSendToGa) {
				String stackTrace = "";
				String exceptionMessage = "";
				// With no Throwable both texts stay empty. GA still gets the section headers,
				// while the Teltevik event leaves these fields out.
				if (error != null) {
					stackTrace = com.teltevik.Log.getStackTraceString(error);
					exceptionMessage = error.toString();
				}
				// The GA action is the severity name, and the label carries the message followed
				// by the exception text and stack trace, each under its own heading.
				if (shouldSendToGa) {
					StringBuilder builder = new StringBuilder(message);
					builder.append("\n\nException message: \n");
					builder.append(exceptionMessage);
					builder.append("\n\nStack trace: \n");
					builder.append(stackTrace);
                    GoogleAnalyticsReporter.reportEvent(severity, severity.toString(), tag, builder.toString(), 0L);
				}
				if (shouldSendToTeltevik) {
                    EventProperties props = new EventProperties();
                    props.put("category", "Errors");
                    props.put("tag", tag);
                    props.put("msg", message);
                    if (error != null) {
                        props.put("exceptionMessage", exceptionMessage);
                        props.put("stackTrace", stackTrace);
                    }
                    TeltevikAnalyticsReporter.trackError(severity, props);
				}
			}

			// Airbreak ignores both send switches and the two flags above. It needs only toGaOnly
			// false and the Airbreak verbosity threshold, and it receives the Throwable as given,
			// possibly null.
			if (!toGaOnly && TeltevikPrivateConfig.getInstance().getAirbreakVerbosity().ordinal() <= severity.ordinal()) {
				AirbreakReporter.notify(tag, message, error);
			}
		} catch (Exception e) {
			com.teltevik.Log.eToGaOnly(
					true,
					"AnalyticsReporter",
					"Caught exception while reporting an Error event. Message: " + message, e);
		}
		return null;
	}

}
