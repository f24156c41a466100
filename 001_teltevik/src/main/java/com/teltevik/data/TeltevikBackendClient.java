package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Throttles requests for a backend sync and restarts the backend sync checker thread when it has
 * died.
 */
public class TeltevikBackendClient {

	/** How often to check if the backend sync thread is running */
	private static final long BACKEND_THREAD_CHECK_INTERVAL = 1000 * 60 * 5; // every 5 minutes
	
	private static final String TAG = "Teltevik Backend Client";

	private static Context sContext;
	private static TeltevikBackendServiceSharedPreferencesOnChangeListener sListener;
	private static volatile long sLastBackendSyncRequest = 0;
	private static volatile long sLastBackendSyncThreadRunningCheck = 0;


	public static void forceInit(Context context){
		if (sListener != null){
			Log.w(true, TAG, "Calling init of TeltevikBackendClient more than once");
		}

		sContext = context;

		// Listen for new versions of assets and keywords in the shared preferences
		SharedPreferences sharedPrefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());

		TeltevikBackendServiceSharedPreferencesOnChangeListener listener = new TeltevikBackendServiceSharedPreferencesOnChangeListener(context);
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
		// Called once directly so the versions already stored are compared at startup. The key
		// passed is only used for logging.
		listener.onSharedPreferenceChanged(sharedPrefs, TeltevikServiceUtils.KEY_UPDATE_REQUIRED);

		sListener = listener;
	}

	/**
	 * Two gates apply. The request interval limits how often the checks run at all. A sync is then
	 * sent only if the last successful update is over 12 hours old and the service is not running.
	 * A keywords version of "0.0" bypasses both time checks.
	 */
	public static void requestSyncWithServerIfNecessary(){
		final long timeOfThisCall = System.currentTimeMillis();
		ITeltevikDataParser replacementData = TeltevikPhraseReplacementData.getDataParser();

		final boolean keywordsVersionIsZero = replacementData.getKeywordsVersion().equalsIgnoreCase("0.0");

		// Ask for server synchronization every so often
		if(timeOfThisCall - sLastBackendSyncRequest > TeltevikPrivateConfig.getInstance().getBackendSyncRequestInterval() || keywordsVersionIsZero){
			// forceInit must have run first to set sContext.
			final Context context = sContext.getApplicationContext();

			// Ask only every 12 hours and also make sure the sync service is not currently running..
			final long lastSuccessfulAlarm = TeltevikServiceUtils.getLastSuccessfulUpdate(context);

			// Check if the last successful sync was more than 12 hours ago or if this is the first time we're running (i.e. if the version of keywords is 0.0)
			if(( timeOfThisCall - lastSuccessfulAlarm > (1000 * 60 * 60 * 12) || keywordsVersionIsZero) && !TeltevikServiceUtils.isServiceRunning(context)){	
				// Last check was more than 12 hours ago or this is the first time we're running
				final String logMsg = "Requesting to perform sync with the Teltevik Backend Server because " + ((keywordsVersionIsZero) ? "keywords version is 0.0" : "its been too long since the last successful sync")  + " and the service is not currently running";
				Log.i(TAG, logMsg);

				GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Request backend sync", 
						TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion(), //label
						(timeOfThisCall - lastSuccessfulAlarm)/(1000*3600)); // number of hours..
				AnalyticsReporter.reportRequestBackendSync(timeOfThisCall - lastSuccessfulAlarm);
				
				TeltevikAlarmListener alarmListener = new TeltevikAlarmListener();
				alarmListener.sendWakefulWork(context, false);
				// Updated only when a request is actually sent. If the service was busy, the next
				// call checks again.
				sLastBackendSyncRequest = timeOfThisCall;
			}
		}
		
		// Check if we need to restart the Backend sync thread
		if(timeOfThisCall - sLastBackendSyncThreadRunningCheck > BACKEND_THREAD_CHECK_INTERVAL){
			TeltevikStatics.makeSureBackendSyncThreadIsRunning();
			sLastBackendSyncThreadRunningCheck = timeOfThisCall;
		}

	}
}
