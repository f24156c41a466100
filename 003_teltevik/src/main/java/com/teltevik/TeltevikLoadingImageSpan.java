/*
 * Placeholder span that loads an image by URL through ImageLoader. Once the bitmap arrives, it can
 * swap itself in a Spannable for a TeltevikImageSpan over the same range. Callers configure it
 * with setImageUrl, register IResponseListener objects keyed by an id, and trigger loading through
 * loadImageIfNecessary or onLayoutCalled; setImageUrl must come first, since loading uses the
 * loader it stores. Loader results reach responseInternal, which either stores the bitmap and
 * calls onSuccess on every listener, or calls onError on them. A listener then calls
 * replaceWithImageSpan, and the request is cancelled on detach only when no listener remains.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextUtils;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikNetworkStateChecker;
import com.teltevik.data.Phrase;
import com.teltevik.volley.VolleyError;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.ImageLoader;

import java.util.HashMap;

/**
 * This class represents a loading image in the teltevik text view. Its in charge
 * to load the image from the url and to hook itself to the layout cycle
 */
public class TeltevikLoadingImageSpan implements ITeltevikImageSpan {


    /**
     * A tag used to log messages to the system log
     */
    protected static final String TAG = "TeltevikLoadingImageSpan";
    /**
     * The size of the image
     */
    private int mMaxWidth;
    /**
     * Maximum size given to the TeltevikImageSpan built by replaceWithImageSpan; the ForCache pair
     * below is what goes to the loader instead.
     */
    private int mMaxHeight;
    /**
     * The url of the image
     */
    private String mUrl;
    private Phrase mPhrase;
    private IconData mIcon;
    private boolean mIsFromEmoticonsButton;
    /**
     * The image loaded from the ImageLoader once it has been loaded
     */
    private Bitmap mBitmap;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread ran the
     * constructor.
     */
    private Handler mHandler = null;
    private int mMaxWidthForCache;
    private int mMaxHeightForCache;
    /**
     * Handle of the current request; its URL tells loadImageIfNecessary whether a request for mUrl
     * is already pending.
     */
    private ImageLoader.ImageContainer mImageContainer;
    private ImageLoader mImageLoader;
    /**
     * Listeners keyed by a caller-chosen id; registering again with the same id replaces the
     * earlier listener.
     */
    private HashMap<Object, IResponseListener> mRequestListeners = new HashMap<Object, IResponseListener>();
    /**
     * Read only for the warning logged when a bitmap arrives with no listener.
     */
    private boolean mListenerRegistered = false;
    private boolean mIsFromAppButton;

    public TeltevikLoadingImageSpan(int maxWidth, int maxHeight, Context ctx, Phrase phrase, IconData icon, boolean isFromEmoticonsButton, boolean isFromAppButton) {
        mHandler = new Handler(Looper.getMainLooper());
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mIcon = icon;
        mPhrase = phrase;
        mIsFromEmoticonsButton = isFromEmoticonsButton;
        mIsFromAppButton = isFromAppButton;
    }

    public void setImageUrl(String url, ImageLoader imageLoader, int maxWidthForCache, int maxHeightForCache) {
        mUrl = url;
        mImageLoader = imageLoader;
        mMaxWidthForCache = maxWidthForCache;
        mMaxHeightForCache = maxHeightForCache;
    }

    public void registerResponseListener(Object listenerId, IResponseListener responseListener) {
        Log.d(TAG, "Registering response listener. Url: " + mUrl);
        mRequestListeners.put(listenerId, responseListener);
        mListenerRegistered = true;
    }

    public void unregisterResponseListener(Object listenerId) {
        Log.d(TAG, "Un-Registering response listener. Before remove: " + mRequestListeners.size() + " .Url: " + mUrl);
        IResponseListener removed = mRequestListeners.remove(listenerId);
        Log.d(TAG, "After remove: " + mRequestListeners.size() + ". Removed: " + (removed != null) + " .Url: " + mUrl);
    }

    void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Without a URL there is nothing to load, so any pending request is cancelled and dropped.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // if there is a pending request to load an image, and it's not for the
        // same url as requested here, cancel it.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // Repeated calls for the same URL, such as one per layout pass, keep the pending
            // request instead of starting another.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // the same url is already being requested, nothing to do
                return;
            } else {
                // if the URL'd don't match, cancel the request.
                mImageContainer.cancelRequest();
                setDefaultImageOrNull();
            }
        }

        // The returned container replaces mImageContainer, so the next call compares against this
        // request's URL.
        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                try {
                    // The network check only picks the log level; listeners below get onError
                    // whether or not the device is online.
                    TeltevikNetworkStateChecker.checkInternet(new TeltevikNetworkStateChecker.TeltevikNetworkSateCheckCallback() {

                        @Override
                        public void run(boolean isAvailable) {
                            if (isAvailable) {
                                Log.e(true, TAG, "Error loading image from url: " + mUrl + ". Error: " + error.getMessage(), error);
                            } else {
                                Log.w(false, TAG, "Error loading image, but its OK since there us no internet connection. Url: " + mUrl + ". Error: " + error.getMessage(), error);
                            }
                        }
                    });
                    for (IResponseListener responseListener : mRequestListeners.values()) {
                        responseListener.onError();
                    }
                } catch (Throwable tr) {
                    Log.e(true, TAG, "Caught exception in onErrorResponse. Url: " + mUrl, tr);
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                try {
                    // An immediate response with a bitmap during a layout pass is posted to the
                    // main looper, so listeners, which may replace this span in the text, run
                    // after the current layout call returns. An immediate response without a
                    // bitmap is ignored here.
                    if (isImmediate && isInLayoutPass) {
                        // Immediate response during the layout pass: handle it later on the main looper
                        if (response.getBitmap() == null) {
                            return;
                        }
                        mHandler.post(new NonThrowingRunnable(TAG, "onResponse", "") {

                            @Override
                            public void innerRun() {
                                responseInternal(response, isImmediate);

                            }
                        });
                    } else {
                        // Outside a layout pass, or for a non-immediate response, the result is
                        // handled on the calling thread right away.
                        responseInternal(response, isImmediate);
                    }
                } catch (Throwable tr) {

                    try {
                        Log.e(true, TAG, "Caught exception in onResponse. Url: " + mUrl, tr);
                        // Any exception while handling a response is reported to every listener as
                        // an error.
                        for (IResponseListener responseListener : mRequestListeners.values()) {
                            responseListener.onError();
                        }
                    } catch (Throwable tr1) {
                        Log.e(true, TAG, "Caught exception in onResponse error response. Url: " + mUrl, tr1);
                    }
                }

            }

            // With a bitmap, listeners get onSuccess. An immediate null bitmap is ignored, and
            // only a non-immediate null counts as an error.
            void responseInternal(final ImageLoader.ImageContainer response, final boolean isImmediate) {


                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    // found the bitmap, notify the listeners that it was found
                    if (mRequestListeners.size() > 0) {
                        // The bitmap is kept only when a listener exists that can use it through
                        // replaceWithImageSpan.
                        mBitmap = bitmap;
                        for (IResponseListener responseListener : mRequestListeners.values()) {
                            responseListener.onSuccess();
                        }
                    } else {
                        // The image was found but no one is listening, so cancel the request
                        Log.w(true, TAG, "No listeners. Was registered at least once: " + mListenerRegistered + ". Url: " + mUrl);
                        // If the map is still empty when this posted call runs,
                        // onDetachedFromWindowCalled cancels and drops the request.
                        mHandler.post(new NonThrowingRunnable(TAG, "detatching from window", "") {

                            @Override
                            public void innerRun() {
                                onDetachedFromWindowCalled();

                            }
                        });
                    }
                } else if (!isImmediate) {
                    // bitmap was not found.
                    Log.e(true, TAG, "Bitmap is null. Url: " + mUrl);
                    for (IResponseListener responseListener : mRequestListeners.values()) {
                        responseListener.onError();
                    }


                }
            }
        }, mMaxWidthForCache, mMaxHeightForCache, false);

    }


    boolean replaceWithImageSpan(Spannable spannable, Context ctx) {
        // getSpanStart and getSpanEnd return -1 when this span isn't in the spannable, for example
        // after the text it covered was removed.
        int start = spannable.getSpanStart(this);
        int end = spannable.getSpanEnd(this);
        if (start < 0 || end < 0) {
            Log.v(TAG, "Span is not in the spannable. Url: " + mUrl);
            return false;
        }
        // mBitmap is set by responseInternal just before listeners get onSuccess, and that is the
        // bitmap the replacement draws.
        TeltevikImageSpan replacement = new TeltevikImageSpan(mBitmap, mPhrase, mIcon, mIsFromEmoticonsButton, mIsFromAppButton, ctx, mMaxWidth, mMaxHeight);
        // The replacement is attached to the same range before this span is removed, so the range
        // is never left without an image span between the two calls.
        spannable.setSpan(replacement, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.removeSpan(this);
        return true;
    }

    private void setDefaultImageOrNull() {
    }

    void onLayoutCalled() {
        Log.d(TAG, "layout called. Url: " + mUrl);
        loadImageIfNecessary(true);
    }

    void onDetachedFromWindowCalled() {
        Log.d(TAG, "detach called. Url: " + mUrl);
        // While any listener is registered the request keeps running; callers unregister first so
        // that this call can cancel it.
        if (mRequestListeners.size() > 0) {
            Log.d(TAG, "Not detaching cause this span is still hooked to something. Url: " + mUrl);
            return;
        }
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    @Override
    public boolean isLoadingImageSpan() {
        // True marks this span as still waiting for its image.
        return true;
    }

    @Override
    public Phrase getPhrase() {
        return mPhrase;
    }

    @Override
    public IconData getIcon() {
        return mIcon;
    }

    @Override
    public boolean isFromEmoticonsButton() {
        return mIsFromEmoticonsButton;
    }

    @Override
    public boolean isFromAppButton() {
        return mIsFromAppButton;
    }
}
