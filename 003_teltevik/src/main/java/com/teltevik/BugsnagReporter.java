/*
 * Sends error reports to Bugsnag. The constructor registers Bugsnag with the configured API key
 * and the SDK version. On API 14 and later it then forwards activity lifecycle events to Bugsnag.
 * notify attaches the tag and message and builds an info JSON from InfoManager. It flattens nested
 * objects in that JSON into dash-joined keys and adds each one as metadata before sending the
 * throwable.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.teltevik.analytics.Reporter;
import com.teltevik.analytics.info.InfoManager;
import com.bugsnag.MetaData;
import com.bugsnag.android.Bugsnag;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BugsnagReporter implements Reporter {
	
	protected static final String TAG = "TeltevikBygsnagReporter";
	
	private Context mContext;
	
	public BugsnagReporter(Context context) {
		
		// Registration runs before the lifecycle hooks are attached, so Bugsnag is set up before
		// any forwarded activity event reaches it.
		Bugsnag.register(context, TeltevikPrivateConfig.getInstance().errorHandlingAPIKey);
		Bugsnag.setAppVersion(TeltevikServiceUtils.SDK_VERSION);
		
		registerApplicationLifecycle(context);
		
		// Keeps the application context, so an Activity or Service passed in is not held for the
		// reporter's lifetime.
		mContext = context.getApplicationContext();
	}
	
	@SuppressLint("NewApi")
	private void registerApplicationLifecycle(Context context) {
		// ActivityLifecycleCallbacks only exists from API 14, so older devices return here and
		// Bugsnag receives no activity events.
		if (!Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			return;
		}
		
		ActivityLifecycleCallbacks lifeCycle = new ActivityLifecycleCallbacks() {
			
			public void onActivityStopped(Activity activity) {
			}
			
			public void onActivityStarted(Activity activity) {
			}
			
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			
			public void onActivityResumed(Activity activity) {
				Bugsnag.onActivityResume(activity);
			}
			
			public void onActivityPaused(Activity activity) {
				Bugsnag.onActivityPause(activity);
			}
			
			public void onActivityDestroyed(Activity activity) {
				Bugsnag.onActivityDestroy(activity);
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Bugsnag.onActivityCreate(activity);
			}
		};
		
		// Only Application, Activity and Service contexts are handled; any other Context type is
		// skipped without registering callbacks.
		if (context instanceof Application) {
			Application app = (Application)context;
			app.registerActivityLifecycleCallbacks(lifeCycle);
		}
		else if (context instanceof Activity) {
			Activity act = ((Activity)context);
			act.getApplication().registerActivityLifecycleCallbacks(lifeCycle);
		}
		else if (context instanceof Service) {
			Service ser = ((Service)context);
			ser.getApplication().registerActivityLifecycleCallbacks(lifeCycle);
		}
	}

	public void notify(String tag, String message, Throwable throwable) {
		MetaData additionalData = new MetaData();
		additionalData.addToTab("TAG", tag); 
		additionalData.addToTab("Message", message);
		
		// A fresh InfoManager is built on each call, so the attached info reflects the state at
		// the moment of the report.
		JSONObject teltevikInfoJson = new InfoManager().build(mContext);
		
		spreadInfo(teltevikInfoJson, additionalData);
		
		Bugsnag.notify(throwable, additionalData);
	}
	
	private void spreadInfo(JSONObject infoJson, MetaData additionalData) {
		JSONObject flattenJSON = flatten(infoJson, null, "");
		Iterator<String> keys = flattenJSON.keys();
		
		while (keys.hasNext()) {
			String next = keys.next();
			try {
				// A JSONException here is logged to analytics only, and the loop goes on with the
				// next key.
				additionalData.addToTab(next, flattenJSON.get(next));
			} catch (JSONException e) {
				Log.eToGaOnly(true, TAG, "Error adding info json", e);
			}
		}
	}

    /**
     * Recursively walks nested objects and writes leaves into one shared result. For example,
     * {"a":{"b":1},"c":2} becomes {"a-b":1,"c":2}. JSONArray values are stored whole, not
     * flattened. A later key that flattens to the same name replaces the earlier value.
     */
    private static JSONObject flatten(JSONObject nestedJson, JSONObject flattenedJson, String prefix) {
		if (flattenedJson == null) {
			flattenedJson = new JSONObject();
		}
		
        for (Iterator<?> i = nestedJson.keys(); i.hasNext();) {
            String key = (String)i.next();
            
            // An empty prefix marks the top level, so top-level keys keep their plain names.
            String flattenKey = prefix.equals("") ? key : prefix + "-" + key;
            
			try {
				if (nestedJson.get(key) instanceof JSONObject) {
				    flatten(nestedJson.getJSONObject(key), flattenedJson, flattenKey);
				}
				else {
					flattenedJson.put(flattenKey, nestedJson.get(key));
				}
			} catch (JSONException e) {
				Log.eToGaOnly(true, TAG, "Error flattening info json", e);
			}
        }
        
        return flattenedJson;
    }
}
