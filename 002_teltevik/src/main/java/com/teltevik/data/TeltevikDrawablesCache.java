/*
 * Loads images from the storage manager's assets directory as bitmap drawables and caches them,
 * with one LRU cache for each width-height-view-name combination. forceInit must run first,
 * because it sets the context and the instance map that every later lookup and file path uses. On
 * a cache miss, getDrawable decodes a downsampled bitmap, sizes its bounds to keep the aspect
 * ratio, and stores it unless the device is flagged as low memory. Entry sizes and the cache
 * budget are both counted in kilobytes, so the two stay comparable.
 */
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

public class TeltevikDrawablesCache extends LruCache<String, Drawable>
{
	/**
	 * Pass this as width and height to keep the image's own size. When both are set, the
	 * bounds-only decode pass is skipped and the intrinsic dimensions are used as bounds.
	 */
	public static final int USE_INTRINSIC_SIZE = -2;
	private static final String TAG = "Drawables Cache";
	private static final int MEM_SIZE_FACTOR = 16;
	
	private static Context sContext = null;
	/**
	 * Keyed by "width-height-viewName". Each new cache gets its own full budget from
	 * calculateCacheSize, so the memory used grows with the number of distinct keys.
	 */
	private static HashMap<String, TeltevikDrawablesCache> sInstances; 
	
	/**
	 * A second call logs an error and replaces the map, which drops every cache created so far.
	 */
	public static void forceInit(Context applicationContext)
	{
		if (sInstances != null)
		{
			Log.e(true, TAG, "Calling init of Drawables Cache more than once");
		}
		
		sInstances = new HashMap<String, TeltevikDrawablesCache>();
		sContext = applicationContext;
	}
	
	
	/**
	 * Casts to BitmapDrawable, which is the only type getDrawable stores. For example, a 100x100
	 * ARGB_8888 bitmap is 40000 bytes, and 40000 / 1024 gives 39 KB after integer truncation.
	 * Before HONEYCOMB_MR1 the byte count is computed as row bytes times height.
	 */
	@Override
	@SuppressLint("NewApi")
	protected int sizeOf(String key, Drawable d)
	{
		BitmapDrawable bd = (BitmapDrawable) d;
		Bitmap b = bd.getBitmap();
		
		int result = 0;
		
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1))
		{
			result = b.getByteCount() / 1024;
		}
		
		else
		{
			result = (b.getRowBytes() * b.getHeight()) / 1024;
		}
		
		return (result);
	}

	/**
	 * Returns false when storage is unavailable as well as when the file is missing.
	 */
	public static boolean doesDrawableExist(String iconId)
	{
		File file = getAssetFile(iconId);
		if (file == null)
		{
			return false;
		}
		return file.exists();
	}
	
	/**
	 * Returns null on every failure, including unexpected throwables. width and height act both as
	 * decode limits and as bounds, unless doNotSetBounds is true.
	 */
	public static Drawable getDrawable(String imageName, int width, int height, boolean doNotSetBounds, String viewName)
	{
		try
		{
			TeltevikDrawablesCache cache = getInstance(width, height, viewName);
			
			// Within one instance, entries are keyed only by image name.
			Drawable d = cache.get(imageName);
			
			if (d != null)
			{
				return d;
			}
			
			//cache miss
			Log.d(TAG, "icons cache miss: " + imageName);
			File assetFile = getAssetFile(imageName);
			
			if ((assetFile == null) ||
				!assetFile.exists())
			{
				Log.w(true, TAG, "Icon file doesn't exist: " + (assetFile != null ? assetFile.getAbsolutePath() : imageName) + " . Storage available: " + (assetFile != null));
				return null;
			}
			
			Bitmap b = null;
			try
			{
				b = decodeSampledBitmapFromFile(assetFile.getAbsolutePath(), width, height);
			}
			catch (OutOfMemoryError ex)
			{
				//We are in big trouble: try to release what we can then leave...
				System.gc();
				Log.e(true, TAG, "Could not create bitmap because not enough memory: " + assetFile.getAbsolutePath());
				return null;
			}
			
			if (b != null)
			{
				// sContext comes from forceInit, so the drawable is built with application
				// resources.
				d = new BitmapDrawable(sContext.getResources(), b);
			}
			
			else
			{
				Log.e(true, TAG, "Could not create bitmap even though file exists in path: " + assetFile.getAbsolutePath());
				return null;
			}
			
			if (!doNotSetBounds)
			{
				// When only one dimension is USE_INTRINSIC_SIZE, the helpers below replace it with
				// the intrinsic value of that side.
				if ((width == USE_INTRINSIC_SIZE) &&
					(height == USE_INTRINSIC_SIZE))
				{
					width = d.getIntrinsicWidth();
					height = d.getIntrinsicHeight();
				}
				
				else
				{
					height = getIconHeight(d, height);
					width = getIconWidth(d, width);	
				}
				
				Log.v(TAG, "Setting height and width to be - w: " + width + ". h: " + height);
				d.setBounds(0, 0, width, height);
			}
			
			// Low-memory devices never cache, so every call on them decodes the file again.
			if (!TeltevikPrivateConfig.getInstance().isLowMemoryDevice())
			{
				cache.put(imageName, d);
			}
			
			return d;
		}
		
		catch (Throwable ex)
		{
			//Don't let exceptions propagate, fail to load the drawable instead
			
			Log.e(true, TAG, "Caought an Excption in getDrawable", ex);
			return null;
		}
	}
	
	
	/**
	 * For example, a 64 MB max heap is 65536 KB, and 65536 / 16 gives a 4096 KB budget.
	 */
	private static int calculateCacheSize()
	{
		//We use 1/16 of available memory to cache bitmaps
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / MEM_SIZE_FACTOR;
		Log.v(TAG, "Calculated cache size: " + cacheSize + " KB");
		return cacheSize;
	}
		
	private TeltevikDrawablesCache()
	{
		super(calculateCacheSize());
	}
	
	private static TeltevikDrawablesCache getInstance(int width, int height, String viewName)
	{
		
		// Locale.US keeps the digits in the key ASCII whatever the default locale is.
		String key = String.format(Locale.US, "%d-%d-%s", width, height, viewName);
		
		TeltevikDrawablesCache instance = sInstances.get(key);
		if (instance == null)
		{
			instance = createNew(width, height, viewName);
			sInstances.put(key, instance);
		}		
		return instance;
	}
	
	private static TeltevikDrawablesCache createNew(int width, int height, String viewName)
	{
		Log.i(TAG, "Creating new Drawables cache for size: " + width + "X" + height + ". And for view name: " + viewName);
		return new TeltevikDrawablesCache();
	}
	
	private static Bitmap decodeSampledBitmapFromFile(String path, int maxWidth, int maxHeight)
	{

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options outOptions = new BitmapFactory.Options(); 
        int sampleSize = 1;
        
        // The bounds pass runs only when at least one side is limited, because the sample size
        // needs the original dimensions.
        if ((maxWidth != USE_INTRINSIC_SIZE) ||
        	(maxHeight != USE_INTRINSIC_SIZE))
        {
            outOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, outOptions);

	        // Calculate inSampleSize
	        sampleSize = calculateInSampleSize(outOptions, maxWidth, maxHeight);
	
	        Log.v(TAG, "Calculated sample size to be: " + sampleSize +
	        		" maxWidth: " + maxWidth + 
	        		" maxHeight: " + maxHeight +
	        		" origWidth: " + outOptions.outWidth +
	        		" origHeight: " + outOptions.outHeight);
        }
        // Decode bitmap with inSampleSize set
        BitmapFactory.Options inOptions = new BitmapFactory.Options();    
        inOptions.inInputShareable = true;      
        inOptions.inPurgeable = true;
        inOptions.inSampleSize = sampleSize;
        inOptions.inJustDecodeBounds = false;
        
        // ARGB_4444 uses two bytes per pixel instead of four, so these bitmaps take half the
        // memory.
        if(TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
        	inOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }
        
        Bitmap result = BitmapFactory.decodeFile(path, inOptions);
        
        Log.v(TAG, "Decoded width: " + inOptions.outWidth + " decoded height: " + inOptions.outHeight);
        
        if (result == null)
        {
        	Log.w(true, TAG, "Could not deode file: " + path + " . Decoded width: " + inOptions.outWidth + " decoded height: " + inOptions.outHeight + ". " +
  	        		 "Calculated sample size to be: " + sampleSize +
  	        		" maxWidth: " + maxWidth + 
  	        		" maxHeight: " + maxHeight +
  	        		" origWidth: " + outOptions.outWidth +
  	        		" origHeight: " + outOptions.outHeight);
        }
        
        return result;
    }
	
	/**
	 * Takes the floor of the larger of the height and width ratios. For example, a 400x200 image
	 * with a 100x100 limit gives ratios 2 and 4, so the result is 4. A 250x250 image gives 2.5,
	 * which floors to 2 and decodes at 125x125. The result can therefore exceed the limit, and the
	 * bounds set later correct the displayed size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    
	    maxHeight = maxHeight == USE_INTRINSIC_SIZE ? height : maxHeight;
	    maxWidth = maxWidth == USE_INTRINSIC_SIZE ? width : maxWidth;
	    
	    int inSampleSize = 1;
	
	    if (height > maxHeight || width > maxWidth) {
	        float raitoH = (float)height / maxHeight, 
	        		 raitoW = (float)width / maxWidth;
	        // Use the floor of the larger of the two ratios as the sample size
	        inSampleSize = (raitoH < raitoW ? (int)Math.floor(raitoW) : (int)Math.floor(raitoH));
	    }
	    return inSampleSize;
	}
	
	/**
	 * Builds the path as the assets directory plus "/" plus the name, without checking that the
	 * file exists. Returns null only when getAssetsDir throws IOException.
	 */
	private static File getAssetFile(String imageName)
	{
		File assetFile;
		
		try
		{
			String assetFileFullName = TeltevikStorageManager.getInstance(sContext).getAssetsDir().getAbsolutePath() + "/" + imageName;
			assetFile = new File(assetFileFullName);
		}
		
		catch (IOException e)
		{
			Log.w(true, TAG, "Storage is unavailable, returning a null file");
			return null;
		}
		
		return assetFile;
	}
	
	
	private static int getIconHeight(Drawable d, int maxHeight) {
		return getIconHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(), maxHeight);
	}
	
	/**
	 * Square or portrait images keep the full maxHeight, and landscape images are scaled down by
	 * their aspect ratio. For example, intrinsic 200x100 with maxHeight 50 gives a ratio of 0.5,
	 * so the result is 25. Together with getIconWidth, which returns 50 here, the drawable fits a
	 * 50x50 box at 50x25.
	 */
	private static int getIconHeight(int intrinsicWidth, int intrinsicHeight, int maxHeight) 
	{
		maxHeight = maxHeight == USE_INTRINSIC_SIZE ? intrinsicHeight : maxHeight;
		
		if (intrinsicHeight >= intrinsicWidth) {
			return maxHeight;
		}
		
		float ratio = (float)intrinsicHeight / (float)intrinsicWidth;
		return Math.round(maxHeight * ratio);
	}
	
	private static int getIconWidth(Drawable d, int maxWidth)
	{
		return getIconWidth(d.getIntrinsicWidth(), d.getIntrinsicHeight(), maxWidth);
	}
	
	/**
	 * Mirrors getIconHeight: square or landscape images keep maxWidth, and portrait images are
	 * narrowed by width divided by height.
	 */
	private static int getIconWidth(int intrinsicWidth, int intrinsicHeight, int maxWidth) {
		maxWidth = maxWidth == USE_INTRINSIC_SIZE ? intrinsicWidth : maxWidth;
		if (intrinsicWidth >= intrinsicHeight) {
			return maxWidth;
		}
		
		float ratio = (float)intrinsicWidth / (float)intrinsicHeight;
		return Math.round(maxWidth * ratio);
	}
}
