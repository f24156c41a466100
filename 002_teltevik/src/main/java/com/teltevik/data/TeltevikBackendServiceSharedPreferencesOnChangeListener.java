package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.NonThrowingRunnable;

/**
 * This class listens to changes in the backend versions. The relevant fields are stored in the shared prefs. If
 * changes occur in the versions of one of the logical units (keywords, assets or config) we need to update the
 * specific units accordingly
 * 
 * 
 */
class TeltevikBackendServiceSharedPreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	private static final String TAG = "TeltevikBackendServiceSharedPreferencesOnChangeListener";
	private Handler mHandler;
	private Context mContext;
	
	/**
	 * Constructs a new shared prefs listener - while holding the context and a handler
	 * @param context The context
	 */
	public TeltevikBackendServiceSharedPreferencesOnChangeListener(Context context) 
	{
		// Posted tasks run on the context's main thread, whichever thread delivers the preference
		// change.
		mHandler = new Handler(context.getMainLooper());
		mContext = context;
	}

	/**
	 * Called when a change in one of the shared prefs is encountered. 
	 * Dispatches a runnable to go and load new data if the local version is lower than the one stored in the prefs
	 * @param sharedPreferences The shared preferences which are being changed
	 * @param key The key of the field being changed
	 */
	public void  onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Every change to any key re-reads all three versions and re-checks each unit. An update
		// can therefore be scheduled again on each later change until the local version catches
		// up.
		try
		{
			// Missing keys fall back to "0.0". The update-required flag is only logged below and
			// never acted on.
			String assetsVer  = sharedPreferences.getString("com.teltevik.ASSETS_VERSION", "0.0");
			String keywordVer = sharedPreferences.getString("com.teltevik.KEYWORDS_VERSION", "0.0");
			String backendConfigVer = sharedPreferences.getString("com.teltevik.CONFIG_VERSION", "0.0");
			
			Boolean isUpdateRequired =  sharedPreferences.getBoolean("com.teltevik.UPDATE_REQUIRED", false);
			
			String info = String.format("onSharedPreferenceChanged called on Key: %s. Assets version is: %s , Keywords version is: %s, Config version is: %s and update required is: %b",
											key, assetsVer, keywordVer, backendConfigVer, isUpdateRequired);
			Log.i(TAG, info);
			
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			VersionComparisonResult configVerCompareResult = null;
			try
			{
				// An unparseable version leaves the result null, which skips this unit only;
				// keywords and assets are still checked.
				configVerCompareResult = Utils.compareVersionStrings(config.version, backendConfigVer); 
			}
			catch (IllegalArgumentException ex)
			{
				Log.e(true, TAG, "Error parsing config version: " + backendConfigVer, ex);
			}
			
			// Only -1, meaning the local version is lower than the stored one, schedules a
			// reparse. Equal or newer does nothing.
			if ((configVerCompareResult != null) && 
				(configVerCompareResult.result == -1))
			{
				Log.i(TAG, "detected lower version of config in current config: " + config.version + ". " + 
						   "Scheduling task to parse the new file");
				
				mHandler.post(new NonThrowingRunnable(TAG, "shared perfs callback", "")
				{
					
					@Override
					public void innerRun()
					{
						ParseConfigFileTask task = new ParseConfigFileTask();
						task.execute();
					}
				});
			}			

			ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
				
			VersionComparisonResult keywordsVerCompareResult = null;
			try
			{
				keywordsVerCompareResult = Utils.compareVersionStrings(parser.getKeywordsVersion(), keywordVer);
			}
			catch(IllegalArgumentException ex)
			{
				Log.e(true, TAG, "Error parsing keywords version: " + keywordVer, ex);
			}
			
			
			if ((keywordsVerCompareResult != null) && 
				(keywordsVerCompareResult.result == -1)) 
				
			{
				Log.i(TAG, "detected lower version of keywords in parser: " + parser.getKeywordsVersion() + ". " + 
						   "Scheduling task to parse the new file");
				
				// Fetched here, on the callback thread, and captured for the posted task.
				final TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(mContext);
				
				mHandler.post(new NonThrowingRunnable(TAG, "shared perfs callback", "")
				{
					
					@Override
					public void innerRun()
					{
			             ParseKeywordsFileTask task = new ParseKeywordsFileTask(storageManager, true);
			             task.execute();
					}
				});
			}
			
			VersionComparisonResult assetVerCompareResult = null;
			try
			{
				assetVerCompareResult = Utils.compareVersionStrings(parser.getAssetsVersion(), assetsVer);
			}
			catch(IllegalArgumentException ex)
			{
				Log.e(true, TAG, "Error parsing assets version: " + assetsVer, ex);
			}
			
			// Newer assets are only logged; nothing here schedules an asset update.
			if ((assetVerCompareResult != null) &&
				(assetVerCompareResult.result == -1))
			{
				Log.i(TAG, "detected lower version of assets: " + parser.getAssetsVersion());
			}
		}
		
		catch (Throwable ex)
		{
			//Don't let any exception escape the callback
		
			Log.e(true, TAG, "Caught an Exception in the shared perfs callback", ex);
		}
	}

}
