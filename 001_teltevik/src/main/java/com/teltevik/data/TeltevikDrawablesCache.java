package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.support.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * An LRU cache of decoded icons, with one instance per requested width, height and view name.
 * Sizes are counted in KB.
 */
public class TeltevikDrawablesCache extends LruCache<String, Drawable> {

	/**
	 * Sentinel for maxWidth and maxHeight meaning "use the image's own size". It must not collide
	 * with any real pixel size.
	 */
	public static final int USE_INTRINSIC_SIZE = -2;
	private static final int MEM_SIZE_FACTOR = 16;
	private static final String TAG = "Drawables Cache";
	private static HashMap<String, TeltevikDrawablesCache> sInstances;
	private static Context sContext;

	/**
	 * Initializes the cache with the application context. Any caches created
	 * before are dropped.
	 * 
	 * @param applicationContext
	 */
	public static void forceInit(Context applicationContext) {
		// Re-initializing is logged but allowed. The old map is replaced, so earlier caches and
		// their bitmaps are no longer reachable from here.
		if (sInstances != null) {
			Log.e(true, TAG, "Calling init of Drawables Cache more than once");
		}
		sInstances = new HashMap<String, TeltevikDrawablesCache>();
		sContext = applicationContext;
	}

	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(String key, Drawable d) {
		// Only BitmapDrawables are ever put, so this cast holds. Sizes round down to whole KB,
		// e.g. 40x40 ARGB_8888 = 6400 bytes → 6.
		BitmapDrawable bd = (BitmapDrawable) d;
		Bitmap b = bd.getBitmap();
		int result = 0;
		// getByteCount() exists from Android 3.1 (Honeycomb MR1); both
		// branches give the size in KBs
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1)) {
			result = b.getByteCount() / 1024;
		} else {
			result = b.getRowBytes() * b.getHeight() / 1024;
		}
		return result;
	}

	/**
	 * Checks if a Drawable file exists
	 * 
	 * @param iconId
	 *            - The drawable ID
	 * @return True if it exists, false otherwise
	 */
	public static boolean doesDrawableExist(String iconId) {
		File file = getAssetFile(iconId);
		if (file == null) {
			return false;
		}
		return file.exists();
	}

	/**
	 * Get a drawable. Loads it from disk or from memory if needed.
	 * 
	 * @param iconId
	 *            - The drawable ID
	 * @param maxWidth
	 *            - Requested width (max width, aspect ration is the same)
	 * @param maxHeight
	 *            - Requested height (max height, aspect ration is the same)
	 * @param doNotSetBounds
	 *            - if set to true, will not set the bounds. If set to false, it
	 *            will set the bounds after loading it from disk
	 * @param viewName
	 *            - For logging purposes only, which view is loading this emoji
	 * @return The drawable, or null if it could not be loaded
	 */
	public static Drawable getDrawable(String iconId, int maxWidth,
			int maxHeight, boolean doNotSetBounds, String viewName) {
		try {
			// forceInit must run first. Otherwise sInstances is null, the lookup throws, and the
			// catch below returns null.
			TeltevikDrawablesCache cache = getInstance(maxWidth, maxHeight,
					viewName);
			Drawable d = cache.get(iconId);
			// A drawable cached without bounds is loaded again for a caller that wants them.
			if (d != null && (doNotSetBounds || !d.getBounds().isEmpty())) {
				return d;
			}
			Log.d(TAG, "icons cache miss: " + iconId);
			File assetFile = getAssetFile(iconId);
			if (assetFile == null || !assetFile.exists()) {
				Log.w(true, TAG,
						"Icon file doesn't exist: "
								+ (assetFile != null ? assetFile.getAbsolutePath() : iconId)
								+ " . Storage available: "
								+ (assetFile != null));
				return null;
			}
			Bitmap b = decodeSampledBitmapFromFile(
					assetFile.getAbsolutePath(), maxWidth, maxHeight);
			if (b != null) {
				d = new BitmapDrawable(sContext.getResources(), b);
			} else {
				Log.e(true, TAG,
						"Could not create bitmap even though file exists in path: "
								+ assetFile.getAbsolutePath());
				return null;
			}
			// Cached drawables are shared by every caller with the same size and view key, so the
			// bounds set here stick to later hits. This one replaces any cached one without bounds.
			if (!doNotSetBounds) {
				if (maxHeight == USE_INTRINSIC_SIZE
						&& maxWidth == USE_INTRINSIC_SIZE) {
					maxWidth = d.getIntrinsicWidth();
					maxHeight = d.getIntrinsicHeight();
				} else {
					maxHeight = getIconHeight(d, maxHeight);
					maxWidth = getIconWidth(d, maxWidth);
				}
				Log.v(TAG, "Setting height and width to be - w: " + maxWidth
						+ ". h: " + maxHeight);
				d.setBounds(0, 0, maxWidth, maxHeight);

			}
			cache.put(iconId, d);
			return d;
		} catch (Exception ex) {
			Log.e(true, TAG, "Caought an Excption in getDrawable", ex);
			return null;
		}
	}

	private static int calculateCacheSize() {
		// Get the size of this process' max memory in kb
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Each instance gets this whole budget, e.g. a 64 MB heap gives 65536 / 16 = 4096 KB. The
		// total grows with the number of distinct keys.
		final int cacheSize = maxMemory / MEM_SIZE_FACTOR;
		Log.v(TAG, "Calculated cache size: " + cacheSize + " KB");
		return cacheSize;
	}

	private TeltevikDrawablesCache() {
		super(calculateCacheSize());
	}

	private static TeltevikDrawablesCache getInstance(int width, int height,
			String viewName) {
		// The view name is part of the key, so identical sizes in different views get separate
		// caches.
		String key = String.format(Locale.US, "%d-%d-%s", width, height,
				viewName);
		TeltevikDrawablesCache instance = sInstances.get(key);
		if (instance == null) {
			instance = createNew(width, height, viewName);
			sInstances.put(key, instance);
		}
		return instance;
	}

	private static TeltevikDrawablesCache createNew(int width, int height,
			String viewId) {
		Log.i(TAG, "Creating new Drawables cache for size: " + width + "X"
				+ height + ". And for view name: " + viewId);
		return new TeltevikDrawablesCache();
	}

	private static Bitmap decodeSampledBitmapFromFile(String assetFileFullName,
			int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = 1;
		// With both sides intrinsic, the bounds pass is skipped and the image decodes at full
		// size.
		if (reqWidth != USE_INTRINSIC_SIZE
				|| reqHeight != USE_INTRINSIC_SIZE) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(assetFileFullName, options);

			sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			Log.v(TAG, "Calculated sample size to be: " + sampleSize
					+ " maxWidth: " + reqWidth + " maxHeight: " + reqHeight
					+ " origWidth: " + options.outWidth + " origHeight: "
					+ options.outHeight);
		}

		// These flags are honored only on older Android versions, where they let the system
		// reclaim pixel memory.
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inSampleSize = sampleSize;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap result = BitmapFactory.decodeFile(assetFileFullName, options);
		Log.v(TAG, "Decoded width: " + options.outWidth + " decoded height: "
				+ options.outHeight);
		return result;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (reqHeight == USE_INTRINSIC_SIZE) {
			reqHeight = height;
		}
		if (reqWidth == USE_INTRINSIC_SIZE) {
			reqWidth = width;
		}
		int inSampleSize = 1;

		// It only ever downsamples and never enlarges. Example: 400x300 with a 100x100 request
		// gives ratios 3 and 4, so the sample is 4. Flooring can leave the result above the
		// request: a width of 250 against 100 gives 2 and decodes to 125.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = (int) Math.floor((float) height
					/ (float) reqHeight);
			final int widthRatio = (int) Math.floor((float) width
					/ (float) reqWidth);

			// Use the larger of the two ratios as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}

		return inSampleSize;
	}

	/**
	 * Returns null when storage is unavailable. Callers treat that the same as a missing file.
	 */
	private static File getAssetFile(String iconId) {
		try {
			String assetFileFullName = TeltevikStorageManager
					.getInstance(false).getAssetsDir().getAbsolutePath()
					+ "/" + iconId;
			return new File(assetFileFullName);
		} catch (IOException ex) {
			Log.w(true, TAG,
					"Storage is unavailable, returning a null file");
			return null;
		}
	}

	private static int getIconHeight(Drawable d, int maxHeight) {
		return getIconHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
				maxHeight);
	}

	private static int getIconHeight(int intrinsicWidth, int intrinsicHeight,
			int maxHeight) {
		if (maxHeight == USE_INTRINSIC_SIZE) {
			maxHeight = intrinsicHeight;
		}
		// A wide image keeps the height scaled by its aspect ratio. Example: 200x100 with a max of
		// 50 gives round(50 * 0.5) = 25.
		if (intrinsicHeight < intrinsicWidth) {
			// Need to resize according to width
			float ratio = (float) intrinsicHeight / (float) intrinsicWidth;
			return Math.round(maxHeight * ratio);
		}
		return maxHeight;
	}

	private static int getIconWidth(Drawable d, int maxWidth) {
		return getIconWidth(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
				maxWidth);
	}

	private static int getIconWidth(int intrinsicWidth, int intrinsicHeight,
			int maxWidth) {
		if (maxWidth == USE_INTRINSIC_SIZE) {
			maxWidth = intrinsicWidth;
		}
		// A tall image keeps the width scaled by its aspect ratio. Example: 100x200 with a max of
		// 50 gives 25.
		if (intrinsicWidth < intrinsicHeight) {
			// Need to resize according to height
			float ratio = (float) intrinsicWidth / (float) intrinsicHeight;
			return Math.round(maxWidth * ratio);
		}
		return maxWidth;
	}

}
