/*
 * Holds the constants and small static helpers the update service shares: the preferences file and
 * key names, storage directory names, retry counts, timeouts and endpoint URLs. Each URL is built
 * by appending a resource name to the base API URL from TeltevikPrivateConfig. Each preference
 * helper opens the same named SharedPreferences file with flags from Utils and reads or writes one
 * key. The static methods that touch preferences are synchronized on this class, so a read here
 * never interleaves with a setter's edit made through these methods.
 */
package com.teltevik.service.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;

public final class TeltevikServiceUtils {

	public static final String SDK_VERSION = "1.61";
	public static final String SHARED_PREFERENCES = "com.teltevik.SHARED_PREFERENCES";
	public static final String KEY_UPDATE_REQUIRED = "com.teltevik.UPDATE_REQUIRED";
	public static final String KEY_APP_ID = "com.teltevik.APP_ID";
	public static final String KEY_LOGS_VERBOSITY = "com.teltevik.LOGS_VERBOSITY";
	public static final String KEY_TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS = "com.teltevik.TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS";
	public static final String KEY_KEYWORDS_VERSION = "com.teltevik.KEYWORDS_VERSION";
	public static final String KEY_PARSED_KEYWORDS_VERSION = "com.teltevik.PARSED_KEYWORDS_VERSION";
	public static final String KEY_CONFIG_VERSION = "com.teltevik.CONFIG_VERSION";
	public static final String KEY_ASSETS_VERSION = "com.teltevik.ASSETS_VERSION";
	public static final String KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES = "com.teltevik.LAST_SUCCESSFUL_CHECK_FOR_UPDATES_UPDATES";
	public static final String KEY_BACKEND_SYNC = "com.teltevik.BACKEND_SYNC";
	public static final String KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE = "com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE";
	public static final String EMPTY_STRING = "";
	public static final String KEYWORDS_DIR = "/teltevik/keywords";
	public static final String KEYWORDS_FILE = "keywords";
	public static final String ASSETS_FILE = "assets";
	public static final String ASSETS_DIR = "/teltevik/assets";
	public static final String OLD_ASSETS_DIR = "/assets";

	public static final int THREAD_POOL_SIZE = 5;
	public static final int NUM_OF_DOWNLOAD_RETRIES = 10;
	/**
	 * If each of the 10 retries waits this interval first, the waiting alone adds 10 × 2500 =
	 * 25000 ms.
	 */
	public static final long INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS = 2500L; // 2.5 seconds
	public static final long INTERVAL_HALF_MINUTE = 1000L * 30L;
	public static final long ASSETS_DOWNLOAD_TIMEOUT = 1000L * 60L * 30L; // 30 minutes
	public static final String NO_CHANGE_JSON_RESPONSE_STRING = "304";

	/**
	 * AlarmManager.INTERVAL_HOUR is 3600000 ms, so this is 12 × 3600000 = 43200000 ms, that is
	 * twelve hours.
	 */
	public static final long ALARM_SCHEDULE_INTERVAL = AlarmManager.INTERVAL_HOUR * 12;

	static final String NON_EXISTANT_APP_ID = "not set!!";
	
	private static final String TAG = "TeltevikServiceUtils";
	
	public static final String ACTION_SYNC_WITH_SERVER = "com.teltevik.SYNC_WITH_SERVER";
	/**
	 * 15 * 1000 is computed as an int and widened to long here, so all three timeouts equal 15000
	 * ms.
	 */
	public static final long CONNECTION_MANAGER_TIMEOUT = 15 * 1000; // 15 seconds.
	public static final int READ_TIMEOUT = 15 * 1000;
	public static final int CONNECTION_TIMEOUT = 15 * 1000;

	/**
	 * No separator is inserted, so the base URL must end with "/" for "configuration" to become
	 * its own path segment; a base ending in "api/" yields "api/configuration", while one ending
	 * in "api" yields "apiconfiguration".
	 */
	public static String getConfigUrl(){
		 return TeltevikPrivateConfig.getInstance().getBaseApiUrl() + "configuration";
	}

	public static String getKeywordsUrl(){
		 return TeltevikPrivateConfig.getInstance().getBaseApiUrl() + "keywords";
	}

	public static String getAssetsUrl(){
		return TeltevikPrivateConfig.getInstance().getBaseApiUrl() + "assets";
	}


	
	/**
	 * commit writes synchronously before returning, so a getIsUpdateRequired call made right after
	 * sees the new value.
	 */
	public static synchronized void setUpdateRequired(Context applicationContext, boolean isUpdateRequired) {
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editer = sharedPreferences.edit();
		editer.putBoolean(TeltevikServiceUtils.KEY_UPDATE_REQUIRED, isUpdateRequired);
		editer.commit();
	}

	public static synchronized boolean getIsUpdateRequired(Context applicationContext) {
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// Returns false when the flag was never stored.
		return sharedPreferences.getBoolean(TeltevikServiceUtils.KEY_UPDATE_REQUIRED, false);
	}
	
	public static boolean isServiceRunning(Context applicationContext) {
	    ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE removes the cap on how many running services are listed. The match is
	    // by the full class name of TeltevikIntentService.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // service.service is the ComponentName of the running service, so its class name is
	        // compared as a full string.
	        if (TeltevikIntentService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}


	/**
	 * The timestamp is stored unchanged as a long; this class attaches no unit or clock to it.
	 */
	public static synchronized void setLastSuccessfulUpdate(Context applicationContext, long timeStamp) {
		Log.i(TAG, "Setting last successful update time to: " + timeStamp);
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editer = sharedPreferences.edit();
		editer.putLong(TeltevikServiceUtils.KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, timeStamp);
		editer.commit();
	}

	public static synchronized long getLastSuccessfulUpdate(Context applicationContext) {
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// A stored value of 0 cannot be told apart from a check that was never recorded, because 0
		// is also the default returned when the key is absent.
		return sharedPreferences.getLong(TeltevikServiceUtils.KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, 0l);
	}
	
}
