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
 * Singleton that keeps the keywords version and etag in the shared Teltevik preferences file and
 * moves a newly downloaded keywords file from the keywords cache dir into the keywords dir.
 */
public class KeywordsHelper {
	
	private static final String TAG = "TeltevikKeywordsHelper";
	
	private static KeywordsHelper mInstance = null;
	
	private KeywordsHelper() {}
	
	public static KeywordsHelper getInstance() {
		if(null == mInstance) {
			mInstance = new KeywordsHelper();
		}
		
		return mInstance;
	}
	
	/**
	 * Stores the Keywords version as well as the etag to shared preferences. 
	 */
	public synchronized void setKeywordsVersion(Context context, String version, String eTag) {
		Log.i(TAG, "Setting Keywords version to: " + version);
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, 
                Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, version);
		edit.putString(TeltevikServiceUtils.KEY_KEYWORDS_ETAG, eTag);
		// commit writes synchronously and applies both puts together, so the version and etag are
		// stored as a pair before this returns.
		edit.commit();
	}
	
	/**
	 * @param context
	 * @return the Keywords version currently set on shared preferences
	 */
	public synchronized String getKeywordsVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, 
                Utils.getSharedPreferencesFlags());
		// "0.0" means no keywords version has been stored yet. shouldPerformSync compares against
		// the same value.
		return prefs.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0");
	}
	
	/**
	 * @param context
	 * @return the Keywords etag currently set on shared preferences
	 */
	public synchronized String getKeywordsEtag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, 
                Utils.getSharedPreferencesFlags());
		// An empty string means no etag has been stored yet.
		return prefs.getString(TeltevikServiceUtils.KEY_KEYWORDS_ETAG, TeltevikServiceUtils.EMPTY_STRING);
	}
	
	/**
	 * Replaces the Keywords file (which is the file the data parser uses) with the newly
	 * downloaded Keywords file
	 * 
	 * @param context
	 * @param storageManager
	 * @return true if the new keywords file was moved into place
	 */
	public synchronized boolean upadateKeywordsFile(Context context, TeltevikStorageManager storageManager) throws IOException {
		// Source and destination use the same file name and differ only in their parent dir.
		String srcPath = storageManager.getKeywordsCacheDir().getAbsolutePath() + "/" + 
				TeltevikServiceUtils.KEYWORDS_FILE;
		String destPath = storageManager.getKeywordsDir().getAbsolutePath() + "/" + 
				TeltevikServiceUtils.KEYWORDS_FILE;
		File keywordsDirFile = new File(storageManager.getKeywordsDir().getAbsolutePath());
		
		// The keywords dir may not exist yet. A failed mkdirs throws, which lets the caller tell a
		// missing dir apart from a failed move.
		if(!keywordsDirFile.exists()) {
			if(!keywordsDirFile.mkdirs()) {
				throw new IOException("Could not create keywords dir: " + keywordsDirFile.getAbsolutePath());
			}
			
			Log.i(TAG, "Created keywords dir: " + keywordsDirFile.getAbsolutePath());
		}
		
		Log.i(TAG, "Copying new keywords file from " + srcPath + " to: " + destPath);
		// This moves the file rather than copying it, so after success the file is gone from the
		// cache dir. renameTo reports failure by returning false, not by throwing, so callers must
		// check the result.
		return new File(srcPath).renameTo(new File(destPath));
	}
}
