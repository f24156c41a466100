/*
 * Reacts to shared preference changes by comparing the stored config, keywords and assets versions
 * with the versions currently loaded. Missing values default to "0.0". When the loaded config or
 * keywords version compares lower, a parsing task is posted to a Handler instead of run inside the
 * callback, and an older assets version is only logged. The changed key and the update flag are
 * only logged, so every change of any key repeats all three checks.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * This class listens for changes in the shared preferences that hold the version of our config, keywords and assets files.
 * */
 class TeltevikBackendServiceSharedPreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = TeltevikBackendServiceSharedPreferencesOnChangeListener.class.getSimpleName();
	private Context mContext;
	
	/**
	 * new Handler() binds to the Looper of the thread that builds the listener, so the posted
	 * parse tasks run on that thread.
	 */
	private Handler mHandler;

	public TeltevikBackendServiceSharedPreferencesOnChangeListener(Context context){
		mHandler = new Handler();
		
		mContext = context;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key){
		try {
			
			final String assetsVersion = sharedPrefs.getString(TeltevikServiceUtils.KEY_ASSETS_VERSION, "0.0");
			final String keywordsVersion = sharedPrefs.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0");
			final String configVersion = sharedPrefs.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0");
			final Boolean updateRequired = sharedPrefs.getBoolean(TeltevikServiceUtils.KEY_UPDATE_REQUIRED, false);

			Log.i(TAG, String.format("onSharedPreferenceChanged called on Key: %s. Assets version is: %s , Keywords version is: %s, Config version is: %s and update required is: %b", key, assetsVersion, keywordsVersion, configVersion, updateRequired));

			
			//Check whether we have lower version of a config file
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			
			// Stays null when parsing the stored version throws, which skips scheduling a config
			// parse.
			VersionComparisonResult configVer = null;
			try {
				configVer = Utils.compareVersionStrings(config.getVersion(), configVersion);
			}
			catch(IllegalArgumentException ex) {
				Log.e(true, TAG, "Error parsing config version: "+configVersion, ex);
			}
			
			// A result of -1 means the loaded config version is older than the one in the
			// preferences.
			if (null != configVer && configVer.result == -1) {
				Log.i(TAG, "detected lower version of config in current config: "+ config.getVersion() + ". Scheduling task to parse the new file");
				// The parse is posted, so the callback returns without waiting for the file to be
				// parsed.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							
							ParseConfigFileTask task = new ParseConfigFileTask(mContext);
							task.execute();
						}
						catch (Exception ex) {
							Log.e(true, TAG, "Caught an Exception in the shared perfs callback", ex);
						}
					}
				});
				
			}
			
			
			// Check whether we have a higher version of the keywords file..
			ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
			
			// The same parser is used for both the keywords check and the assets check.
			VersionComparisonResult keywordsComp = null;
			try{
				keywordsComp = Utils.compareVersionStrings(parser.getKeywordsVersion(), keywordsVersion);
			}
			catch(IllegalArgumentException ex) {
				Log.e(true, TAG, "Error parsing keywords version: "+keywordsVersion, ex);
			}

			if(null != keywordsComp && keywordsComp.result == -1){
				Log.i(TAG, "detected lower version of keywords in parser: "+ parser.getKeywordsVersion() + ". Scheduling task to parse the new file");
				// The storage manager is fetched on the listener's thread and captured for the
				// posted task.
				final TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(false);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							Log.d(TAG, "Before");
							ParseKeywordsFileTask task = new ParseKeywordsFileTask(storageManager);
							task.execute();
							Log.d(TAG, "After");
						}
						catch (Exception ex) {
							Log.e(true, TAG, "Caught an Exception in the shared perfs callback", ex);
						}
					}
				});
			}
			
			
			// Compare assets version
			VersionComparisonResult assetsComp = null;
			try {
				assetsComp = Utils.compareVersionStrings(parser.getAssetsVersion(), assetsVersion);
			}
			catch(IllegalArgumentException ex) {
				Log.e(true, TAG, "Error parsing assets version: "+assetsVersion, ex);
			}
			
			// Assets have no parse task here, so an older version is only logged.
			if(null != assetsComp && assetsComp.result == -1){
				Log.i(TAG, "detected lower version of assets: "+ parser.getAssetsVersion());
			}

		} catch (Exception e) {
			// The outer catch keeps an error in one check from escaping the preference callback.
			Log.e(true, TAG, "Caught an Exception in the shared perfs callback", e);
		}
	}

}
