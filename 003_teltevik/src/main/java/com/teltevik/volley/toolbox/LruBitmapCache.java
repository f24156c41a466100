/*
 * Keeps decoded bitmaps in an in-memory LRU cache, sized in kilobytes, and serves them to the
 * image loader by URL. On a miss, when the config enables pre-installed icons, getBitmap looks up
 * a matching raw resource, decodes it at the requested size and stores it through putBitmap, which
 * skips caching on low-memory devices. That fallback reads mContext, which only the Context
 * constructor sets.
 */
package com.teltevik.volley.toolbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import android.support.v4.util.LruCache;

import com.teltevik.TeltevikBitmapDecodeUtils;
import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import java.io.InputStream;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	private static final String TAG = "TeltevikLRUBitmapCache";
	private static final String TELTEVIK_ICON_NAME_PREFIX = "teltevik_ic_id_";
	
	private Context mContext;
	
	public static int getDefaultLruCacheSize() {
		// Heap limit in kilobytes, matching the unit sizeOf reports; a 256 MB heap gives 262144 KB
		// and a 32768 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	    // Use 1/8th of the available memory for this memory cache.
	    return maxMemory / 8;
	}

	public LruBitmapCache(Context context) {
		this(getDefaultLruCacheSize());
		this.mContext = context;
	}

	public LruBitmapCache(int sizeInKiloBytes) {
		super(sizeInKiloBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Bytes converted to kilobytes with integer division: a 100x100 bitmap at 400 row bytes
		// counts as 39.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url, int maxWidth, int maxHeight) {
		Bitmap bitmap = get(url);
		if(bitmap == null) {
			//Not in RAM -> consider pre-installed icon
			if(TeltevikPrivateConfig.getInstance().usePreInstalledIcons) {
				//The icon's resource name is derived from the last part of the URL
				String imageName = url.substring(url.lastIndexOf('/') + 1);
				String packageName = mContext.getPackageName();
				if (packageName == null) {
					Log.e(true, TAG, "package Name is null");
				} else {
					// For example, ".../smile.png" becomes the raw resource "teltevik_ic_id_smile".
					// getIdentifier returns 0 when no such resource exists.
					int iconAssetId = mContext.getResources().getIdentifier(TELTEVIK_ICON_NAME_PREFIX + 
							imageName.replace(".png", ""), "raw", packageName);
					if(iconAssetId > 0) {
						Log.v(TAG, "Fetching image from preInstalled icons");

						try {
							InputStream stream = mContext.getResources().openRawResource(iconAssetId);
							bitmap = TeltevikBitmapDecodeUtils.decodeBitmapFromStream(stream, maxWidth, maxHeight, imageName, false);
							// Cached under the full URL, so the next lookup is served from RAM
							// unless the device is low on memory.
							putBitmap(url, bitmap);
						} catch (Resources.NotFoundException e) {
							Log.w(true, TAG, "Icon file doesn't exist in preInstalled images: " + imageName);
							return null;
						} catch (OutOfMemoryError e) {
							// Requests a collection after the failed decode, then reports a miss.
							System.gc();
							Log.e(true, TAG, "Could not create bitmap because not enough memory: " + imageName);
							return null;	
						}

					}
				}
			}
			
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if(TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			//Shouldn't cache on low memory devices
			return;
		}
		put(url, bitmap);
	}

}
