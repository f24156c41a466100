/*
 * Decodes an image from a byte array or an input stream into a bitmap shrunk to fit an optional
 * maximum width and height. Each decode runs twice: a bounds-only pass reads the original size,
 * getInOptions turns that size and the limits into a sample size capped by config, and a full pass
 * decodes with those options. On low-memory devices the pixels use a 16-bit format. A failed
 * decode is logged with both sets of dimensions and null is returned.
 */
package com.teltevik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.teltevik.data.TeltevikPrivateConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TeltevikBitmapDecodeUtils {

	private static final String TAG = "TeltevikBitmapDecodeUtils";

	/**
	 * The first pass only fills outOptions' width and height without allocating pixels, so
	 * oversized images can be measured cheaply.
	 */
	public static Bitmap decodeBitmapFromByteArray(byte[] arr, int maxWidth, int maxHeight, String fileName, boolean isFromNetwork) {
		Options outOptions = new Options();
		outOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(arr, 0, arr.length, outOptions);
		Options inOptions = getInOptions(maxWidth, maxHeight, outOptions);
		Bitmap retVal = BitmapFactory.decodeByteArray(arr, 0, arr.length, inOptions);
		Log.v(TAG, "Decoded width: " + inOptions.outWidth + " decoded height: " + inOptions.outHeight);
		if(retVal == null) {
			Log.w(true, TAG, "Could not deode image from byte array, image name is:" + fileName + " . image is from network:" + isFromNetwork +
					" Decoded width: " + inOptions.outWidth + " decoded height: " + inOptions.outHeight +  ". maxWidth: " + maxWidth + " maxHeight: " +
					maxHeight + " origWidth: " + outOptions.outWidth + " origHeight: " + outOptions.outHeight);
		}
		return retVal;
	}

	public static Bitmap decodeBitmapFromStream(InputStream stream, int maxWidth, int maxHeight, String fileName, boolean isFromNetwork) {
		Options outOptions = new Options();
		outOptions.inJustDecodeBounds = true;
		// The bounds pass reads the stream, so it is rewound before the real decode.
		if (!stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}
		// Marking with Integer.MAX_VALUE lets reset return to the start however many bytes the
		// bounds pass consumed.
		stream.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(stream, null, outOptions);
		try {
			stream.reset();
		} catch (IOException e) {
			Log.w(true, TAG, "Could not rewind the stream of image: " + fileName, e);
		}
		Options inOptions = getInOptions(maxWidth, maxHeight, outOptions);
		Bitmap retVal = BitmapFactory.decodeStream(stream, null, inOptions);
		Log.v(TAG, "Decoded width: " + inOptions.outWidth + " decoded height: " + inOptions.outHeight);
		if(retVal == null) {
			Log.w(true, TAG, "Could not deode image from stream, image name is:" + fileName + " . image is from network:" + isFromNetwork +
					" Decoded width: " + inOptions.outWidth + " decoded height: " + inOptions.outHeight +  ". maxWidth: " + maxWidth + " maxHeight: " +
					maxHeight + " origWidth: " + outOptions.outWidth + " origHeight: " + outOptions.outHeight);
		}
		return retVal;
	}

	private static Options getInOptions(int maxWidth, int maxHeight, Options outOptions) {
		int sampleSize = 1;

		// A zero limit means no limit on that side; with both zero the sample size stays 1 and the
		// image decodes at full size.
		if(maxHeight != 0 || maxWidth != 0) {
			sampleSize = calculateInSampleSize(outOptions, maxWidth, maxHeight);
		}

		Log.v(TAG, "Calculated sample size to be: " + sampleSize + " maxWidth: " + maxWidth + " maxHeight: " + maxHeight + " origWidth: " +
				outOptions.outWidth + " origHeight: " + outOptions.outHeight);

		Options inOptions = new Options();
		inOptions.inInputShareable = true;
		inOptions.inPurgeable = true;
		inOptions.inSampleSize = sampleSize;
		inOptions.inJustDecodeBounds = false;

		// ARGB_4444 uses two bytes per pixel instead of the four of the default ARGB_8888.
		if(TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			inOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		return inOptions;
	}

    private static int calculateInSampleSize(Options options, int inputWidth, int inputHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Replacing a zero limit by the real size makes that side's ratio 1, so only the other
        // side decides.
        if(inputWidth == 0) {
        	inputWidth = width;
        }

        if(inputHeight == 0) {
        	inputHeight = height;
        }

        // Example: a 2000x1000 image with limits 500x400 gives heightRatio floor(2.5)=2 and
        // widthRatio 4, so 4 is chosen. Because the ratios are floored, the result can still
        // exceed a limit: 900 high against 400 gives 2, about 450 high.
        if (height > inputHeight || width > inputWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = (int) Math.floor((float)height / (float)inputHeight);
            final int widthRatio = (int) Math.floor((float)width / (float)inputWidth);

            // Choose the larger ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }

        // The configured maxInSampleSize bounds how far an image is shrunk, even if it then
        // exceeds the limits.
        return Math.min(inSampleSize, TeltevikPrivateConfig.getInstance().maxInSampleSize);
	}

}
