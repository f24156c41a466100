// A stand-in for bugsnag-android's com.bugsnag.android.Bugsnag (not served as a jar): it records
// the API key, app version, notified errors and activity calls; nothing is sent anywhere.
// MetaData is the real com.bugsnag:bugsnag 1.2.8 class.
package com.bugsnag.android;

import android.app.Activity;
import android.content.Context;

import com.bugsnag.MetaData;

import java.util.ArrayList;
import java.util.List;

public class Bugsnag {

	/** One recorded notify call. */
	public static class Notification {
		public final Throwable throwable;
		public final MetaData metaData;

		Notification(Throwable throwable, MetaData metaData) {
			this.throwable = throwable;
			this.metaData = metaData;
		}
	}

	public static String apiKey;
	public static String appVersion;
	public static final List<Notification> notifications = new ArrayList<Notification>();
	public static final List<String> activityCalls = new ArrayList<String>();

	public static void register(Context context, String apiKey) {
		Bugsnag.apiKey = apiKey;
	}

	public static void setAppVersion(String appVersion) {
		Bugsnag.appVersion = appVersion;
	}

	public static synchronized void notify(Throwable throwable, MetaData metaData) {
		notifications.add(new Notification(throwable, metaData));
	}

	public static synchronized void onActivityCreate(Activity activity) {
		activityCalls.add("create");
	}

	public static synchronized void onActivityResume(Activity activity) {
		activityCalls.add("resume");
	}

	public static synchronized void onActivityPause(Activity activity) {
		activityCalls.add("pause");
	}

	public static synchronized void onActivityDestroy(Activity activity) {
		activityCalls.add("destroy");
	}
}
