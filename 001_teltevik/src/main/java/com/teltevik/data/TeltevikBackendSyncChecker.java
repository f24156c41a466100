/*
 * Runs one background thread that repeatedly writes the current time to a shared preference key
 * and then sleeps for the configured interval. Each write changes a preference, which runs every
 * registered preference listener on each cycle. forceInit replaces any earlier instance and
 * interrupts its thread, and makeSureRunning starts a new thread on the same runnable if the
 * recorded one has died. makeSureRunning reads sInstance, so forceInit must run first.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Runnable of the Teltevik backend sync thread, which periodically writes to the shared preferences to trigger the listener
 */
class TeltevikBackendSyncChecker implements Runnable {

	private static final String THREAD_NAME = "TeltevikBackendSyncChecker";
	private static final String TAG = THREAD_NAME;
	private Context mContext;
	private static TeltevikBackendSyncChecker sInstance;
	private Thread mThread;


	public static void forceInit(Context context) {
		if(sInstance != null)
			Log.e(true, TAG, "Calling init of Backend Sync Checker more than once");

		TeltevikBackendSyncChecker runnable = new TeltevikBackendSyncChecker(context);
		Thread backendThread = new Thread(runnable);
		backendThread.setName(THREAD_NAME);
		// The thread is recorded before it starts so that getThread and makeSureRunning can see
		// it.
		runnable.setThread(backendThread);
		
		if(sInstance != null){
			Log.i(TAG, "There is already a backend sync thread running, so interrupting it");
			
			Thread oldThread = sInstance.getThread();
			// Interrupting the old thread ends its sleep with InterruptedException, which breaks
			// its loop and stops it.
			oldThread.interrupt();
		}
		
		Log.i(TAG, "Starting the backend sync thread..");
		backendThread.start();
		sInstance = runnable;
	}
	
	private Thread getThread() {
		return mThread;
	}

	private void setThread(Thread thread) {
		mThread = thread;
	}

	public TeltevikBackendSyncChecker(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		try {
			while (true) {
				SharedPreferences sharedPrefs = mContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
				SharedPreferences.Editor edit = sharedPrefs.edit();
				Log.i(TAG, "Backend sync putting value in shared perfs to trigger listener from this process..");
				// Each cycle writes a new timestamp, so the stored value changes every time.
				edit.putLong(TeltevikServiceUtils.KEY_BACKEND_SYNC, System.currentTimeMillis());
				// commit writes synchronously, so the value is saved before the thread sleeps.
				edit.commit();
				
				try {
					// The interval is read from config on each cycle, so a change takes effect
					// from the next sleep.
					Thread.sleep(TeltevikPrivateConfig.getInstance().getIntervalBetweenBackendSyncMillis());
				} catch (InterruptedException e) {
					Log.w(true, TAG, "Thread interrupted while waiting for next backend sync cycle", e);
					// An interrupt is the way this loop is told to stop.
					break;
				}
			}
		} catch (Exception e) {
			// Any other exception also ends the thread, and makeSureRunning can start it again
			// later.
			Log.e(true, TAG, "Caught Exception in Backend Sync thread. It will be restarted soon", e);
		}
	}

	static void makeSureRunning(){
		Log.d(TAG, "Checking if the backend sync thread is running");
		
		Thread backendThread = sInstance.getThread();
		if(!backendThread.isAlive()){
			Log.w(true, TAG, "Backend Sync thread was not running. Restarting it..");
			
			// The same runnable and context are reused on a new thread, since a finished Thread
			// cannot be started again.
			backendThread = new Thread(sInstance);
			backendThread.setName(THREAD_NAME);
			// Remember the new thread so later checks see it alive
			sInstance.setThread(backendThread);
			backendThread.start();
		}
	}
}
