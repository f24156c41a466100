package com.teltevik;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes a confirmed single tap to the responder, but only for a tap whose down event was
 * recorded, that is one that began on a Teltevik span.
 */
class TeltevikGestureListener extends GestureDetector.SimpleOnGestureListener {
	private static final String TAG = "TeltevikGestureListener";
	private ITeltevikGestureResponder mResponder;
	private boolean mRecordEvents = false;
	private long mRecordedDownTime = -1;

	public TeltevikGestureListener(ITeltevikGestureResponder responder) {
		mResponder = responder;
	}

	/**
	 * Turning recording off forgets the recorded down event.
	 */
	public void setRecordEvents(boolean recordEvents) {
		mRecordEvents = recordEvents;
		if (!recordEvents) {
			mRecordedDownTime = -1;
		}
	}

	public boolean ismRecordEvents() {
		return mRecordEvents;
	}

	public void recordEvent(MotionEvent event) {
		if (mRecordEvents && event.getAction() == MotionEvent.ACTION_DOWN) {
			mRecordedDownTime = event.getDownTime();
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (mRecordEvents && e.getDownTime() == mRecordedDownTime) {
			Log.d(TAG, "Single tap on a Teltevik span");
			mResponder.onSingleTap(e);
			return true;
		}
		return false;
	}
}
