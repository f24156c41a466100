/*
 * Wraps a single static Google Analytics tracker that forceInit creates and configures, so
 * forceInit must run before any report method. Each event report compares its verbosity with a
 * configured threshold and drops the event when the threshold's ordinal is higher. Session starts,
 * dispatches and custom dimensions are skipped only when analytics is disabled in the private
 * config. forceInit sets the dispatch period and debug mode, creates the tracker, starts a
 * session, sets custom dimensions 1, 2, 3, 6 and 7, and then dispatches.
 */
package com.teltevik.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;

public class GoogleAnalyticsReporter {

	private static final String TAG = "GoogleAnalyticsReporter";

	/**
	 * Set only by forceInit; the report methods use it without a null check.
	 */
	private static Tracker sGaTracker = null;

	@SuppressLint("NewApi")
	static void ReportTiming(TeltevikConfiguration.Verbosity verbosity, long measuredTime, String category, String name, String labelValueString) {

		// An event is sent only when its ordinal is at least the threshold's: a threshold at
		// ordinal 2 drops an event at ordinal 1 and sends events at 2 or 3.
		if(TeltevikPrivateConfig.getInstance().getGaTimingEventsVerbosity().ordinal() > verbosity.ordinal()) {
			return;
		}

		sGaTracker.sendTiming(category, measuredTime, name,labelValueString);
	}


	static void reportView(String screenName) {
		TeltevikConfiguration.Verbosity verbosity = TeltevikConfiguration.Verbosity.Info;
		// Screen views always count as Info against the screen-event threshold.
		if(TeltevikPrivateConfig.getInstance().getGaScreenEventsVerbosity().ordinal() > verbosity.ordinal()) {
			return;
		}

		//Send this event to GA
		sGaTracker.sendView(screenName);

	}

	static void reportNewSession() {
		// Only the disabled flag is checked here; verbosity plays no part in session starts.
		if(TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled())
			return;

		//before sending the screenview for this activity
		//we must first dispatch all events to guarantee that the main screen view will be reported
		//on a new session
		dispatchGaEvents();
		sGaTracker.setStartSession(true);
	} 

	static void reportException(String message, Boolean isFatal) {

		// Exceptions always count as Error against the general event threshold.
		if(TeltevikPrivateConfig.getInstance().getGoogleAnalyticsEventsVerbosity().ordinal() > TeltevikConfiguration.Verbosity.Error.ordinal()) {
			return;
		}

		sGaTracker.sendException(message, isFatal);

	}

	public static void reportEvent(TeltevikConfiguration.Verbosity verbosity, String categoryName, String actionName, String labelName, long value) {

		if(TeltevikPrivateConfig.getInstance().getGoogleAnalyticsEventsVerbosity().ordinal() > verbosity.ordinal()) {
			return;
		}

		sGaTracker.sendEvent(categoryName, actionName, labelName, value);
	}



	static void dispatchGaEvents() {

		if(TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled())
			return;

		GAServiceManager.getInstance().dispatch();		 


	}


	public static void forceInit(Context context, String gaCode, boolean forEngageDevice) {

		Log.i(TAG, "Calling init of GoogleAnalyticsReporter. New google analytics id is: " + gaCode);	

		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);

		// Set dispatch period.
		GAServiceManager.getInstance().setDispatchPeriod(TeltevikPrivateConfig.getInstance().getGaDispatchPeriod());

		ga.setDebug(TeltevikPrivateConfig.getInstance().getIsGaDebug());

		// Replaces any earlier tracker, so calling forceInit again switches reporting to the new
		// id.
		sGaTracker = ga.getTracker(gaCode);

		PackageManager manager= context.getPackageManager();
		PackageInfo info = null;

		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(true, TAG, "Could not get package name" , e);
		}

		if(forEngageDevice) {
			reportNewSession();			
		}

		reportNewSession();

		// If the package lookup failed, code 0 and name "Unknown" are used instead; with SDK
		// version "3", name "1.4" and code 12, dimension 1 becomes "3X1.4X12".
		int versionCode = info == null ? 0 : info.versionCode;
		String versionName = info == null ? "Unknown" : info.versionName;
		//Report the sdk version together with the app version name and code
		reportCustomDimention(1, String.format(Locale.US, "%sX%sX%d",
				TeltevikServiceUtils.SDK_VERSION, versionName, versionCode));
		//Report the sdk version this app is running
		reportCustomDimention(2, String.format(Locale.US, "%s",
				TeltevikServiceUtils.SDK_VERSION));
		//Report the app version
		reportCustomDimention(3, String.format(Locale.US, "%d",
				versionCode));

		reportCustomDimention(6, TeltevikPrivateConfig.getInstance().getVersion() + "x" + TeltevikPrivateConfig.getInstance().getVersionName());

		reportCustomDimention(7, TeltevikPrivateConfig.getInstance().getAppId());

		// Sends the queued hits, including the session start, now rather than after the dispatch
		// period set above.
		dispatchGaEvents();
	}


	/**
	 * True once forceInit has created a tracker.
	 */
	static boolean isInitialized() {
		if(sGaTracker != null) {
			return true;
		}

		return false;


	}


	/**
	 * Skipped when analytics is disabled, whatever the verbosity settings are.
	 */
	public static void reportCustomDimention(int index, String value) {

		if(TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled())
			return;

		sGaTracker.setCustomDimension(index, value);
	}


}
