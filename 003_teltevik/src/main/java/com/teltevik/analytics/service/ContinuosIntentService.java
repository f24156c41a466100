package com.teltevik.analytics.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, it handles each intent in order on a worker thread; unlike it, it does not
 * stop when the queue is empty, only through stopSelf().
 */
public abstract class ContinuosIntentService extends Service {

	private final String mName;
	private boolean mRedelivery;
	private Looper mServiceLooper;
	private Handler mServiceHandler;

	public ContinuosIntentService(String name) {
		super();
		mName = name;
	}

	/**
	 * When true, an intent whose handling the process died in is delivered again.
	 */
	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("ContinuosIntentService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper) {
			@Override
			public void handleMessage(Message msg) {
				onHandleIntent((Intent) msg.obj);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage(startId, intent));
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the worker thread, one intent at a time.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
