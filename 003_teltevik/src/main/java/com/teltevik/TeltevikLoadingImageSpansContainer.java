/*
 * Tracks the loading image spans of one text container and drives them. Each added span gets this
 * container registered as its listener and starts loading. On success the span is swapped for its
 * image in the container's text. On success or error the span leaves the set, is unregistered, and
 * an optional outer listener is told the outcome. onSetText moves tracking from old text to new
 * text, while onLayoutCalled and onDetachFromWindowCalled forward those events to every tracked
 * span.
 */
package com.teltevik;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.volley.toolbox.IResponseListener;

import java.util.HashSet;

public class TeltevikLoadingImageSpansContainer {


    private static final String TAG = "TeltevikLoadingImageSpansContainer";
    /**
     * Spans still waiting for their image; as a HashSet, it tracks a span added twice only once.
     */
    private HashSet<TeltevikLoadingImageSpan> mSpans = new HashSet<TeltevikLoadingImageSpan>();
    ITeltevikTextContainer mTextContainer;

    /**
     * Null when built with the one-argument constructor, in which case outcomes are not reported
     * further.
     */
    private IResponseListener mListener;

    public TeltevikLoadingImageSpansContainer(ITeltevikTextContainer textContainer, IResponseListener listener) {
        this(textContainer);
        mListener = listener;
    }

    public TeltevikLoadingImageSpansContainer(ITeltevikTextContainer textContainer) {
        mTextContainer = textContainer;
    }


    public void addLoadingImageSpan(final TeltevikLoadingImageSpan span) {
        mSpans.add(span);
        // The container itself is the id, so re-adding a span replaces its listener instead of
        // adding a second one.
        span.registerResponseListener(this, new IResponseListener() {

            @Override
            public void onSuccess() {
                Spannable spannable = mTextContainer.getText();
                boolean replaced = span.replaceWithImageSpan(spannable, mTextContainer.getView().getContext());
                if (!replaced) {
                    if (mTextContainer instanceof TeltevikEditTextAndTextViewCommonPart) {
                        View v = ((TeltevikEditTextAndTextViewCommonPart) mTextContainer).getView();
                        if (v instanceof TeltevikEditText) {
                            Log.v(TAG, "Span not replaced in EditText, probably because text it covered was deleted");
                        } else {
                            Log.e(true, TAG, "Span not replaced. Text container class is: " + v.getClass().getSimpleName());
                        }
                    } else {
                        Log.e(true, TAG, "Span not replaced. Text container class is: " + mTextContainer.getClass().getSimpleName());
                    }
                }
                Log.d(TAG, "detaching from span after replacing with image. Success: " + replaced);
                // A failed replacement is reported as an error and never as a success, as is a load
                // error.
                removeLoadingImagespan(span, replaced, !replaced, false);
            }

            @Override
            public void onError() {
                // A load error removes the span without replacing it and reports onError to the
                // outer listener.
                removeLoadingImagespan(span, false, true, false);
            }
        });
        // This is not a layout pass, so a cached image can arrive and replace the span before this
        // call returns.
        span.loadImageIfNecessary(false);
    }

    /**
     * The span leaves the set at once. Unregistering and notifying run immediately when sync is
     * true, or on a later main-looper turn otherwise. The span callbacks pass false, so the span's
     * listener map isn't changed while the span is still iterating over it.
     */
    private void removeLoadingImagespan(final TeltevikLoadingImageSpan span, final boolean success, final boolean error, boolean sync) {
        mSpans.remove(span);
        if (sync)
            removeLoadingImageSpanInner(span, success, error);
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new NonThrowingRunnable(TAG, "removeLoadingImagespan. Success: " + success + ". Error: " + error, "") {

                @Override
                public void innerRun() {
                    removeLoadingImageSpanInner(span, success, error);
                }
            });

        }
    }

    private void removeLoadingImageSpanInner(final TeltevikLoadingImageSpan span, final boolean success, final boolean error) {
        span.unregisterResponseListener(this);
        span.onDetachedFromWindowCalled();
        // When success and error are both false, as from onSetText and onRemoveSpan, neither
        // callback is made.
        if (mListener != null) {
            if (success)
                mListener.onSuccess();
            if (error)
                mListener.onError();
        }

    }

    public void onDetachFromWindowCalled() {
        // Spans are unregistered but stay in mSpans, so onLayoutCalled still forwards to them.
        for (TeltevikLoadingImageSpan span : mSpans) {
            span.unregisterResponseListener(this);
            span.onDetachedFromWindowCalled();
        }
    }

    public void onLayoutCalled() {
        for (TeltevikLoadingImageSpan span : mSpans) {
            span.onLayoutCalled();
        }
    }

    public void onSetText(Spannable text, Spannable oldText) {
        // Old spans are dropped synchronously only when the text actually changes; after that,
        // every span still tracked is detached too.
        if (!TextUtils.isEmpty(oldText)) {
            if (!oldText.equals(text)) {
                TeltevikLoadingImageSpan[] spans = oldText.getSpans(0, oldText.length(), TeltevikLoadingImageSpan.class);
                if (spans != null) {
                    for (TeltevikLoadingImageSpan span : spans) {
                        removeLoadingImagespan(span, false, false, true);
                    }
                }
                onDetachFromWindowCalled();
            }
        }

        if (TextUtils.isEmpty(text))
            return;
        TeltevikLoadingImageSpan[] spans = text.getSpans(0, text.length(), TeltevikLoadingImageSpan.class);
        if (spans == null)
            return;
        for (TeltevikLoadingImageSpan span : spans) {
            // Each loading span found in the new text is registered and starts loading.
            addLoadingImageSpan(span);

        }

    }

    /**
     * Synchronous, so before this returns the span is unregistered and, if nothing else listens,
     * its request is cancelled; the outer listener is not notified.
     */
    public void onRemoveSpan(TeltevikLoadingImageSpan span) {
        removeLoadingImagespan(span, false, false, true);
    }
}
