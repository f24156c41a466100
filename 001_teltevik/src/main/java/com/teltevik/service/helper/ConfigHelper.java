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
 * Holds the stored config version and moves a downloaded config file into place. Its methods are
 * synchronized on the single instance.
 */
public class ConfigHelper {
	
	private static final String TAG = "ConfigHelper";

	private static ConfigHelper mInstance;
	
	private ConfigHelper(){}
	
	public static ConfigHelper getInstance(){
		if (mInstance == null) {
			mInstance = new ConfigHelper();
		}
		return mInstance;
	}
	
	public synchronized void setConfigVersion(Context applicationContext, String configVersion) {
		Log.i(TAG, "Setting config version to: " + configVersion);
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editer = sharedPreferences.edit();
		editer.putString(TeltevikServiceUtils.KEY_CONFIG_VERSION, configVersion);
		// commit writes to disk before returning, unlike apply.
		editer.commit();
	}
	
	public synchronized String getConfigVersion(Context applicationContext) {
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// Returns "0.0" when no config version has ever been stored.
		return sharedPreferences.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0");
	}
	
	/**
	 * Copies the updated file that was downloaded in the temp dir to the main config file location.
	 * @param applicationContext the application context to load the config file we want to update.
	 * @param storageManager the storage manager of the application who's config we want to update
	 * @return true if successful false otherwise.
	 * @throws IOException if we failed to create the config dir to copy the config file to.
	 */
	public synchronized boolean upadateConfigFile(Context applicationContext, TeltevikStorageManager storageManager) throws IOException{
		// The source is the downloaded copy in the config cache dir. The destination is the file
		// the config is read from.
		String oldPath = TeltevikStorageManager.getConfigCacheDirPath(applicationContext) + "/" + TeltevikStorageManager.getConfigFileName();
		String newPath = TeltevikStorageManager.getConfigFilePath(applicationContext);
		
		File configDirFile = new File(TeltevikStorageManager.getConfigDirPath(applicationContext));
		//If the config dir doesn't exist.
		if (!configDirFile.exists()){
			//We need to create it.
			if (!configDirFile.mkdirs()){
				throw new IOException("Could not create config dir: " + configDirFile.getAbsolutePath()); 
			}
			Log.i(TAG, "Created config dir: " + configDirFile.getAbsolutePath());
		}
		
		Log.i(TAG, "Copying new config file from " + oldPath + " to: " + newPath);
		File oldFile = new File(oldPath);		
		File newFile = new File(newPath);		
		// renameTo moves the file rather than copying it, so the cache copy is gone on success. A
		// failed move returns false instead of throwing.
		return oldFile.renameTo(newFile);
	}
}
