package com.teltevik.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltevik.volley.VolleyError;

/**
 * An ImageView that shows the image at a url through the ImageLoader and tells its registered
 * listener when the image is shown or failed to load.
 */
public class NetworkImageView extends ImageView {

	private ImageLoader.ImageContainer mImageContainer;
	private IResponseListener mResponseListener;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void registerResponseListener(IResponseListener responseListener) {
		mResponseListener = responseListener;
	}

	/**
	 * Cancels the request of the url set before and clears the image until the new one arrives.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, int maxWidth, int maxHeight, boolean unused) {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
		}
		setImageDrawable(null);
		mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mResponseListener != null) {
					mResponseListener.onError();
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() == null) {
					return;
				}
				setImageBitmap(response.getBitmap());
				if (mResponseListener != null) {
					mResponseListener.onSuccess();
				}
			}
		}, maxWidth, maxHeight, unused);
	}
}
