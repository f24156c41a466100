package com.teltevik.analytics;

import com.teltevik.Log;

/**
 * A Runnable that catches and logs whatever its work throws, so a posted job never kills its thread.
 */
public abstract class NonThrowingRunnable implements Runnable {
	private final String mTag;
	private final String mMethod;
	private final String mInfo;
	private final boolean mDoNotReportErrors;

	public NonThrowingRunnable(String tag, String method, String info) {
		this(tag, method, info, false);
	}

	/**
	 * @param doNotReportErrors true where the work itself reports errors, so a failure in it is
	 *            only logged and not reported again.
	 */
	public NonThrowingRunnable(String tag, String method, String info, boolean doNotReportErrors) {
		mTag = tag;
		mMethod = method;
		mInfo = info;
		mDoNotReportErrors = doNotReportErrors;
	}

	@Override
	public final void run() {
		try {
			innerRun();
		} catch (Throwable ex) {
			Log.e(!mDoNotReportErrors, mTag, "Caught exception in " + mMethod + ". Info: " + mInfo, ex);
		}
	}

	public abstract void innerRun();
}
