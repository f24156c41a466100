/*
 * Reports the version and versionName of the private config as a JSON object under the key
 * "config", which InfoManager adds to the info it builds.
 */
package com.teltevik.analytics.info;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version of the private config in use.
 */
public class Config {

	private static final String TAG = "TeltevikInfoConfig";

	public static String getKey() {
		return "config";
	}

	public static JSONObject get(Context context) {
		JSONObject config = new JSONObject();
		// A failed put is logged and the fields written so far are returned, so callers never get
		// null.
		try {
			config.put("version", TeltevikPrivateConfig.getInstance().version);
			config.put("versionName", TeltevikPrivateConfig.getInstance().versionName);
		} catch (JSONException e) {
			Log.eToGaOnly(true, TAG, "Could not build the config info", e);
		}
		return config;
	}
}
