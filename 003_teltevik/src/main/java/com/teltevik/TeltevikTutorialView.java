package com.teltevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The edit-text tutorial overlay: dims everything but an ellipse over the highlighted phrase and
 * tells its listener of each confirmed single tap, and whether it fell inside that ellipse. Its
 * children (close button, instructions image) come from the layout
 * teltevik_contextual_suggestions_tutorial.
 */
public class TeltevikTutorialView extends RelativeLayout {
	private static final String TAG = "TeltevikTutorialView";

	private final RectF mHighlightEllipse = new RectF();
	private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private onTutorialWindowSingleTapConfirmed mOnSingleTapConfirmed;

	public interface onTutorialWindowSingleTapConfirmed {
		/** Returns true when the tap was handled. */
		boolean tutorialWindowSingleTapConfirmed(boolean inHighlightedArea);
	}

	public TeltevikTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mOverlayPaint.setColor(getResources().getColor(R.color.teltevik_tutorial_overlay));
		mHighlightPaint.setColor(getResources().getColor(R.color.teltevik_tutorial_highlight));
		mHighlightPaint.setStyle(Paint.Style.STROKE);
		mHighlightPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				try {
					return mOnSingleTapConfirmed != null
							&& mOnSingleTapConfirmed.tutorialWindowSingleTapConfirmed(isInHighlightEllipse(e.getX(), e.getY()));
				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught Exception in onSingleTapConfirmed", ex);
					return false;
				}
			}
		});
	}

	public void setOnTutorialWindowSingleTapConfirmed(onTutorialWindowSingleTapConfirmed listener) {
		mOnSingleTapConfirmed = listener;
	}

	/** The ellipse is the one inscribed in this rect, in this view's coordinates. */
	public void setHighlightEllipseValues(Rect rect) {
		mHighlightEllipse.set(rect);
		invalidate();
	}

	private boolean isInHighlightEllipse(float x, float y) {
		float dx = (x - mHighlightEllipse.centerX()) / (mHighlightEllipse.width() / 2);
		float dy = (y - mHighlightEllipse.centerY()) / (mHighlightEllipse.height() / 2);
		return dx * dx + dy * dy <= 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path overlay = new Path();
		overlay.setFillType(Path.FillType.EVEN_ODD);
		overlay.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		overlay.addOval(mHighlightEllipse, Path.Direction.CW);
		canvas.drawPath(overlay, mOverlayPaint);
		canvas.drawOval(mHighlightEllipse, mHighlightPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
