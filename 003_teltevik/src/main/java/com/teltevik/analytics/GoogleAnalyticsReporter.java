/*
 * Wraps one shared Google Analytics tracker and filters what it sends by verbosity thresholds from
 * the private config. forceInit builds the tracker from the configured id, dispatch period and
 * debug flag. It then starts a session, sets custom dimensions for the SDK and app versions, and
 * dispatches. onConfigChange simply repeats this. Most report methods call the tracker without a
 * null check, so forceInit must run first.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import teltevik.com.google.analytics.tracking.android.GAServiceManager;
import teltevik.com.google.analytics.tracking.android.GoogleAnalytics;
import teltevik.com.google.analytics.tracking.android.Tracker;

import com.teltevik.Log;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Locale;

public class GoogleAnalyticsReporter {

	private static final String TAG = "TeltevikGoogleAnalyticsReporter";
	/**
	 * Null until forceInit runs, and isInitialized reports exactly that.
	 */
	private static Tracker sGaTracker = null;

	static void ReportTiming(Verbosity gaEventsVerbosity, long measuredTime, String category, String name,
			String labelValueString) {

		// A report goes out when the configured threshold's ordinal is at most the given level's,
		// so a lower threshold lets more levels through.
		if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= gaEventsVerbosity.ordinal()) {
			sGaTracker.sendTiming(category, measuredTime, name, labelValueString);
		}
	}

	static void reportView(String viewName) {
		// Screen views are always rated Info, so only the screen threshold decides.
		Verbosity verbosity = TeltevikConfiguration.Verbosity.Info;
		if (TeltevikPrivateConfig.getInstance().gaScreenEventsVerbosity.ordinal() <= verbosity.ordinal()) {
			sGaTracker.sendView(viewName);
		}
	}

	static void reportNewSession() {
		if (!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
			// Queued hits are flushed first, so the new-session flag lands on the next hit.
			dispatchGaEvents();
			sGaTracker.setStartSession(true);
		}
	}
	
	/**
	 * Exceptions are rated Error and checked against the general events threshold, not a separate
	 * one.
	 */
	static void reportException(String stack, Boolean isFatal) {
		//no need to dispatch
		if (TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= Verbosity.Error.ordinal()) {
			sGaTracker.sendException(stack, isFatal);
		}
	}

	/**
	 * Sends an event to Google Analytics
	 */
	public static void reportEvent(Verbosity verbosity, String category, String action, String label, long value) {

		if (TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= verbosity.ordinal()) {
			sGaTracker.sendEvent(category, action, label, value);
		}
	}

	static void dispatchGaEvents() {
		if (!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
			GAServiceManager.getInstance().dispatch();
		}
	}

	static boolean isInitialized() {
		return sGaTracker != null;
	}

	public static void forceInit(Context applicationContext) {
		String newGoogelAnalyticsId = com.teltevik.data.TeltevikPrivateConfig.getInstance().googleAnalyticsId;
		Log.i(TAG, "Calling init of GoogleAnalyticsReporter. New google analytics id is: " + newGoogelAnalyticsId);
		GoogleAnalytics instance = GoogleAnalytics.getInstance(applicationContext);
		GAServiceManager.getInstance().setDispatchPeriod(TeltevikPrivateConfig.getInstance().gaDispatchPeriod);
		instance.setDebug(TeltevikPrivateConfig.getInstance().gaDebug);
		// Replacing the tracker sends later reports to the current id after a config change.
		sGaTracker = instance.getTracker(newGoogelAnalyticsId);
		PackageInfo packageInfo = null;
		try {
			PackageManager packageManager = applicationContext.getPackageManager();
			packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(true, TAG, "Could not get package name", e);
		}
		GoogleAnalyticsReporter.reportNewSession();
		// If the package lookup failed, dimension 1 becomes SDK_VERSION followed by "XUnknownX0".
		int versionCode = packageInfo == null ? 0 : packageInfo.versionCode;
		String versionName = packageInfo == null ? "Unknown" : packageInfo.versionName;
		GoogleAnalyticsReporter.reportCustomDimention(1,
				String.format(Locale.US, "%sX%sX%d", TeltevikServiceUtils.SDK_VERSION, versionName, versionCode));
		GoogleAnalyticsReporter.reportCustomDimention(2,
				String.format(Locale.US, "%s", TeltevikServiceUtils.SDK_VERSION));
		GoogleAnalyticsReporter.reportCustomDimention(3,
				String.format(Locale.US, "%d", versionCode));

		// Joins the version and name with "x", so 5 and "1.2" give "5x1.2".
		GoogleAnalyticsReporter.reportCustomDimention(6, TeltevikPrivateConfig
				.getInstance().version + "x" + TeltevikPrivateConfig.getInstance().versionName);

		GoogleAnalyticsReporter.reportCustomDimention(7,
				TeltevikPrivateConfig.getInstance().appId);
		// Sends the session start and dimensions now instead of waiting for the dispatch period.
		GoogleAnalyticsReporter.dispatchGaEvents();
	}

	public static void reportCustomDimention(int index, String value) {
		if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
			return;
		}

		sGaTracker.setCustomDimension(index, value);
	}

	public static void onConfigChange(TeltevikPrivateConfig teltevikPrivateConfig, Context context) {
		// The passed config is ignored, because forceInit rereads the singleton.
		forceInit(context);
	}

}
