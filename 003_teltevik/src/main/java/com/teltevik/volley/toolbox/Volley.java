package com.teltevik.volley.toolbox;

import android.content.Context;

/**
 * Holds the SDK's one image loader: Volley's request queue with the in-memory LruBitmapCache.
 */
public class Volley {

	private static ImageLoader sImageLoader;

	public static void forceInit(Context context) {
		sImageLoader = new ImageLoader(com.android.volley.toolbox.Volley.newRequestQueue(context), new LruBitmapCache(context));
	}

	public static ImageLoader getImageLoader() {
		return sImageLoader;
	}
}
