package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Determines where to store application files: on internal or external storage.
 * Moves files depending on the configuration. External storage is only used when the app is installed ON sd card
 * Puts in no_media files to avoid scanning.
 * currently working with two types of files:
 * Icons/Assets (assets): svg, png and gif icon files. Usually big
 * Keywords (keywords): the db file used for keywords. Usually small
 */
public class TeltevikStorageManager {
	private boolean mExternalStorageWriteable = false;
	private boolean mExternalStorageReadable = false;	

	// Indicates whether we are using the internal storage or external storage
	// for the app's files.
	private boolean mUsingExternal;
	private static Context sContext = null;

	private static String sPackageName;

	private static final String TAG = "TeltevikStorageManager";
	public static final String NO_MEDIA = ".nomedia";

	private static TeltevikStorageManager sInstance = null;

	private File mAssetsCacheDir;
	private File mKeywordsCacheDir;

	private File mAssetsDir;
	private File mKeywordsDir;
	
	private static final String CNOFIG_DIR = "/teltevik/config";
	private static final String CNOFIG_FILE = "configuration";
	
	/**
	 * Forces the initialization of the singleton.
	 */
	static synchronized void forceInit(Context context) {
		// Calling this again does not abort. It logs, then replaces sContext and builds a new
		// instance.
		if (sInstance != null) {
			Log.e(true, TAG, "Calling init of TeltevikStorageManager more than once");
		}

		// sContext must be set before moveFilesToNewNames and the constructor, since both read it.
		sContext = context;

		if ((sContext.getApplicationInfo() != null) && (sContext.getApplicationInfo().packageName != null)) {
			sPackageName = sContext.getApplicationInfo().packageName;
		} else {
			Log.e(true, TAG, "Could not resolve package name. Using app ID");
			// sPackageName is only used to build the pre-Froyo external path in
			// getExternalFilesDir.
			sPackageName = TeltevikPrivateConfig.getInstance().getAppId();
		}

		// Move files if needed to new name
		moveFilesToNewNames();

		// Runs after the legacy rename so the internal/external move sees files under the teltevik
		// folder.
		onUseExternalStorageConfigurationChange();
	}

	/**
	 * This should be called whenever the "use external storage" configuration changes, or in an app restart.
	 * Creates a new instance, which moves files between internal and external storage if needed
	 */
	public static void onUseExternalStorageConfigurationChange() {
		// The constructor moves files synchronously. getInstance keeps returning the previous
		// instance until the new one is set.
		sInstance = new TeltevikStorageManager();
	}

	/**
	 * Get the instance of the storage manager, initializing it first in a process (such as the
	 * service's) where the SDK was not started.
	 *
	 * @return the storage manager
	 */
	public static synchronized TeltevikStorageManager getInstance(Context context) {
		if (sInstance == null) {
			forceInit(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Each getter creates the directory and its .nomedia file on demand. It throws IOException if
	 * the directory cannot be made.
	 */
	public File getKeywordsDir() throws IOException {
		createNonMediaDirectoryIfDoesntExist(mKeywordsDir);

		return mKeywordsDir;
	}

	public File getKeywordsCacheDir() throws IOException {
		createNonMediaDirectoryIfDoesntExist(mKeywordsCacheDir);

		return mKeywordsCacheDir;
	}

	public File getAssetsDir() throws IOException {
		createNonMediaDirectoryIfDoesntExist(mAssetsDir);

		return mAssetsDir;
	}

	public File getAssetsCacheDir() throws IOException {
		createNonMediaDirectoryIfDoesntExist(mAssetsCacheDir);

		return mAssetsCacheDir;
	}

	private TeltevikStorageManager() {
		// Decide where to store files - internal or external
		determineUseInternalOrExternal();
		Log.i(TAG, "Is app installed on sd card:" + isAppInstalledOnSdCard()
				+ " . Use external: " + mUsingExternal);

		generateStorageDirs();

		// If needed move files, either from or to external storage
		boolean success = true;

		try {
			success = moveFilesToInternalOrExternalIfNecessary();
		} catch (IOException ex) {
			success = false;
			Log.e(true, TAG, "Moving file to or from external storage failed", ex);
		}

		// Recording happens only on success. On failure the stored flag is removed instead, so the
		// next run assumes internal storage.
		if (success) {
			recordLocationOfNewKeywordsAndAssets();
		}

		// If failed moving set the keywords version to 0.0 to force an update
		if (!success) {
			resetKeywordsAndAssetsVersions();
		}
	}

	private static void resetKeywordsAndAssetsVersions() {
		KeywordsHelper keywordsHelper = KeywordsHelper.getInstance();

		// "0.0", no ETag and a zero last-update time make the helpers treat the content as
		// missing, so everything is fetched again.
		keywordsHelper.setKeywordsVersion(sContext, "0.0", TeltevikServiceUtils.EMPTY_STRING);
		TeltevikServiceUtils.setLastSuccessfulUpdate(sContext, 0L);
		// Removing the key, rather than setting false, makes
		// getAreEmoticonsStoredOnExternalStorage return null, which is read as internal.
		removeAreEmoticonsStoredOnExternalStorageKey(); // Remove this data
	}

	/**
	 * Moves files either from or to external or internal locations.
	 *
	 * @return true if files were moved successfully
	 */
	private boolean moveFilesToInternalOrExternalIfNecessary() throws IOException {
		boolean success = true;

		// A null result means the location was never recorded, or was cleared by
		// resetKeywordsAndAssetsVersions. It is then treated as internal, so only an
		// internal-to-external move is attempted.
		Boolean areStoredOnExternal = getAreEmoticonsStoredOnExternalStorage();

		if (areStoredOnExternal == null) {
			areStoredOnExternal = false;
		}

		// Try moving from internal to external
		if (!areStoredOnExternal && mUsingExternal) {
			// getStorageDir(false, false, true) is the internal assets dir, e.g.
			// <filesDir>/teltevik/assets. If it is absent, nothing is moved and success stays true,
			// so the new location is still recorded.
			if (getStorageDir(false, false, true).exists()) {
				Log.i(TAG, "Move files to external");

				// Both moves feed success. If the assets move fails, the old keywords are deleted
				// instead, so no half-moved set is kept. On any failure the constructor resets
				// versions to force a fresh download.
				success &= moveRecursive(getStorageDir(false, false, true), getAssetsDir(), true);
				if (success) {
					success &= moveRecursive(getStorageDir(false, false, false), getKeywordsDir(), true);
				} else {
					deleteRecursive(getStorageDir(false, false, false));
				}
			}
		} else if (areStoredOnExternal && !mUsingExternal) {
			// When external storage is not at least readable, the files cannot be moved and would
			// not be found, so this counts as a failure and the constructor resets the versions.
			if (!isExternalStorageReadable()) {
				return false;
			}
			Log.i(TAG, "Move files to internal");

			success &= moveRecursive(getStorageDir(true, false, true), getAssetsDir(), true);

			if (success) {
				success &= moveRecursive(getStorageDir(true, false, false), getKeywordsDir(), true);
			} else {
				deleteRecursive(getStorageDir(true, false, false));
			}
		}

		return success;
	}

	/**
	 * Decides whether the app should use external storage for files
	 */
	private void determineUseInternalOrExternal() {
		// If we aren't told to try using external storage, then don't
		if (!TeltevikPrivateConfig.getInstance().getTryUsingExternalStorageForIconCaching()) {
			mUsingExternal = false;
			return;
		}

		// Use external storage only when the app is installed on sd card
		if (isAppInstalledOnSdCard()) {
			mUsingExternal = true;
			return;
		}

		// If app is on internal storage use internal storage
		mUsingExternal = false;
	}

	/**
	 * Create the different storage directories
	 */
	private void generateStorageDirs() {
		mAssetsCacheDir = getStorageDir(mUsingExternal, true, true);
		mAssetsDir = getStorageDir(mUsingExternal, false, true);
		mKeywordsCacheDir = getStorageDir(mUsingExternal, true, false);
		mKeywordsDir = getStorageDir(mUsingExternal, false, false);
	}

	/**
	 * Gets a specific storage directory. This will either be internal or external,
	 * and can be either the cache or persistent storage area.
	 *
	 * @param external if true, use external storage, otherwise internal
	 * @param cache    is cache
	 * @param icons    if true, store icons, otherwise keywords
	 * @return a File representing the storage area on which to store the files, or null if there is no root
	 */
	private File getStorageDir(boolean external, boolean cache, boolean icons) {
		File rootStorage = getStorageDirRoot(external, cache);
		// Example: external=false, cache=true, icons=false gives <cacheDir>/teltevik/keywords.
		return rootStorage != null ? new File(rootStorage.getAbsolutePath() + (icons ? "/teltevik/assets" : TeltevikServiceUtils.KEYWORDS_DIR)) : null;
	}

	private File getStorageDirRoot(boolean external, boolean cache) {
		return external ? getExternalFilesDir(cache) : getInternalFilesDir(cache);
	}

	/**
	 * Copy a file or directory from one path to another
	 *
	 * @param sourceLocation The source file or directory
	 * @param targetLocation The target file or directory
	 * @throws Exception If any error occurs
	 */
	private void copyRecursive(File sourceLocation, File targetLocation) throws Exception {
		if (!sourceLocation.exists()) {
			throw new FileNotFoundException(sourceLocation.getAbsolutePath());
		}

		if (sourceLocation.isDirectory()) {
			// mkdirs is only attempted when the target is missing. An existing target directory is
			// merged into, not replaced.
			if ((!targetLocation.exists()) && !targetLocation.mkdirs()) {
				throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyRecursive(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			// File directories might not exists
			File directory = targetLocation.getParentFile();
			if ((directory != null) && (!directory.exists()) && !directory.mkdirs()) {
				throw new IOException("Cannot create dir " + directory.getAbsolutePath());
			}

			InputStream in = null;
			OutputStream out = null;

			// Copy the bits from input stream to output stream
			try {
				in = new FileInputStream(sourceLocation);
				// FileOutputStream truncates an existing target file, so a repeated move
				// overwrites the earlier copies.
				out = new FileOutputStream(targetLocation);

				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.flush();
			} catch (Exception ex) {
				Log.e(true, TAG, "Error copying file from " + sourceLocation + " to " + targetLocation, ex);
				// The copy error is rethrown so moveRecursive sees the failure. Errors while
				// closing streams are only logged and do not fail the copy.
				throw ex;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
					Log.e(true, TAG, "Error closing input stream while copying file from " + sourceLocation + " to " + targetLocation, ex);
				}

				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception ex) {
					Log.e(true, TAG, "Error closing output stream while copying file from " + sourceLocation + " to " + targetLocation, ex);
				}
			}
		}
	}

	/**
	 * Recursive function to delete a folder or file
	 *
	 * @param fileOrDirectory The file/dir to delete
	 * @return true if success
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
		try {
			if (!fileOrDirectory.exists()) {
				Log.e(true, TAG, "Source file for delete doesnt exist: " + fileOrDirectory.getAbsolutePath());
				// A missing source counts as a failure, so moveRecursive returns false even if the
				// copy step had nothing to do.
				return false;
			}

			return DeleteRecursiveInternal(fileOrDirectory);
		} catch (Exception ex) {
			Log.e(true, TAG, "Failed deleting from: " + fileOrDirectory.getAbsolutePath());
			return false;
		}
	}

	private boolean DeleteRecursiveInternal(File fileOrDirectory) {
		boolean result = true;

		if (fileOrDirectory.isDirectory()) {
			// Children are deleted first because a directory can only be deleted once it is empty.
			// A failing child does not stop the rest; it only clears result.
			for (File child : fileOrDirectory.listFiles()) {
				result &= DeleteRecursiveInternal(child);
			}
		}

		boolean deleted = fileOrDirectory.delete();
		if (!deleted) {
			Log.e(true, TAG, "Error deleting file or dir: " + fileOrDirectory.getAbsolutePath());
		}

		result &= deleted;

		return result;
	}

	/**
	 * Recursive function to move folder or file
	 *
	 * @param sourceLocation      The source file or directory
	 * @param destLocation        The target file or directory
	 * @param deleteSourceIfFail, delete source if failed copying to target
	 * @return true if success
	 */
	private boolean moveRecursive(File sourceLocation, File destLocation, boolean deleteSourceIfFail) {
		boolean successCopy = true;
		boolean successDelete = true;

		try {
			copyRecursive(sourceLocation, destLocation);
		} catch (Exception ex) {
			successCopy = false;
			Log.e(true, TAG, "Failed copying from: " + sourceLocation.getAbsolutePath() + " to: " + destLocation.getAbsolutePath() + (deleteSourceIfFail ?
					". Deleting source" : ""));
		}

		// If the copy succeeded, or it failed and we were asked to delete the source, then try deleting.
		if (successCopy || deleteSourceIfFail) {
			// With deleteSourceIfFail true, the source is removed even after a failed copy, so the
			// data exists in neither place. Callers then rely on a version reset to re-download
			// it.
			successDelete = deleteRecursive(sourceLocation);
			if (!successDelete) {
				Log.e(true, TAG, "Failed deleting from: " + sourceLocation.getAbsolutePath() + " after " +  (deleteSourceIfFail ? "failed" : "succeeded copying to: " + destLocation.getAbsolutePath()));
			}
		}

		// Success requires both the copy and the removal of the source.
		return successCopy & successDelete;
	}

	@SuppressLint({"InlinedApi", "SdCardPath"})
	private static boolean isAppInstalledOnSdCard() {
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
			// For >= Froyo
			PackageManager pm = sContext.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(sContext.getPackageName(), 0);

				ApplicationInfo ai = pi.applicationInfo;
				// FLAG_EXTERNAL_STORAGE is set when the package itself is installed on external
				// storage (API 8+).
				if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
					return true;
				}

				return false;
			} catch (PackageManager.NameNotFoundException e) {
				// Not found - fall back to checking the files path
			}
		}

		// Check if app files are on SD card for under froyo. Hackish method
		try {
			String appFilePath = sContext.getFilesDir().getAbsolutePath();

			// The fallback guesses from the files path: paths under /data/ are internal, and mount
			// or sdcard paths are external. Any error counts as internal.
			if (appFilePath.startsWith("/data/")) {
				return false;
			} else if (appFilePath.contains("/mnt/") || appFilePath.contains("/sdcard/") || appFilePath.contains(Environment.getExternalStorageDirectory().getPath())) {
				return true;
			}
		} catch (Throwable ex) {
			return false;
		}

		// Default
		return false;
	}

	/**
	 * Get the external app files directory.
	 *
	 * @param cache if true get the cache directory, otherwise files
	 * @return the external storage files or cache directory
	 */
	@SuppressLint("NewApi")
    private File getExternalFilesDir(boolean cache) {
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
			// On API 8+ these may return null when external storage is unavailable; getStorageDir
			// then returns null as well.
			return cache ? sContext.getExternalCacheDir() : sContext.getExternalFilesDir(null);
		} else {
			// Before Froyo we need to construct the external storage directory ourselves
			final String filesDir = Environment.getExternalStorageDirectory()
					+ "/Android/data/" + sPackageName + "/files" + (cache ? "/cache" : "");

			return new File(filesDir);
		}
	}

	/**
	 * Get the internal app files directory.
	 *
	 * @param cache if true return the cache directory, otherwise files
	 * @return the cache dir or files dir
	 */
	private File getInternalFilesDir(boolean cache) {
		return cache ? sContext.getCacheDir() : sContext.getFilesDir();
	}

	/**
	 * Retrieve the state of the primary external storage directory.
	 */
	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED allows writing, and MEDIA_MOUNTED_READ_ONLY allows reading only.
		// Every other state counts as neither.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageReadable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageWriteable = false;
			mExternalStorageReadable = false;
		}

		Log.i(TAG, "External stogare readable: " + mExternalStorageReadable + ". Writable: " + mExternalStorageWriteable);
	}

	/**
	 * Creates a directory if it doesnt exists.
	 * Also creates a nomediafile if one doesnt exists.
	 *
	 * @param dir the directory to create
	 * @throws IOException if cant create the directory
	 */
	private File createNonMediaDirectoryIfDoesntExist(File dir) throws IOException {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("Could not create directory: " + dir.getAbsolutePath());
			}

			Log.i(TAG, "Created non media directory:" + dir.getAbsolutePath());
		}

		addNonMediaFileToDirIfDoesntExist(dir.getAbsolutePath());

		return dir;
	}

	private void addNonMediaFileToDirIfDoesntExist(String dirPath) throws IOException {
		// Create a new file to prevent scanning
		File nomedia = new File(dirPath, NO_MEDIA);
		if (!nomedia.exists()) {
			// The .nomedia file keeps the media scanner from indexing the icon files. The result
			// of createNewFile is not checked.
			nomedia.createNewFile();
		}
	}

	/**
	 * Checks if external storage is available to at least read
	 *
	 * @return true if available
	 */
	private boolean isExternalStorageReadable() {
		updateExternalStorageState();

		return mExternalStorageReadable;
	}

	/****************************************** Persistence ********************************************/
	private static Boolean getAreEmoticonsStoredOnExternalStorage() {
		SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());

		if (prefs.contains(TeltevikServiceUtils.KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE)) {
			return prefs.getBoolean(TeltevikServiceUtils.KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE, false);
		} else {
			// null is returned, rather than false, so callers can tell that no location was ever
			// recorded.
			return null;
		}
	}

	private void setAreEmoticonsStoredOnExternalStorage(boolean areThey) {
		SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean(TeltevikServiceUtils.KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE, areThey);

		// commit writes synchronously, so the value is on disk before the constructor returns.
		edit.commit();
	}

	private static synchronized void removeAreEmoticonsStoredOnExternalStorageKey() {
		SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();

		edit.remove(TeltevikServiceUtils.KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE);

		edit.commit();
	}

	/****************************************** Other ********************************************/
	/**
	 * Move the assets and keywords files to new names or to the teltevik folder
	 */
	private static void moveFilesToNewNames() {
		boolean result = true;
		boolean neededToMove = false;

		// Move assets dir
		File oldAssetsDir = new File(sContext.getFilesDir() + TeltevikServiceUtils.OLD_ASSETS_DIR);
		if (oldAssetsDir.exists()) {
			neededToMove = true;

			File teltevikDir = new File(sContext.getFilesDir() + "/teltevik/assets").getParentFile();
			if (!teltevikDir.exists()) {
				result = teltevikDir.mkdirs();

				if (!result) {
					Log.e(true, TAG, "Failed to create 'teltevik' folder");

					// Try to delete old assets dir
					if (!deleteDirectory(oldAssetsDir)) {
						Log.e(true, TAG, "Failed to delete old assets dir");
					}
				}
			}

			if (result) {
				result = oldAssetsDir.renameTo(new File(sContext.getFilesDir() + "/teltevik/assets"));
				if (!result) {
					Log.e(true, TAG, "Failed to move assets dir to new location");

					// Try to delete old assets dir
					if (!deleteDirectory(oldAssetsDir)) {
						Log.e(true, TAG, "Failed to delete old assets dir");
					}
				}
			}
		}


		// Move keywords file
		File oldKeywordsFile = new File(sContext.getFilesDir() + "/" + TeltevikServiceUtils.KEYWORDS_FILE);
		// The keywords move is skipped once the assets move has failed, and the failure path below
		// deletes the old file.
		if (result && oldKeywordsFile.exists()) {
			neededToMove = true;

			File keywordsDir = new File(sContext.getFilesDir() + TeltevikServiceUtils.KEYWORDS_DIR);
			if (!keywordsDir.exists()) {
				result = keywordsDir.mkdirs();
				if (!result) {
					Log.e(true, TAG, "Failed to create 'teltevik' folder");
				}
			}

			if (result) {
				result = oldKeywordsFile.renameTo(new File(sContext.getFilesDir() + TeltevikServiceUtils.KEYWORDS_DIR + "/" + TeltevikServiceUtils.KEYWORDS_FILE));
				if (!result) {
					Log.e(true, TAG, "Failed to move keywords file to new location");
				}
			}
		}

		if (result && neededToMove) {
			// Report
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Moved keywords file and assets to new location", "", 0L);
			Log.i(TAG, "Moved keywords file and assets to new location");
		} else if (!result) {
			// Must force reinitialization of assets and keywords
			// Try to delete old keywords file
			if (oldKeywordsFile.exists()) {
				if (!oldKeywordsFile.delete()) {
					Log.e(true, TAG, "Failed to delete old keywords file");
				}
			}

			// reset versions
			resetKeywordsAndAssetsVersions();
		}
	}

	private static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// The deletes of children are unchecked. This final delete fails if anything inside could
		// not be removed.
		return (path.delete());
	}
	
	/**
	 * Stores which type of storage was used to store the new keywords and assets
	 */
	public void recordLocationOfNewKeywordsAndAssets() {
		setAreEmoticonsStoredOnExternalStorage(mUsingExternal);
	}
	
	public static boolean isInitialized() {
		if (sInstance != null) {
			return true;
		}

		return false;
	}
	
	public static String getConfigFilePath(Context context) {
		// Example: <filesDir>/teltevik/config/configuration. Config paths are always internal and
		// take their own context, so they work before forceInit.
		return getConfigDirPath(context) + "/" + getConfigFileName();
	}

	public static String getConfigDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + CNOFIG_DIR;
	}
	
	public static String getConfigCacheDirPath(Context context) {
		return context.getCacheDir().getAbsolutePath() + CNOFIG_DIR;
	}
	
	public static String getConfigFileName() {
		return CNOFIG_FILE;
	}
}
