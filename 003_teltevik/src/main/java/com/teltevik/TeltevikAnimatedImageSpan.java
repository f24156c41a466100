package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.Phrase;

/**
 * Image span of an icon that opens an app or a website. Once it is in the view's text it pulses a
 * few times, so the reader sees it can be tapped. Each frame sets the span again at the same place,
 * which makes the view redraw it.
 */
public class TeltevikAnimatedImageSpan extends TeltevikImageSpan {
	private static final String TAG = "TeltevikAnimatedImageSpan";
	private static final int FRAMES = 30;
	private static final int FRAMES_PER_PULSE = 10;
	private static final long FRAME_MILLIS = 50;

	public TeltevikAnimatedImageSpan(Bitmap image, Phrase phrase, IconData icon, boolean isFromEmoticonsButton, boolean isFromAppButton,
			Context context, int maxIconWidth, int maxIconHeight, final Editable viewText) {
		super(image, phrase, icon, isFromEmoticonsButton, isFromAppButton, context, maxIconWidth, maxIconHeight);
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new NonThrowingRunnable(TAG, "animate", "") {
			private int mFrame = 0;

			@Override
			public void innerRun() {
				int start = viewText.getSpanStart(TeltevikAnimatedImageSpan.this);
				mFrame++;
				// Ends on full opacity, or at once if the span is not (or no longer) in the text.
				boolean last = start < 0 || mFrame >= FRAMES;
				double phase = 2 * Math.PI * mFrame / FRAMES_PER_PULSE;
				getDrawable().setAlpha(last ? 255 : (int) (255 * (0.65 + 0.35 * Math.cos(phase))));
				if (start >= 0) {
					viewText.setSpan(TeltevikAnimatedImageSpan.this, start, viewText.getSpanEnd(TeltevikAnimatedImageSpan.this), viewText.getSpanFlags(TeltevikAnimatedImageSpan.this));
				}
				if (!last) {
					handler.postDelayed(this, FRAME_MILLIS);
				}
			}
		});
	}
}
