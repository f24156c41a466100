/*
 * Checks that one logged error reaches both error channels: the SDK is started, the error is
 * logged with the server flag set, and the test polls Bugsnag's recorded notifications and the
 * Google Analytics tracker's hits until each shows it. A crash passed to the default
 * uncaught-exception handler must then produce its own notification. Both lists are read under the
 * lock their owners are synchronized on, since the reports arrive from other threads.
 */
package com.teltevik.analytics;

import static com.teltevik.analytics.AnalyticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bugsnag.android.Bugsnag;
import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teltevik.com.google.analytics.tracking.android.GoogleAnalytics;
import teltevik.com.google.analytics.tracking.android.Tracker;

/** Job 19: an error logged for the server, and a crash, reach Bugsnag (through ErrorReporter) and Google Analytics. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {

	@Test
	public void loggedErrorsAndCrashesReachBugsnagAndGoogleAnalytics() throws Exception {
		android.app.Application app = AnalyticsTestSupport.startSdk();
		Tracker tracker = GoogleAnalytics.getInstance(app).getTracker(TeltevikPrivateConfig.getInstance().googleAnalyticsId);
		// The key comes from the private config, which startSdk has already loaded by idling the
		// main looper.
		assertEquals(TeltevikPrivateConfig.getInstance().errorHandlingAPIKey, Bugsnag.apiKey);

		IllegalStateException error = new IllegalStateException("disk");
		Log.e(true, "ErrorReportingTest", "the file could not be opened", error);
		waitFor(() -> notified(error) != null);
		String metaData = notified(error).metaData.toString();
		assertTrue(metaData, metaData.contains("ErrorReportingTest") && metaData.contains("the file could not be opened") && metaData.contains("2.2.27"));
		waitFor(() -> {
			synchronized (tracker) {
				return tracker.hits.stream().anyMatch(hit -> hit.type.equals("event") && hit.values.get(0).equals("Error")
						&& hit.values.get(1).equals("ErrorReportingTest") && ((String) hit.values.get(2)).contains("java.lang.IllegalStateException: disk"));
			}
		});

		// A crash goes through the handler that init installed.
		RuntimeException crash = new RuntimeException("crash");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		waitFor(() -> notified(crash) != null);
	}

	/**
	 * Matches by identity, not equality, so only the exact throwable passed in counts; returns
	 * null until that throwable has been reported.
	 */
	private static Bugsnag.Notification notified(Throwable throwable) {
		synchronized (Bugsnag.class) {
			return Bugsnag.notifications.stream().filter(notification -> notification.throwable == throwable).findFirst().orElse(null);
		}
	}
}
