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
 * Holds the stored keywords version and moves a downloaded keywords file into place. Its methods
 * are synchronized on the single instance, not on the preferences file.
 */
public class KeywordsHelper {
	
	private static final String TAG = "KeywordsHelper";

	private static KeywordsHelper mInstance;
	
	private KeywordsHelper(){}
	
	public static KeywordsHelper getInstance(){
		if (mInstance == null) {
			mInstance = new KeywordsHelper();
		}
		return mInstance;
	}
	
	public synchronized void setKeywordsVersion(Context applicationContext, String keywordsVersion) {
		Log.i(TAG, "Setting Keywords version to: " + keywordsVersion);
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editer = sharedPreferences.edit();
		editer.putString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, keywordsVersion);
		editer.commit();
	}
	
	public synchronized String getKeywordsVersion(Context applicationContext) {
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// Returns "0.0" when no keywords version has ever been stored.
		return sharedPreferences.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0");
	}
	
	/**
	 * Copies the updated file that was downloaded in the temp dir to the main keywords file location.
	 * @param applicationContext the application context of the client we want to update
	 * @param storageManager the storage manager of the application who's keywords we want to update
	 * @return true if successful false otherwise.
	 * @throws IOException if we failed to create the keywords dir to copy the keywords file to.
	 */
	public synchronized boolean upadateKeywordsFile(Context applicationContext, TeltevikStorageManager storageManager) throws IOException{
		// Both paths end in the same file name, so only the directory differs: the keywords cache
		// dir versus the keywords dir.
		String oldPath = storageManager.getKeywordsCacheDir().getAbsolutePath() + "/" + TeltevikServiceUtils.KEYWORDS_FILE;
		String newPath = storageManager.getKeywordsDir().getAbsolutePath() + "/" + TeltevikServiceUtils.KEYWORDS_FILE;
		
		// The destination dir must exist before renameTo, which does not create parent
		// directories.
		File keywordsDirFile = new File(storageManager.getKeywordsDir().getAbsolutePath());
		//If the keywords dir doesn't exist.
		if (!keywordsDirFile.exists()){
			//We need to create it.
			if (!keywordsDirFile.mkdirs()){
				throw new IOException("Could not create keywords dir: " + keywordsDirFile.getAbsolutePath()); 
			}
			Log.i(TAG, "Created keywords dir: " + keywordsDirFile.getAbsolutePath());
		}
		
		Log.i(TAG, "Copying new keywords file from " + oldPath + " to: " + newPath);
		File oldFile = new File(oldPath);		
		File newFile = new File(newPath);		
		// The cache file is moved, not copied. A failed move returns false without throwing.
		return oldFile.renameTo(newFile);
	}
}
