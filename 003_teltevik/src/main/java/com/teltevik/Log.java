/*
 * Wraps android.util.Log so that each level prints only when the configured verbosity's ordinal is
 * at or below that level's ordinal; otherwise it returns 0. Warning, error and assert calls can
 * also go to AnalyticsReporter through reportToAnalytics. Until forceInit stores a Context, that
 * method only logs a local warning, and it sends nothing while the analytics reporter is
 * uninitialized. The ToGaOnly variants pass a flag asking the reporter to limit the report to
 * analytics. When no throwable is given, a new exception is created, and its leading Log frames
 * are removed so the trace starts at the caller.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Log {
	private static final String WARNING = "Warning";
	
	private static final String ERROR = "Error";
	
	private static final String ASSERT = "Assert";
	
	private static final String TAG = "TeltevikLog";
	
	private static Context sContext;

	public static int v(String tag, String msg) {
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Verbose.ordinal())
			return android.util.Log.v(tag, msg);
		else
			return 0;
	}


	public static int v(String tag, String msg, Throwable tr) {
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Verbose.ordinal())
			return android.util.Log.v(tag, msg, tr);
		else
			return 0;
	}

	public static int d(String tag, String msg) {
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Debug.ordinal())
			return android.util.Log.d(tag, msg);
		else
			return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Debug.ordinal())
			return android.util.Log.d(tag, msg, tr);
		else
			return 0;
	}

	public static int i(String tag, String msg) {
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Info.ordinal())
			return android.util.Log.i(tag, msg);
		else
			return 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Info.ordinal())
			return android.util.Log.i(tag, msg, tr);
		else
			return 0;
	}

	public static int w(boolean logToServer, String tag, String msg) {
		return w(logToServer, tag, msg, null);
	}
	
	public static int w(boolean logToServer, String tag, String msg, Throwable tr) {

		// Reporting to the server happens first and does not depend on the local verbosity check.
		if (logToServer) {
			reportToAnalytics(false, WARNING, tag, msg, tr);
		}
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Warning.ordinal()) {
			return android.util.Log.w(tag, msg, tr);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Report a warning to google analytic only (if logToGa == true)
	 */
	public static int wToGaOnly(boolean logToGa, String tag, String msg, Throwable tr) {
		if (logToGa) {
			reportToAnalytics(true, WARNING, tag, msg, tr);
		}
		
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Warning.ordinal()) {
			return android.util.Log.w(tag, msg, tr);
		}
		else {
			return 0;
		}
	}

	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}

	public static int w(boolean logToServer, String tag, Throwable tr) {
		return w(logToServer, tag, "", tr);
	}

	public static int e(boolean logToServer, String tag, String msg) {
		return e(logToServer, tag, msg, null);
	}

	public static int e(boolean logToServer, String tag, String msg, Throwable tr) {
		// Unlike w and eToGaOnly, this catches anything thrown while reporting, logs it under TAG,
		// and returns 0 so the caller is not interrupted.
		try {
			if (logToServer) {
				reportToAnalytics(false, ERROR, tag, msg, tr);
			}
			if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Error.ordinal()) {
				return android.util.Log.e(tag, msg, tr);
			}
			else {
				return 0;
			}
		}
		catch (Throwable ex) {
			android.util.Log.e(TAG, "Caught error while reporting an error", ex);
			return 0;
		}
	}
	
	/**
	 * Report an error to google analytic only (if logToGa == true)
	 */
	public static int eToGaOnly(boolean logToGa, String tag, String msg, Throwable tr) {
		if (logToGa) {
			reportToAnalytics(true, ERROR, tag, msg, tr);
		}
		
		if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Error.ordinal()) {
			return android.util.Log.e(tag, msg, tr);
		}
		else {
			return 0;
		}
	}
	
	public static int wtf(String tag, String msg) {
		// The new Exception captures the caller's stack, so the assert report carries a trace even
		// without a throwable.
		return wtf(tag, msg, new Exception());
	}
	
	public static int wtf(String tag, Throwable tr) {
		return wtf(tag, "", tr);
	}
	
	@SuppressLint("NewApi")
	public static int wtf(String tag, String msg, Throwable tr) {
		// Assert-level messages are always sent to analytics; there is no flag to skip that.
		reportToAnalytics(false, ASSERT, tag, msg, tr);
		
		// android.util.Log.wtf is only called on API 8 and later; older devices fall back to
		// Log.e. Both paths use the Error threshold.
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
			if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Error.ordinal())
				return android.util.Log.wtf(tag, msg, tr);
			else
				return 0;
		}
		else {
			if (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= Verbosity.Error.ordinal())
				return android.util.Log.e(tag, msg, tr);
			else
				return 0;
		}
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
	
	/**
	 * Set the Context after which a log could be sent to analytics.
	 */
	public static void forceInit(Context context) {
		// Any log reported before this is set is printed locally and never reaches analytics.
		sContext = context;
	}
	
	private static void reportToAnalytics(boolean logToGaOnly, String severity, String tag, String msg, Throwable tr) {
		if (sContext == null) {
			android.util.Log.w(TAG, "Trying to send log to GA before the Log was initialized. Severity: " + severity + " tag: " + tag + " msg: " + msg, tr);
		} else {

			if (tr == null) {
				// The new exception's top frames belong to Log itself, for example
				// [Log.reportToAnalytics, Log.w, Log.w, Caller.run]. The loop strips them from the
				// front and leaves [Caller.run].
				tr = new Exception();
				StackTraceElement[] stackTrace = tr.getStackTrace();
				
				// Remove all the trace elements that belong to Log and not to the user's code
				List<StackTraceElement> stackTraceList = new ArrayList<StackTraceElement>(Arrays.asList(stackTrace));
				for (StackTraceElement stackTraceElement : stackTrace) {
					if (stackTraceElement.getClassName().equals(Log.class.getCanonicalName())) {
						// Removing index 0 stays aligned with the array walk, because the loop
						// stops at the first frame that is not Log's.
						stackTraceList.remove(0);
					}
					else {
						break;
					}
				}
				
				tr.setStackTrace(stackTraceList.toArray(new StackTraceElement[stackTraceList.size()]));
			}
			
			// Assert and Error both map to Error, and Warning maps to Warning. Any other string
			// logs an error, which itself reports with ERROR, and then falls back to Error.
			Verbosity verbosity = Verbosity.Verbose;
			if (severity.equalsIgnoreCase(ASSERT)) {
				verbosity = Verbosity.Error;
			}
			else if (severity.equalsIgnoreCase(WARNING)) {
				verbosity = Verbosity.Warning;
			}
			else if (severity.equalsIgnoreCase(ERROR)) {
				verbosity = Verbosity.Error;
			}
			else {
				e(true, TAG, "severity doesn't equal one of the 3 allowed one");
				verbosity = Verbosity.Error;
			}

			// If the analytics reporter is not initialized, the report is dropped without any
			// local notice.
			if (AnalyticsReporter.isInitialized())	
				AnalyticsReporter.reportError(verbosity, tag, msg, tr, logToGaOnly, false);
		}
	}
}
