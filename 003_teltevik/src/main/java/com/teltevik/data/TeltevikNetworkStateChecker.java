package com.teltevik.data;

import android.content.Context;

import com.teltevik.Utils;

/**
 * Tells whether the device has a connected network, so a failed download can be told apart from
 * one that fails only for want of a connection.
 */
public class TeltevikNetworkStateChecker {

	private static Context sContext;

	public interface TeltevikNetworkSateCheckCallback {
		void run(boolean isAvailable);
	}

	public static void forceInit(Context context) {
		sContext = context;
	}

	public static void checkInternet(TeltevikNetworkSateCheckCallback callback) {
		callback.run(Utils.isInternetAvailable(sContext) != null);
	}
}
