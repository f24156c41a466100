package com.teltevik.data;

import android.content.Context;
import android.util.Log;

import com.teltevik.TeltevikNotInitializedException;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.blur.BlurRenderer;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.service.manager.UpdateManager;
import com.teltevik.volley.toolbox.Volley;

/**
 * This class handles all the backend-teltevik initialization. This class should
 * be called upon application start.
 * 
 */
public class TeltevikStatics {
	private static final String TAG = "TeltevikStatics";

	// Flags so that for _each_ application, we'll only initialize everything
	// once.
	private static boolean sIsApplicationInit = false;
	private static boolean sIsServiceInit = false;
	private static boolean sIsInitializing = false;

	/**
	 * Will throw an exception if initialization has not finished.
	 * 
	 * @param hasBackendService
	 *            true to check the backend service initialization, false to
	 *            check the application initialization.
	 */
	public static void makeSureTeltevikIsInitialized(boolean hasBackendService) {
		if (!isInit(hasBackendService)) {
			throw new TeltevikNotInitializedException();
		}
	}

	public static void makeSureBackendSyncThreadIsRunning() {
		TeltevikBackendSyncChecker.makeSureRunning();
	}

	/**
	 * Initializes everything only the first time it is called, so the teltevik
	 * sdk is initialized only once in the application life
	 * 
	 * @param applicationContext
	 * @param componentContext
	 * @param isService
	 */
	public synchronized static void init(Context applicationContext, Context componentContext, boolean isService) {
		// Taken before any checks, so the reported timing covers the whole call.
		long initStartTime = System.currentTimeMillis();
		if (applicationContext == null) {
			throw new IllegalArgumentException("context is null");
		}

		// Already initialized for this role, so the call returns without touching anything.
		if (isInit(isService)) {
			Log.i(
					TAG,
					"Not initializing Teltevik statics, because it is already initialized. Is service: "
							+ isService);
			return;

		}

		// isInitializing() reports true from here until setInit runs.
		sIsInitializing = true;

		// We would like to make sure there is only one instance of everything in this process.
		// We do this by converting the context that a library clients gives us to the application context.
		applicationContext = applicationContext.getApplicationContext();

		// Initialize the things that are per process
		if ((!sIsApplicationInit) && (!sIsServiceInit)) {
			// Runs only for the first init in the process, whichever role it is for. The handler
			// is only replaced when the default is not already an TeltevikCustomExceptionHandler.
			Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (!(exceptionHandler instanceof TeltevikCustomExceptionHandler)) {
				Thread.setDefaultUncaughtExceptionHandler(new TeltevikCustomExceptionHandler());
			}

			TeltevikPrivateConfig.forceInit(applicationContext);
			com.teltevik.Log.forceInit(applicationContext);
			AnalyticsReporter.forceInit(applicationContext, componentContext);
			TeltevikStorageManager.forceInit(applicationContext);
		}

		// Initialize "application only" stuff
		if ((!sIsApplicationInit) && (!isService)) {
			TeltevikPhraseReplacementData.forceInit(applicationContext);
			TeltevikBackendSyncChecker.forceInit(applicationContext);
			try {
				// A RenderScript failure is logged and initialization carries on.
				BlurRenderer.initRenderScript(applicationContext);
			} catch (Throwable ex) {
				com.teltevik.Log.e(true, TAG, "Could not init renderscript", ex);
			}

			TeltevikRecentIconsManager.forceInit(applicationContext);


			TeltevikStoreManager.forceInit(applicationContext);
			UpdateManager.startUpdates(applicationContext);
			TeltevikNetworkStateChecker.forceInit(applicationContext);
			Volley.forceInit(applicationContext);
			TutorialsData.forceInit(applicationContext);
		}

		// Flags are set only after every step. An exception above leaves them unset and leaves
		// isInitializing() returning true.
		setInit(isService);
		AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, initStartTime, "Performance", "Initialization. Service:"
				+ isService, "", TAG, "");
	}

	public static boolean isInit(boolean backendService) {
		if (backendService) {
			return sIsServiceInit;
		}
		return sIsApplicationInit;
	}

	/**
	 * Every init sets the service flag, so an application init also satisfies isInit(true). A
	 * service init never sets the application flag.
	 */
	private static void setInit(boolean backendService) {
		sIsServiceInit = true;
		if (!backendService) {
			sIsApplicationInit = true;
		}
		sIsInitializing = false;
	}

	/**
	 * Returns whether an initialization is currently in progress.
	 * 
	 * @return
	 */
	public static boolean isInitializing() {
		return sIsInitializing;
	}

}
