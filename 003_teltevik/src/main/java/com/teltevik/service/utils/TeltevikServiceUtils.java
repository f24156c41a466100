package com.teltevik.service.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;

/**
 * Constants and shared-preferences accessors for the Teltevik service, plus the rules that decide
 * when to sync with the server and when to flush analytics.
 */
public final class TeltevikServiceUtils {
	
    /**
     * The current version of this SDK.
     */
    public static final String SDK_VERSION = "2.2.27";

    /**
     * Action used to sync the app with the service.  I.e. get latest keywords.
     */
    public static final String ACTION_SYNC_WITH_SERVER = "com.teltevik.SYNC_WITH_SERVER";

    /**
     * Name of shared preferences used by teltevik.
     */
    public static final String SHARED_PREFERENCES = "com.teltevik.SHARED_PREFERENCES";

    /**
     * Key used in shared preferences to store boolean determining whether an update is required.
     */
    public static final String KEY_UPDATE_REQUIRED = "com.teltevik.UPDATE_REQUIRED";

    /**
     * Key used as a key for shared preferences for getting / updating the appId for the client app.
     */
    public static final String KEY_APP_ID = "com.teltevik.APP_ID";

    /**
     * Key used as a key for shared preferences for getting / updating the Logs Verbosity for the client app.
     */
    public static final String KEY_LOGS_VERBOSITY = "com.teltevik.LOGS_VERBOSITY";

    public static final String KEY_TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS = "com.teltevik.TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS";
    
    /**
     * Key used in shared preferences to store the keywords version as a string.
     */
    public static final String KEY_KEYWORDS_VERSION = "com.teltevik.KEYWORDS_VERSION";

    /**
     * Key used in shared preferences to store the keywords etag as a string.
     */
    public static final String KEY_KEYWORDS_ETAG = "com.teltevik.KEYWORDS_ETAG";

    /**
     * Key used in shared preferences to store the parsed keywords version (which was parsed successfully).
     */
    public static final String KEY_PARSED_KEYWORDS_VERSION = "com.teltevik.PARSED_KEYWORDS_VERSION";

    /**
     * Key used in shared preferences to store the config version as a string.
     */
    public static final String KEY_CONFIG_VERSION = "com.teltevik.CONFIG_VERSION";

    /**
     * Key used in shared preferences to store the config etag as a string.
     */
    public static final String KEY_CONFIG_ETAG = "com.teltevik.CONFIG_ETAG";

    /**
     * Key used as a key for shared preferences for getting / updating the time of last successful
     * check for updates.
     */
    public static final String KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES =
            "com.teltevik.LAST_SUCCESSFUL_CHECK_FOR_UPDATES_UPDATES";

    /**
     * Key used as a key for shared preferences for getting / updating the time of last user activity.
     * User activity is defined to be sending a message. 
     */
    public static final String KEY_LAST_USER_ACTIVITY =	"com.teltevik.LAST_USER_ACTIVITY";

    /**
     * Key used as a key for shared preferences for getting / updating 
     * the timestamp of last successful flush of backend usage data
     */
    private static final String KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH = 
    		"com.teltevik.LAST_SUCCESSFUL_ANALYTICS_FLUSH";
    
    /**
     * Key used as a key for shared preferences for getting / updating the time of last backend sync. 
     */
    public static final String KEY_BACKEND_SYNC =	"com.teltevik.BACKEND_SYNC";
    
    /**
     * Key used as a key for shared preferences holding the value, 
     * which indicates whether  animated emoticons are stored on external storage. 
     */
    public static final String KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE = 
    		"com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE";
    
    public static final String EMPTY_STRING = "";
    
    /**
     * Dir where keywords file is stored
     */
    public static final String KEYWORDS_DIR = "/teltevik/keywords";
    
    /**
     * Name of keywords file
     */
    public static final String KEYWORDS_FILE = "keywords";
    
    /**
     * Directory path for old emoticons cache.
     */
    public static final String OLD_ASSETS_DIR = "/assets";

    /**
     * The number of threads used in the thread pool. Meaning, how many downloads can execute in parallel.
     */
    public static final int THREAD_POOL_SIZE = 5;

    /**
     * Number of retries if downloaded file is corrupted
     */
    public static final int NUM_OF_DOWNLOAD_RETRIES = 10;

    /**
     * Number of millisecond to sleep between retries
     */
    public static final long INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS = 2500L;

    /**
     * Half a minute in millis
     */
    public static final long INTERVAL_HALF_MINUTE = 30 * 1000L;

    /**
     * The HTTP status code indicating that there is no change in response (for example, to 
     * config and keywords files)
     */
    public static final String NO_CHANGE_JSON_RESPONSE_STRING = "304";

    /**
     * The time (in millis) to wait on an HTTP request
     */
    public static final long CONNECTION_MANAGER_TIMEOUT = 15 * 1000;

    /**
     * Non existent app id. Used when app id is not set on shared prefs and we do not have the context to retrieve
     * the app id from
     */
    final static String NON_EXISTANT_APP_ID = "not set!!";

    /**
     * 15 * 1000 = 15000 ms, which is 15 seconds. The same value is used for CONNECTION_TIMEOUT.
     */
    public static final int READ_TIMEOUT = 15 * 1000;
    public static final int CONNECTION_TIMEOUT = 15 * 1000;

    private static final String TAG = "TeltevikServiceUtils";

    /**
     * baseApiUrl is concatenated with no separator, so it must end with "/" for "configuration" to
     * become its own path segment.
     */
    public static String getConfigUrl() {
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "configuration";
    }

    public static String getKeywordsUrl() {
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "keywords";
    }

    /**
     * Sets whether an update is required for the app.
     */
    public static synchronized void setUpdateRequired(Context context, boolean isUpdateRequired) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_UPDATE_REQUIRED, isUpdateRequired);
        edit.commit();
    }

    /**
     * Gets whether an update is required for the app.
     * @param context
     */
    public static synchronized boolean getIsUpdateRequired(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
        // Defaults to false when the flag was never written.
        return prefs.getBoolean(KEY_UPDATE_REQUIRED, false);
    }

    /**
     * @return whether the service is running
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the service list from being truncated. The match is by fully
        // qualified class name of TeltevikIntentService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TeltevikIntentService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void setLastSuccessfulUpdate(Context context, long time) {
        Log.i(TAG, "Setting last successful update time to: " + time);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, time);
        edit.commit();
    }

    public static synchronized long getLastSuccessfulUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
        return prefs.getLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, 0);
    }
    
    public static synchronized void setLastSuccessAnalyticsFlush(Context context, long time) {
        Log.i(TAG, "Setting last successful analytics flush time to: " + time);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, time);
        edit.commit();
    }
    
    /**
     * Both getter and setter lock the class, and the lock is reentrant, so calling the setter from
     * here does not deadlock.
     */
    public static synchronized long getLastUserActivityTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
        		Utils.getSharedPreferencesFlags());
        // The first read stores the current time, which fixes the start of inactivity. Without
        // this, the getLong default would return "now" on every call, and the user would look
        // active forever.
        if(!prefs.contains(TeltevikServiceUtils.KEY_LAST_USER_ACTIVITY)) {
        	setLastUserActivityTime(context, System.currentTimeMillis());
        }
        return prefs.getLong(KEY_LAST_USER_ACTIVITY, System.currentTimeMillis());
    }
    
    public static synchronized void setLastUserActivityTime(Context context, long time) {
    	Log.i(TAG, "Setting last user activity time to: " + time);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, 
        		Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(KEY_LAST_USER_ACTIVITY, time);
        edit.commit();
    }

    /**
     * Returns 0 when no flush has ever been recorded.
     */
    public static synchronized long getLastSuccessAnalyticsFlush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
        return prefs.getLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, 0);
    }
    
    /**
     * Checks if we need to perform a sync with the server.
     * Tests on a number of parameters such as last successful sync, current keywords version etc..
     *
     * @return true if a sync should be performed, false otherwise
     */
    public static boolean shouldPerformSync(Context context) {

    	TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
    	
    	// If the service is running, lets not start a new one
    	if( isServiceRunning(context) ) {
    		return false;
    	}
    	
    	// If forceUpdate is true, we always update
    	if(teltevikPrivateConfig.forceUpdate) {
    		return true;
    	}
    	
    	// The last update time defaults to 0 when never set, so the elapsed time then equals the
    	// current epoch millis. That exceeds any interval, so the first sync for an active user
    	// always happens.
    	long elapsedTimeFromLastUpdate = System.currentTimeMillis() - getLastSuccessfulUpdate(context);

    	long timeFromLastUserActivity = System.currentTimeMillis() - getLastUserActivityTime(context);
    	// The bound is inclusive: activity exactly timeFromLastMessageBeforeStopSyncing ms ago
    	// still counts as active.
    	boolean isActiveUser = timeFromLastUserActivity <= teltevikPrivateConfig.timeFromLastMessageBeforeStopSyncing;

    	if(!isActiveUser) {
    		// User is not active, we do not want to update
    		return false;

    	} else {
    		// User is active, sync if data is missing or the update interval has passed.
    		boolean keywordsVersionIsZero = false;
    		
    		// If the data parser is not initialised, the version check is skipped and only the
    		// interval decides.
    		if( TeltevikPhraseReplacementData.isInit() ){
    			// "0.0" means no keywords are loaded, so this syncs at once regardless of the
    			// interval.
    			keywordsVersionIsZero = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
    		}

    		if( keywordsVersionIsZero ) {
    			return true;
    		}
    		
    		long updateInterval = teltevikPrivateConfig.syncAlarmScheduleInterval;
    		// The restricted interval applies only with restrictDataUsage on and no Wi-Fi. A
    		// missing network-state permission also counts as no Wi-Fi.
    		if(teltevikPrivateConfig.restrictDataUsage && !isConnectedToWifi(context)) {
    			updateInterval = teltevikPrivateConfig.syncAlarmScheduleIntervalRestricted;
    		}
    		// The bound is inclusive. For example, with an interval of 3600000 ms, an elapsed time
    		// of exactly 3600000 ms triggers a sync.
    		if(elapsedTimeFromLastUpdate >= updateInterval) { 
    			// Been a long time
    			return true;
    		}
    	}

    	return false;
    }

    public static boolean shouldPerformFlush(Context context) {
    	TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
    	
    	// If we need to restrict data, act accordingly:
    	if(teltevikPrivateConfig.restrictDataUsage) {
    		long elapsedTimeFromLastFlush = System.currentTimeMillis() - getLastSuccessAnalyticsFlush(context);

    		// With restricted data, a flush happens on Wi-Fi, or on any network once the
    		// restricted interval is strictly exceeded. A flush time that was never stored reads
    		// as 0, so the first check always passes.
    		if( isConnectedToWifi(context) || // We are connected to wifi
    			 elapsedTimeFromLastFlush > teltevikPrivateConfig.analyticsFlushIntervalRestricted ) { // Or it's been too long and it doesn't matter how we are connected
    			return true;
    		}
    	} else {
    		// Without data restriction, analytics are flushed on every check.
    		return true;
    	}

    	return false;
    }
    
    /**
     * Returns false when ACCESS_NETWORK_STATE is not granted, so restricted mode then behaves as
     * if off Wi-Fi.
     */
    private static boolean isConnectedToWifi(Context context) {
    	if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    			== PackageManager.PERMISSION_GRANTED) {
    				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    				NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    				return wifiInfo != null && wifiInfo.isConnected();
    			} else {
    				Log.e(TAG, "ACCESS_NETWORK_STATE permission not granted");
    				return false;
    			}
    }
}
