/*
 * Keeps the config and keyword JSON data current by choosing, for each one, between what is
 * already loaded, a raw resource bundled with the app and a file stored on the device. A
 * background thread started by forceInit loops: it calls parseConfingAndKeywordsIfNecessary, then
 * sleeps for a short interval while the keyword data is empty and a long one otherwise.
 * requestSyncWithServerIfNecessary limits how often wakeful server-sync work is requested and how
 * often the thread's liveness is checked. Parsing runs on the calling thread; new keyword data,
 * and new config unless parseNow is set, is installed through a main-looper Handler that forceInit
 * creates.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.google.gson.stream.JsonReader;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * One instance is kept in sInstance, and successive threads may run it; innerRun is the sync loop.
 */
public class TeltevikBackendSyncChecker extends NonThrowingRunnable {

	static final String BACKEND_SYNC_CHECKER_KEY = "TeltevikBackendSyncChecker";
	/**
	 * makeSureRunning dereferences this without a check, so forceInit must have run first.
	 */
	private static TeltevikBackendSyncChecker sInstance;
	private Thread mThread;

	/**
	 * A second call logs an error but still goes ahead: it starts a fresh thread and interrupts
	 * the previous one.
	 */
	public static void forceInit(Context applicationContext) {
		if(sInstance != null){
			Log.e(true, TAG, "Calling init of Backend Sync Checker more than once");
		}
		// The static context and handler are set before the thread starts, because innerRun reads
		// sContext right away.
		sContext = applicationContext;
		// The Handler is bound to the main looper, so posted setNewInstance and setNewParser calls
		// run on the main thread.
		sHandler = new Handler(sContext.getMainLooper());
		
		TeltevikBackendSyncChecker instance = new TeltevikBackendSyncChecker(applicationContext);
		Thread thread = new Thread(instance);
		thread.setName(THREAD_NAME);
		// The thread is stored on the instance so that makeSureRunning and the next forceInit can
		// reach it.
		instance.setThread(thread);
		if(sInstance != null){
			Log.i(TAG, "There is already a backend sync thread running, so interrupting it");
			Thread oldThread = sInstance.getThread();
			// The old loop ends at its next sleep, because Thread.sleep throws
			// InterruptedException at once when the interrupt flag is already set.
			oldThread.interrupt();
		}
		Log.i(TAG, "Starting the backend sync thread..");
		thread.start();
		sInstance = instance;
	}

	private Thread getThread(){
		return mThread;
	}

	private void setThread(Thread t){
		mThread = t;
	}

	private static final String THREAD_NAME = "TeltevikBackendSyncChecker";

	private static final String TAG = "TeltevikBackendSyncChecker";


	public TeltevikBackendSyncChecker(Context context) {
		super(THREAD_NAME, "run", "");
	}

	@Override
	public void innerRun() {

		// If the priority cannot be changed, only an error is logged and the loop still runs.
		try{
			android.os.Process.setThreadPriority(9);
		}catch(Throwable ex){
			Log.e(true, TAG, "Could not set thead priority");
		}

		// Each cycle runs as a plain sync with both flags false, so config and keywords are each
		// checked.
		while(true){
			Log.i(TAG, "Backend sync calling parseConfingAndKeywordsIfNecessary..");
			parseConfingAndKeywordsIfNecessary(sContext, false, false);
			try{
				long sleepTime = 0;
				// While no keyword data is loaded, the short interval is used so the thread
				// retries sooner.
				boolean keywordsVersionZero = TeltevikPhraseReplacementData.getDataParser().isEmpty();
				if(keywordsVersionZero)
					sleepTime = TeltevikPrivateConfig.getInstance().shortIntervalBetweenBackendSyncMillis;
				else 
					sleepTime = TeltevikPrivateConfig.getInstance().longIntervalBetweenBackendSyncMillis;
				Thread.sleep(sleepTime);
			}catch(InterruptedException e){
				Log.w(true, TAG, "Thread interrupted while waiting for next backend sync cycle", e); 
				// Leaving the loop ends innerRun and the thread dies; makeSureRunning can start it
				// again.
				break;
			}
		}
	}

	static void makeSureRunning() {
		Log.d(TAG, "Checking if the backend sync thread is running");
		Thread t = sInstance.getThread();
		// A dead thread is replaced by a new Thread over the same sInstance, so the same runnable
		// object carries on.
		if(!t.isAlive()){
			Log.w(true, TAG, "Backend Sync thread was not running. Restarting it..");
			t = new Thread(sInstance);
			t.setName(THREAD_NAME);
			sInstance.setThread(t);
			t.start();
		}

	}
	/**
	 * Both timestamps start at 0, so the first call passes each interval check. They are volatile
	 * so that writes are seen across threads.
	 */
	private static volatile long sLastBackendSyncRequest = 0;
	private static volatile long sLastBackendSyncThreadRunningCheck = 0;	
	private static Context sContext;
	private static Handler sHandler;


	public static void requestSyncWithServerIfNecessary() {
		long now = System.currentTimeMillis();
		// An empty keyword parser bypasses the throttle below, so a sync is requested on every
		// call until keywords arrive.
		boolean keywordsVersionIsZero = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION);
		// With an interval of 60000 ms and a last request at 1000000, a call at 1030000 requests
		// nothing unless keywordsVersionIsZero is true.
		if(now - sLastBackendSyncRequest > TeltevikPrivateConfig.getInstance().backendSyncRequestInterval|| keywordsVersionIsZero){

			Context context = sContext.getApplicationContext();
			TeltevikAlarmListener alarmListener = new TeltevikAlarmListener();
			alarmListener.sendWakefulWork(context, false);
			sLastBackendSyncRequest = now;
		}

		// 1000 * 60 * 5 = 300000 ms, so the liveness check runs at most once every five minutes.
		if(now - sLastBackendSyncThreadRunningCheck > 1000 * 60 * 5){
			TeltevikStatics.makeSureBackendSyncThreadIsRunning();
			sLastBackendSyncThreadRunningCheck = now;
		}
	}


	/**
	 * The class monitor serialises this with parseIfNecessaryInner, and catching Throwable keeps
	 * the sync loop alive. Config is always handled; keywords are handled only on a plain sync. An
	 * init or refresh sets parseNow, which installs the config on the calling thread.
	 */
	public static synchronized void parseConfingAndKeywordsIfNecessary(Context context, boolean isConfigInit, boolean isConfigRefresh)
	{
		try{
			sContext = context;
			Log.i(TAG, "parseConfingAndKeywordsIfNecessary called. Is config init: " + isConfigInit + " . Is config refresh: " + isConfigRefresh );
			parseIfNecessaryInner(true, isConfigInit || isConfigRefresh, isConfigRefresh);
			if(!isConfigInit && !isConfigRefresh){
				parseIfNecessaryInner(false, false, false);
			}
		}catch(Throwable ex){
			Log.e(true, TAG, "Caught Exception in parseConfingAndKeywordsIfNecessary", ex);
		}
	}


	/**
	 * Finds the pre-installed, server and currently loaded versions, lets whichOneToTake pick one,
	 * then parses and installs the chosen stream unless the loaded data is kept.
	 */
	private static synchronized void parseIfNecessaryInner(boolean config, boolean parseNow, boolean forceConfigUpdate){
		InputStream preInstallInputStream = null;
		InputStream serverInputStream = null;
		try{

			String jsonSupplier = config ? "config" : "keywords";
			Log.i(TAG, "parsing " + jsonSupplier + " if necessary. setNewVersionOnCallingThreadt: " + parseNow + ". forceConfigUpdate: " + forceConfigUpdate);


			// "0.0" is the fallback whenever a source is missing or cannot be read.
			String preIntalledVersion = "0.0";
			String serverVersion = "0.0";

			try{
				String pkgName = sContext.getPackageName();
				if(pkgName == null){
					Log.e(true, TAG, "package Name is null");
				}else{
					// The name becomes teltevik_config or teltevik_keywords.
					String resourceName = "teltevik_" + jsonSupplier;
					int resId = sContext.getResources().getIdentifier(resourceName, "raw", pkgName);

					// getIdentifier returns 0 when no raw resource named teltevik_config or
					// teltevik_keywords exists.
					if(resId > 0){
						try{
							// Two streams are opened on the same resource. getVersionFromStream
							// consumes the second, and the first stays unread for the full parse.
							preInstallInputStream = sContext.getResources().openRawResource(resId);
							InputStream tempstream = sContext.getResources().openRawResource(resId);
							if(preInstallInputStream != null){
								preIntalledVersion = getVersionFromStream(tempstream);

								// An illegal bundled version is treated as absent.
								if(!Utils.isVersionLegal(preIntalledVersion)){
									Log.e(true, TAG, "Illegel pre-installed keywords version: " + preIntalledVersion);
									preIntalledVersion = "0.0";
								}
							}
						}catch(Resources.NotFoundException ex){
							Log.w(true, TAG, jsonSupplier + " file doesn't exist in raw assets");
						}
					}else{
						Log.w(false, TAG, jsonSupplier + " file doesn't exist in raw assets");
					}
				}

			}catch(Throwable ex){
				Log.e(true, TAG, "Caught Exception while trying to get pre-installed " + jsonSupplier + " version" , ex);
				preIntalledVersion = "0.0";
			}
			Log.i(TAG, String.format("Pre-installed %s version: %s", jsonSupplier, preIntalledVersion));

			try{
				File serverFile = null;

				// Config and keywords use different file locations, both supplied by
				// TeltevikStorageManager.
				if(config){
					serverFile = new File(TeltevikStorageManager.getConfigFilePath(sContext));
				}else{
					TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(sContext);
					serverFile = new File(storageManager.getKeywordsDir().getAbsolutePath() + "/" + TeltevikServiceUtils.KEYWORDS_FILE);
				}

				if(!serverFile.exists()){
					Log.w(false, TAG, "Server " + jsonSupplier + " file could not be found in: " + serverFile.getAbsolutePath());
				}else{
					try{
						// This uses the same two-stream pattern: one stream is read for its
						// version, the other is kept for parsing.
						serverInputStream = new FileInputStream(serverFile);
						InputStream tempStream = new FileInputStream(serverFile);
						serverVersion = getVersionFromStream(tempStream);
					}catch(FileNotFoundException e){
						Log.e(true, TAG, "Caught FileNotFoundException while reading " + jsonSupplier + " server Json", e);
						serverVersion = "0.0";
					}
				}
			}catch(Throwable ex){
				Log.e(true, TAG, "Caught Exception while trying to get server " + jsonSupplier + " version" , ex);
				serverVersion = "0.0";
			}
			Log.i(TAG, String.format("Server %s version: %s", jsonSupplier, serverVersion));

			// The existing version comes from the data that is currently loaded.
			String existingVersion = "0.0";
			if(config)
				existingVersion = TeltevikPrivateConfig.getInstance().version;
			else
				existingVersion = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion();

			Log.i(TAG, String.format("Pre-existing %s version: %s", jsonSupplier, existingVersion));

			// A forced refresh lowers the existing version to "0.0", so a legal pre-installed or
			// server version above it is chosen instead.
			if(config && forceConfigUpdate)
				existingVersion = "0.0";
			JsonSupplier chosenSupplier = whichOneToTake(existingVersion, preIntalledVersion, serverVersion, jsonSupplier);
			Log.i(TAG, "Going with config supplier: " + chosenSupplier);

			// When existing is chosen, nothing is parsed; both opened streams are closed at the end.
			if(chosenSupplier != JsonSupplier.existing){
				String versionToSet = null;
				InputStream inputStreamToSet = null;
				// The stream matching the chosen supplier is the one that gets parsed.
				if(chosenSupplier == JsonSupplier.preInstalled){
					versionToSet = preIntalledVersion;
					inputStreamToSet = preInstallInputStream;
				}else if(chosenSupplier == JsonSupplier.server){
					versionToSet = serverVersion;
					inputStreamToSet = serverInputStream;
				}else{
					Log.e(true, TAG, "Unknown json supplier: " + chosenSupplier);
				}


				if(config){
					// Config is parsed on this thread whichever way it is installed.
					final TeltevikPrivateConfig newConfig = TeltevikPrivateConfig.createNewInstance(inputStreamToSet);
					// With parseNow the new config is installed on the calling thread; otherwise
					// installation is posted to the main thread.
					if(parseNow){
						TeltevikPrivateConfig.setNewInstance(newConfig);
					}else{
						sHandler.post(new NonThrowingRunnable(THREAD_NAME, "parse if necessary", jsonSupplier) {
							@Override @SuppressLint("NewApi") public void innerRun() {
								TeltevikPrivateConfig.setNewInstance(newConfig);
							}
						});
					}

				}else{
					final String expectedKeywordsVersion = versionToSet;
					// Keywords are parsed here, and only the swap is posted to the main thread,
					// along with the version the parser is expected to carry.
					final JsonParser newParser = TeltevikPhraseReplacementData.parseData(true, inputStreamToSet);
					sHandler.post(new NonThrowingRunnable(THREAD_NAME, "parse if necessary", jsonSupplier) {
						@Override @SuppressLint("NewApi") public void innerRun() {
							TeltevikPhraseReplacementData.setNewParser(newParser, expectedKeywordsVersion);
						}
					});
				}
			}
		}catch(Throwable ex){
			Log.e(true, TAG, "Caught an Exception in parseIfNecessaryInner", ex);
		}finally{
			// Both held streams are closed whatever branch ran, including when existing was
			// chosen.
			try{
				if(preInstallInputStream != null) preInstallInputStream.close();
				if(serverInputStream != null) serverInputStream.close();
			}catch(IOException ex){
				Log.w(true, TAG, "Could not close a json stream", ex);
			}
		}
	}





	/** Decides which json to take. 
	 * 
	 * @param existingVersion Version of the existing Json
	 * @param preInstalledVersion Version of the Json pre-installed with the app
	 * @param serverVersion Version of the Json retrieved from the server.
	 * @param jsonName Name of the json, used for logging
	 * @return the supplier of the chosen json.
	 */
	private static JsonSupplier whichOneToTake(String existingVersion, String preInstalledVersion, String serverVersion, String jsonName){
		//Planning to decide if to whether take the pre-installed or existing one.
		VersionComparisonResult preInstalledComparisonResult = null;
		// If both versions are legal they are compared. If only pre-installed is legal it counts
		// as newer (1); if only existing is legal it counts as newer (-1). If neither is legal the
		// result stays null.
		try{
			if(Utils.isVersionLegal(preInstalledVersion) && Utils.isVersionLegal(existingVersion))
				preInstalledComparisonResult = Utils.compareVersionStrings(preInstalledVersion, existingVersion);
			else if(Utils.isVersionLegal(preInstalledVersion)){
				//We have a pre-installed keywords with legal version. Take this one for now!
				preInstalledComparisonResult = new VersionComparisonResult(1);
			}else if(Utils.isVersionLegal(existingVersion)){
				//We already have a keywords with legal version. So take this one for now
				preInstalledComparisonResult = new VersionComparisonResult(-1);
			}
		}catch(IllegalArgumentException ex){
			Log.e(true, TAG, "Error comparing versions of " + jsonName + " version. pre-installed verison:" + preInstalledVersion + ". Esisting: " + existingVersion);
		}

		//Now planning to decide whether or not the take the server json instead.
		if(preInstalledComparisonResult == null){
			//Neither pre-installed nor existing could be chosen. Take the server one if its version is legal
			if(Utils.isVersionLegal(serverVersion)){
				// With existing and pre-installed both illegal, a legal server version wins.
				return JsonSupplier.server;
			}else{
				//Taking existing because server doesn't have a legal version
				return JsonSupplier.existing;
			}

		}else{
			//We have a selection between pre-installed and existing
			if(!Utils.isVersionLegal(serverVersion)){
				//We know for sure that either pre-installed or existing are legal but serverVersion is illegal
				if(preInstalledComparisonResult.result == 1){
					return JsonSupplier.preInstalled;
				}else{
					return JsonSupplier.existing;
				}
			}else{
				//We have to choose from three jsons: server, pre-installed and existing.
				//The server json is legal as well as one of the others but not necessary both.
				if(preInstalledComparisonResult.result == 1){
					//pre-installed is preferred over existing
					try{
						// With existing 1.2, pre-installed 1.0 and server 1.5, the first
						// comparison is not 1, so this branch is skipped. Existing is weighed
						// against the server below, and 1.5 wins.
						VersionComparisonResult preInstalledServerComparison = Utils.compareVersionStrings(preInstalledVersion, serverVersion);
						// A tie between pre-installed and server goes to pre-installed.
						if(preInstalledServerComparison.result < 0){
							//Server has a newer version than pre installed.
							return JsonSupplier.server;
						}else{
							return JsonSupplier.preInstalled;
						}
					}catch(IllegalArgumentException ex){
						Log.e(true, TAG, "Error comparing versions of " + jsonName + " version. pre-installed verison:" + preInstalledVersion + ". Server: " + serverVersion);
						//In this case it seems safer to take the preinstalled...
						return JsonSupplier.preInstalled;
					}
				}else{
					VersionComparisonResult existingServerComparison;
					try{
						existingServerComparison = Utils.compareVersionStrings(existingVersion, serverVersion);
					}catch(IllegalArgumentException ex){
						Log.e(true, TAG, "Error comparing version of " + jsonName + " version. existing verison:" + existingVersion + ". Server: " + serverVersion);
						return JsonSupplier.existing;
					}
					// A tie between existing and server keeps existing.
					if(existingServerComparison.result < 0){
						return JsonSupplier.server;
					}else{
						return JsonSupplier.existing;
					}
				}
			}
		}
	}



	/**
	 * Reads only the first member of the top-level object. A version is returned only when that
	 * member is named "version"; otherwise null comes back, as it does on any failure.
	 */
	static String getVersionFromStream(InputStream inputStream){
		String version = null;
		try {
			JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
			jsonReader.beginObject();
			if (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if(name.equals("version")){
					version = jsonReader.nextString();
					Log.d(TAG, "Discovered version: " + version);
				}
			}
			// Closing the reader also closes the wrapped stream on success; the catch closes the
			// stream directly instead.
			jsonReader.close();
		}catch(Throwable ex){
			Log.e(true, TAG, "Caught exception while trying to get version from stream", ex);
			try{
				inputStream.close();
			}catch(IOException closeEx){
				Log.w(true, TAG, "Could not close the version stream", closeEx);
			}
		}
		return version;
	}



	/**
	 * Names the three possible sources of a JSON file: the data already loaded, the file on the
	 * device and the resource bundled with the app.
	 */
	public enum JsonSupplier{
		existing,
		server,
		preInstalled
	}
}
