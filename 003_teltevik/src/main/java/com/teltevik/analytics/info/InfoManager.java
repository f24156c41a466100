/*
 * Gathers the package's version, the device build values, the SDK version, the app id, the
 * installation id and the config version into one JSON object.
 */
package com.teltevik.analytics.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.teltevik.Log;
import com.teltevik.data.Installation;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds the device and app info sent with analytics batches and error reports.
 */
public class InfoManager {

	private static final String TAG = "TeltevikInfoManager";

	public JSONObject build(Context context) {
		JSONObject info = new JSONObject();
		try {
			PackageInfo packageInfo = null;
			// If the package lookup fails, versionCode falls back to 0 and versionName to
			// "Unknown", so the app section is still filled.
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(false, TAG, "Package name doesn't exist");
			}
			JSONObject app = new JSONObject();
			app.put("packageName", context.getPackageName());
			app.put("versionCode", packageInfo == null ? 0 : packageInfo.versionCode);
			app.put("versionName", packageInfo == null ? "Unknown" : packageInfo.versionName);
			info.put("app", app);
			JSONObject device = new JSONObject();
			device.put("manufacturer", Build.MANUFACTURER);
			device.put("model", Build.MODEL);
			device.put("osVersion", Build.VERSION.RELEASE);
			device.put("apiLevel", Build.VERSION.SDK_INT);
			device.put("language", Locale.getDefault().getLanguage());
			info.put("device", device);
			info.put("sdkVersion", TeltevikServiceUtils.SDK_VERSION);
			info.put("appId", TeltevikPrivateConfig.getInstance().appId);
			// Installation.id creates the id file on first use. It throws a RuntimeException when
			// the file cannot be written or read, and the JSONException catch does not stop that.
			info.put("installationId", Installation.id(context));
			info.put(Config.getKey(), Config.get(context));
		} catch (JSONException e) {
			Log.eToGaOnly(true, TAG, "Could not build the info", e);
		}
		return info;
	}
}
