package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltevik.TeltevikNotInitializedException;
import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.service.manager.UpdateManager;

/**
 * Tracks two independent initializations, the UI application and the backend service, each with
 * its own context and flag.
 */
public class TeltevikStatics {
	private static boolean sIsApplicationInit = false;
	private static boolean sIsServiceInit = false;
	private static Context sApplicationContext;
	private static Context sServiceContext;

	private static final String TAG = "Teltevik Statics";

	/**
	 * Will throw an TeltevikNotInitializedException if Teltevik has not been
	 * initialized
	 */
	public static void makeSureTeltevikIsInitialized(boolean isBackendService) {
		if (!TeltevikStatics.isInit(isBackendService)) {
			throw new TeltevikNotInitializedException();
		}
	}

	/**
	 * Makes sure the backend sync thread is running
	 */
	public static void makeSureBackendSyncThreadIsRunning() {
		TeltevikBackendSyncChecker.makeSureRunning();
	}

	/**
	 * Force the Initialization of all the modules inside Teltevik
	 * @param isBackendService - whether we are running from the BackendService or from the UI layer (If the backend service, then certain classes should not be initialized)
	 */
	@SuppressLint("NewApi")
	static synchronized void forceInit(Context context,
			boolean isBackendService) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		// Repeated init only warns and then re-runs every module's forceInit.
		if (TeltevikStatics.isInit(isBackendService)) {
			Log.w(true, TAG,
					"Initializing Teltevik Statics more than once");
		}

		// Stores the application context rather than the caller's, so statics never hold a
		// short-lived context.
		TeltevikStatics.setApplicationContext(context.getApplicationContext(), isBackendService);

		long startTime = System.currentTimeMillis();

		// The default handler is process wide, so it covers all the Teltevik threads, activities and services: 
		Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Skips installing when ours is already the default, so repeated init does not stack
		// handlers.
		if (!(existingHandler instanceof TeltevikCustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new TeltevikCustomExceptionHandler());
		}

		// Init Log class
		Log.forceInit(TeltevikStatics.getApplicationContext(isBackendService));

		// Init analytics
		AnalyticsReporter.forceInit(
				TeltevikStatics.getApplicationContext(isBackendService),
				TeltevikPrivateConfig.getInstance().getGoogleAnalyticsId(), isBackendService);

		// Init Storage Manager
		TeltevikStorageManager.forceInit(
				TeltevikStatics.getApplicationContext(isBackendService), isBackendService);

		// The backend service only gets Log, analytics and storage. Storage must come before
		// phrase data, whose parseData uses TeltevikStorageManager.getInstance.
		if (!isBackendService) {
			// Init Recent Icon Manager
			TeltevikRecentIconsManager
					.forceInit(TeltevikStatics.getApplicationContext(isBackendService));

			// Init store
			TeltevikStoreManager.forceInit(TeltevikStatics.getApplicationContext(isBackendService));

			// Init Update Manager
			UpdateManager
					.startUpdates(TeltevikStatics.getApplicationContext(isBackendService));

			// Init drawables cache
			TeltevikDrawablesCache.forceInit(TeltevikStatics
					.getApplicationContext(isBackendService));

			// Init tutorials
			TutorialsData.forceInit(TeltevikStatics
					.getApplicationContext(isBackendService));

			// Init phrase replacement data (keywords)
			TeltevikPhraseReplacementData
					.forceInit(TeltevikStatics.getApplicationContext(isBackendService));

			// Init backend client:
			TeltevikBackendClient.forceInit(TeltevikStatics.getApplicationContext(isBackendService));

			// Start background thread:
			if (TeltevikConfiguration.getDisableBackgroundThread()) {
				Log.w(
						true,
						TAG,
						"Running with the Teltevik background thread disabled - use this is only for debugging purposes as it prevents Teltevik from receiving server updates. DO NOT USE THIS IN PRODUCTION");
			} else {
				TeltevikBackendSyncChecker.forceInit(TeltevikStatics.getApplicationContext(isBackendService));
			}
		}
		// Set only after every module initialized. If one throws, isInit stays false and
		// makeSureTeltevikIsInitialized keeps throwing.
		TeltevikStatics.setInit(isBackendService);
		AnalyticsReporter
				.ReportTiming(
						TeltevikConfiguration.Verbosity.Info,
						startTime,
						"Performance",
						"Initialization",
						"",
						"Teltevik Statics",
						"");
	}

	/**
	 * Returns null until forceInit has run for that mode.
	 */
	public static Context getApplicationContext(boolean isBackendService) {
		if (isBackendService) {
			return sServiceContext;
		}

		return sApplicationContext;
	}

	private static void setApplicationContext(Context context,
			boolean isBackendService) {
		if (isBackendService) {
			sServiceContext = context;
		} else {
			sApplicationContext = context;
		}
	}

	public static boolean isInit(boolean isBackendService) {
		if (isBackendService) {
			return sIsServiceInit;
		}
		return sIsApplicationInit;
	}

	private static void setInit(boolean isBackendService) {
		if (isBackendService) {
			sIsServiceInit = true;
		} else {
			sIsApplicationInit = true;
		}
	}

}
