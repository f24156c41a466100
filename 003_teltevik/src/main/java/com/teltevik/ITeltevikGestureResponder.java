package com.teltevik;

import android.view.MotionEvent;

public interface ITeltevikGestureResponder {
	/**
	 * A confirmed single tap that began on a Teltevik span.
	 */
	public void onSingleTap(MotionEvent event);
}
