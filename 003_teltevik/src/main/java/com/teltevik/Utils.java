package com.teltevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spanned;

public class Utils {

	/**
	 * Mode of the preferences file "com.teltevik.SHARED_PREFERENCES", which the ":TeltevikService"
	 * process reads too.
	 */
	@SuppressWarnings("deprecation")
	public static int getSharedPreferencesFlags() {
		return isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
	}

	/** A legal version is dotted numbers, like "1.0" or "2.2.27". */
	public static boolean isVersionLegal(String version) {
		return version != null && version.matches("\\d+(\\.\\d+)*");
	}

	/**
	 * Compares part by part as numbers; a missing part counts as 0, so "1.2" equals "1.2.0".
	 * 
	 * @throws IllegalArgumentException if either version is not legal
	 */
	public static VersionComparisonResult compareVersionStrings(String first, String second) {
		if (!isVersionLegal(first) || !isVersionLegal(second)) {
			throw new IllegalArgumentException("Illegal version string: " + first + " or " + second);
		}
		String[] firstParts = first.split("\\.");
		String[] secondParts = second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			long firstNumber = i < firstParts.length ? Long.parseLong(firstParts[i]) : 0;
			long secondNumber = i < secondParts.length ? Long.parseLong(secondParts[i]) : 0;
			if (firstNumber != secondNumber) {
				return new VersionComparisonResult(firstNumber < secondNumber ? -1 : 1);
			}
		}
		return new VersionComparisonResult(0);
	}

	public static boolean isAndroidVersionAtLeast(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	public static boolean isStringEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @return the name of the connected network (e.g. "WIFI"), or null when there is none.
	 */
	@SuppressWarnings("deprecation")
	public static String isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getTypeName() : null;
	}

	/**
	 * @return true if the span only touches the range [start, end] at one of its edges.
	 */
	public static boolean isSpanAdjacentToRange(Spanned text, int start, int end, Object span) {
		return text.getSpanEnd(span) <= start || text.getSpanStart(span) >= end;
	}
}
