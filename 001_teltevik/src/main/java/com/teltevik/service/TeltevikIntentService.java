/*
 * Keeps a local config file and keywords file in step with the server each time the wakeful
 * service hands over an intent. doWakefulWork drives the pass: checkForConfigFromServer and
 * checkForUpdates each build a DownloadJSONFileTask from the stored version and ETag and wait on
 * its result map. When an update is reported, the file is swapped in through ConfigHelper or
 * KeywordsHelper before the new version and ETag are stored. After the config pass, the in-memory
 * TeltevikPrivateConfig is rebuilt from the config file when the version comparison calls for it,
 * and either pass sets the shared update-required flag when it installs a file.
 */
package com.teltevik.service;

import android.content.Context;
import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.ConfigHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.task.DownloadJSONFileTask;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Runs one sync pass per intent on the worker thread: config first, then keywords. The
 * last-success time moves only when the keywords pass succeeds.
 */
public class TeltevikIntentService extends WakefulIntentService {

	private static final String TAG = "TeltevikIntentService";

	public TeltevikIntentService() {
		super("TeltevikIntentService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		try {
			Context context = getApplicationContext();

			// Read before the passes only for the log line below; the stored value is replaced at
			// the end only on keywords success.
			long lastSuccessfulAlarm = TeltevikServiceUtils.getLastSuccessfulUpdate(context);

			// The action changes only logging here, since app and alarm requests run the same
			// pass. The null check covers intents sent without an action, which is how
			// sendWakefulWork sends alarm requests.
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER)) {
				Log.i(TAG, "Received request to sync with server from the app (not from the scheduled alarms)");
			}

			Log.i(TAG,
					"Checking for updates from server. Last successful check was: " + lastSuccessfulAlarm
							+ ". Current time is: " + System.currentTimeMillis());

			// Checking for updates of config
			boolean result = false;
			// A config failure is caught here so that the keywords check below still
			// runs.
			try {
				result = checkForConfigFromServer(getApplicationContext());
				// If the current config is older than the downloaded file,
				// parse the config file and set it as the new instance
				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
				VersionComparisonResult configResult = null;
				// Read after the download, so this is the version just stored on an update, or the
				// one stored by an earlier run otherwise. A file installed earlier but never
				// parsed into memory is therefore picked up here too. If checkForConfigFromServer
				// throws, this comparison is skipped for the run.
				String configVersionString = ConfigHelper.getInstance().getConfigVersion(getApplicationContext());
				try {
					// A malformed version string leaves configResult null, so the in-memory config
					// is kept.
					configResult = Utils.compareVersionStrings(config.getVersion(), configVersionString);
				} catch (IllegalArgumentException e) {
					Log.e(true, TAG, "Error parsing config version: " + configVersionString, e);
				}
				// Only a result of -1, which the log below reports as the in-memory config being
				// lower, swaps the instance; a null or any other result keeps it.
				if (configResult != null && configResult.result == -1) {
					Log.i(TAG, "detected lower version of config in current config: " + config.getVersion()
							+ ". Scheduling parsing the new file");
					// The new instance is built in full before setNewInstance, so a parse failure
					// throws into the catch below and the old instance stays in place.
					TeltevikPrivateConfig newConfig = TeltevikPrivateConfig.createNewInstance(new FileInputStream(
							TeltevikStorageManager.getConfigFilePath(getApplicationContext())));
					TeltevikPrivateConfig.setNewInstance(newConfig);
				}
			} catch (Exception e) {
				Log.e(true, TAG, "Check for updates from server was not successful", e);
			}
			// result was set before the reload, so a failure while parsing or swapping the config
			// still logs success here.
			if (result) {
				Log.i(TAG, "Finished checking for config updates successfuly");
			} else {
				Log.w(false, TAG, "check for config updates from server was not successful");
			}

			// Checking for updates of keywords
			result = checkForUpdates(getApplicationContext());
			// Only the keywords outcome reaches this check; the config result was overwritten, so
			// config failures never hold back the last-success time.
			if (result) {
				long finishTime = System.currentTimeMillis();
				Log.i(TAG, "Finished checking for updates successfuly. Putting finish time in shared preferences: "
						+ finishTime);
				// Exceptions from checkForUpdates skip this line through the outer catch, so the
				// time moves only on a pass that returns true.
				TeltevikServiceUtils.setLastSuccessfulUpdate(context, finishTime);

			} else {
				Log.w(false, TAG, "check for updates from server was not successful");
			}
		} catch (Exception e) {
			// Failures from the keywords pass land here, so they are logged by this class rather
			// than by onHandleIntent.
			Log.e(true, TAG, "Check for updates from server was not successful", e);
		}
	}

	/**
	 * Swaps in the downloaded keywords file, then stores its version and ETag. They are written
	 * last, so a failure keeps the old version and ETag and the next run retries.
	 * Returns false if the swap failed and throws IOException if the keywords dir cannot be created.
	 */
	private boolean updateKeywordsAndAssets(final Context context, String oldKeywordsVersion, String keywordsNewVersion, String keywordsNewEtag,
			TeltevikStorageManager storageManager) throws IOException {
		Log.i(TAG, "Update keywords. new keywords ver: " + keywordsNewVersion);
		boolean result = false;
		KeywordsHelper keywordsHelper = KeywordsHelper.getInstance();

		// The file is installed first, and locations and version are recorded only after this
		// returns true, keeping the stored version tied to the file actually in use.
		if (keywordsHelper.upadateKeywordsFile(context, storageManager)){
			storageManager.recordLocationOfNewKeywordsAndAssets();

			keywordsHelper.setKeywordsVersion(context, keywordsNewVersion, keywordsNewEtag);
			// Marks that new data was installed; the config pass sets the same flag.
			TeltevikServiceUtils.setUpdateRequired(context, true);
			result = true;
			Log.i(TAG, "Finished updating keywords. New keywords version is: "
					+ keywordsNewVersion);
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics",
					"Backend Service: Finished Processing of Keywords Version", keywordsNewVersion, 0L);
			AnalyticsReporter.reportFinishedProcessingKeywordsVersion(oldKeywordsVersion, keywordsNewVersion);
		} else {
			Log.w(false, TAG, "Update of keywords file failed");
		}
		return result;
	}

	/**
	 * Swaps in the keywords file only when the download reports an update. result stays true
	 * when no update is needed.
	 */
	private boolean checkForUpdates(Context context) throws InterruptedException, ExecutionException, IOException {
		// Starts true so that "nothing to update" counts as success. Only a failed download or a
		// failed swap makes it false, and thrown exceptions go to the caller.
		boolean result = true;
		
		Log.v(TAG, "Starting Check for updates..");
		TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);
	
		// Get keywords file
		String oldKeywordsVersion = KeywordsHelper.getInstance().getKeywordsVersion(context);
		// The stored version and ETag are passed with the request, and the task reports through
		// NEED_TO_UPDATE_KEY whether an update is required.
		DownloadJSONFileTask downloadKeywordsFile = new DownloadJSONFileTask(context, TeltevikServiceUtils.getKeywordsUrl(), storageManager.getKeywordsCacheDir()
				.getAbsolutePath(), TeltevikServiceUtils.KEYWORDS_FILE, oldKeywordsVersion, KeywordsHelper.getInstance().getKeywordsEtag(context));
		Log.i(TAG, "Scheduling download of Keywords file");
		// get() blocks this worker thread until the task returns its map, so the downloads run one
		// after the other.
		Map<String, Object> downloadKeywordsFileResult = downloadKeywordsFile.execute().get();
		Log.i(TAG, "Finished download of keywords file - result is " + downloadKeywordsFileResult.get(DownloadJSONFileTask.STATUS_KEY) + ". is update required: "
				+ downloadKeywordsFileResult.get(DownloadJSONFileTask.NEED_TO_UPDATE_KEY));
		if ((Boolean) downloadKeywordsFileResult.get(DownloadJSONFileTask.STATUS_KEY)) {
			if ((Boolean) downloadKeywordsFileResult.get(DownloadJSONFileTask.NEED_TO_UPDATE_KEY)) {

				final String keywordsNewVersion = (String) downloadKeywordsFileResult.get(DownloadJSONFileTask.VERSION_KEY);
				// result is still true here, so the &= leaves exactly the swap's outcome: true &
				// false gives false.
				result &= updateKeywordsAndAssets(context, oldKeywordsVersion, keywordsNewVersion, (String) downloadKeywordsFileResult.get(DownloadJSONFileTask.ETAG_KEY), storageManager);
			} else {
				Log.i(TAG, "No need to update keywords file");
			}
		} else {
			Log.e(false, TAG, "download keywords file error");
			result = false;
		}

		return result;
	}
	
	/**
	 * Mirrors checkForUpdates for the config file. It returns true when no update is needed or the
	 * swap and version write succeed, false on a failed download or swap, and lets exceptions
	 * reach the inner try in doWakefulWork.
	 */
	private boolean checkForConfigFromServer(Context context) throws InterruptedException, ExecutionException, IOException {
		boolean result = true;
		
		Log.v(TAG, "Starting Check for config..");
	
		// Get config file
		String oldConfigVersion = ConfigHelper.getInstance().getConfigVersion(context);
		DownloadJSONFileTask downloadConfigFile = new DownloadJSONFileTask(context, TeltevikServiceUtils.getConfigUrl(), TeltevikStorageManager.getConfigCacheDirPath(context)
				, TeltevikStorageManager.getConfigFileName(), oldConfigVersion, ConfigHelper.getInstance().getConfigEtag(context));
		Log.i(TAG, "Scheduling download of config file");
		// The same blocking wait as the keywords pass; this runs first, so the keywords download
		// starts only after it returns.
		Map<String, Object> downloadConfigFileResult = downloadConfigFile.execute().get();
		Log.i(TAG, "Finished download of config file - result is " + downloadConfigFileResult.get(DownloadJSONFileTask.STATUS_KEY) + ". is update required: "
				+ downloadConfigFileResult.get(DownloadJSONFileTask.NEED_TO_UPDATE_KEY));
		if ((Boolean) downloadConfigFileResult.get(DownloadJSONFileTask.STATUS_KEY)) {
			if ((Boolean) downloadConfigFileResult.get(DownloadJSONFileTask.NEED_TO_UPDATE_KEY)) {

				ConfigHelper helper = ConfigHelper.getInstance();
				TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);
				// When this returns false the stored version stays old and result is false.
				if (helper.upadateConfigFile(context, storageManager)){
					final String configNewVersion = (String) downloadConfigFileResult.get(DownloadJSONFileTask.VERSION_KEY);
					// The new version and ETag are written only after a successful swap, so a
					// failed swap leaves the old values and the next run asks with them again.
					helper.setConfigVersion(context, configNewVersion, (String) downloadConfigFileResult.get(DownloadJSONFileTask.ETAG_KEY));
					TeltevikServiceUtils.setUpdateRequired(context, true);
					result = true;
					Log.i(TAG, "Finished updating config. New version is: " + configNewVersion);
					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics",
							"Backend Service: Finished Processing of config Version", configNewVersion, 0L);
					AnalyticsReporter.reportFinishedProcessingConfigVersion(oldConfigVersion, configNewVersion);
				} else {
					Log.w(false, TAG, "Update of config file failed");
					result = false;
				}
				
			} else {
				Log.i(TAG, "No need to update config file");
			}
		} else {
			Log.e(false, TAG, "download config file error");
			result = false;
		}

		return result;
	}

}
