package com.teltevik.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.teltevik.TeltevikBitmapDecodeUtils;
import com.teltevik.volley.VolleyError;

/**
 * Volley's image loader (queueing, HTTP, batching of equal requests) with the SDK's memory cache,
 * listener and error types. Downloaded images are decoded by TeltevikBitmapDecodeUtils.
 * ImageContainer is Volley's: getBitmap, getRequestUrl, cancelRequest.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

	public interface ImageListener {
		void onErrorResponse(VolleyError error);

		void onResponse(ImageContainer response, boolean isImmediate);
	}

	/**
	 * The memory cache. getBitmap gets the size to decode a pre-installed icon at.
	 */
	public interface ImageCache {
		Bitmap getBitmap(String url, int maxWidth, int maxHeight);

		void putBitmap(String url, Bitmap bitmap);
	}

	private final ImageCache mCache;

	public ImageLoader(RequestQueue queue, final ImageCache cache) {
		super(queue, new com.android.volley.toolbox.ImageLoader.ImageCache() {

			@Override
			public Bitmap getBitmap(String cacheKey) {
				// Volley's key is "#W<maxWidth>#H<maxHeight>#S<scale type><url>"
				int heightIndex = cacheKey.indexOf("#H");
				int scaleTypeIndex = cacheKey.indexOf("#S");
				return cache.getBitmap(cacheKey, Integer.parseInt(cacheKey.substring(2, heightIndex)), Integer.parseInt(cacheKey.substring(heightIndex + 2, scaleTypeIndex)));
			}

			@Override
			public void putBitmap(String cacheKey, Bitmap bitmap) {
				cache.putBitmap(cacheKey, bitmap);
			}
		});
		mCache = cache;
	}

	/**
	 * Answers at once with the cached bitmap (isImmediate true, bitmap null when not cached), and
	 * else later with the downloaded one or an error. Must be called on the main thread.
	 * Every caller passes false as the last argument; nothing depends on it.
	 */
	public ImageContainer get(String requestUrl, final ImageListener listener, int maxWidth, int maxHeight, boolean unused) {
		return super.get(requestUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				listener.onResponse(response, isImmediate);
			}

			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				listener.onErrorResponse(new VolleyError(error));
			}
		}, maxWidth, maxHeight);
	}

	/**
	 * The bitmap that get would answer with at once (from memory or the pre-installed icons), or
	 * null. Starts no request. The cache reads the icon's name from the url, so fileName is not needed.
	 */
	public Bitmap getCached(String requestUrl, int maxWidth, int maxHeight, String fileName) {
		// The key get(url, listener, maxWidth, maxHeight) stores the bitmap under
		return mCache.getBitmap("#W" + maxWidth + "#H" + maxHeight + "#S" + ScaleType.CENTER_INSIDE.ordinal() + requestUrl, maxWidth, maxHeight);
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, final int maxWidth, final int maxHeight, ScaleType scaleType, final String cacheKey) {
		final String fileName = requestUrl.substring(requestUrl.lastIndexOf('/') + 1);
		return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				onGetImageSuccess(cacheKey, response);
			}
		}, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				onGetImageError(cacheKey, error);
			}
		}) {

			@Override
			protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
				try {
					Bitmap bitmap = TeltevikBitmapDecodeUtils.decodeBitmapFromByteArray(response.data, maxWidth, maxHeight, fileName, true);
					if (bitmap == null) {
						return Response.error(new ParseError(response));
					}
					return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
				} catch (OutOfMemoryError e) {
					// As Volley's own image decoding does
					return Response.error(new ParseError(e));
				}
			}
		};
	}
}
