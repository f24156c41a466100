package com.teltevik.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.IOException;

/**
 * Singleton that keeps the config version and etag in the shared Teltevik preferences file and
 * moves a newly downloaded config file from the cache dir into the config dir.
 */
public class ConfigHelper {

	private static final String TAG = "TeltevikConfigHelper";
	
	private static ConfigHelper mInstance = null;
	
	private ConfigHelper() {}
	
	public static ConfigHelper getInstance() {
		if(null == mInstance) {
			mInstance = new ConfigHelper();
		}
		
		return mInstance;
	}
	
	/**
	 * Stores the config version as well as the etag to shared preferences. 
	 */
	public synchronized void setConfigVersion(Context context, String version, String eTag) {
		Log.i(TAG, "Setting config version to: " + version);
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, 
                Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TeltevikServiceUtils.KEY_CONFIG_VERSION, version);
		edit.putString(TeltevikServiceUtils.KEY_CONFIG_ETAG, eTag);
		// commit writes synchronously and applies both puts together, so the version and etag are
		// stored as a pair before this returns.
		edit.commit();
	}
	
	/**
	 * @param context
	 * @return the config version currently set on shared preferences
	 */
	public synchronized String getConfigVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, 
                Utils.getSharedPreferencesFlags());
		// "0.0" means no config version has been stored yet.
		return prefs.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0");
	}
	
	/**
	 * @param context
	 * @return the config etag currently set on shared preferences
	 */
	public synchronized String getConfigEtag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, 
                Utils.getSharedPreferencesFlags());
		// An empty string means no etag has been stored yet.
		return prefs.getString(TeltevikServiceUtils.KEY_CONFIG_ETAG, TeltevikServiceUtils.EMPTY_STRING);
	}
	
	/**
	 * Replaces the config file (which is the file the data parser uses) with the newly
	 * downloaded config file
	 * 
	 * @param context
	 * @param storageManager
	 * @return true if the new config file was moved into place
	 */
	public synchronized boolean upadateConfigFile(Context context, TeltevikStorageManager storageManager) throws IOException {
		String srcPath = TeltevikStorageManager.getConfigCacheDirPath(context) + "/" + 
				TeltevikStorageManager.getConfigFileName();
		String destPath = TeltevikStorageManager.getConfigFilePath(context);
		File configDirFile = new File(TeltevikStorageManager.getConfigDirPath(context));
		
		// The config dir may not exist yet. A failed mkdirs throws, which lets the caller tell a
		// missing dir apart from a failed move.
		if(!configDirFile.exists()) {
			if(!configDirFile.mkdirs()) {
				throw new IOException("Could not create config dir: " + configDirFile.getAbsolutePath());
			}
			
			Log.i(TAG, "Created config dir: " + configDirFile.getAbsolutePath());
		}
		
		Log.i(TAG, "Copying new config file from " + srcPath + " to: " + destPath);
		// This moves the file rather than copying it, so after success the file is gone from the
		// cache dir. renameTo reports failure by returning false, not by throwing, so callers must
		// check the result.
		return new File(srcPath).renameTo(new File(destPath));
	}
}
