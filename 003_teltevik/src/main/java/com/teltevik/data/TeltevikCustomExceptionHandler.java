package com.teltevik.data;

import com.teltevik.Log;

/**
 * Reports a crash and then hands it to the handler that was the default before this one.
 */
public class TeltevikCustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "TeltevikCustomExceptionHandler";
	private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(true, TAG, "Uncaught exception in thread: " + thread.getName(), ex);
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, ex);
		}
	}
}
