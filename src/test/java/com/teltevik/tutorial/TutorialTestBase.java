/*
 * Before each test, builds ExampleActivity through setup, keeps its TeltevikEditText and turns on
 * the edit-text tutorial in the shared config. Subclasses then type and tap through the helpers,
 * which run the main looper after each action.
 */
package com.teltevik.tutorial;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.teltevik.TeltevikEditText;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.example.ExampleActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the example app with the edit-text tutorial on, and types and taps in it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TutorialTestBase {

	protected TeltevikEditText mEditText;
	protected TeltevikPrivateConfig mConfig;

	@Before
	public void startExampleApp() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		mEditText = (TeltevikEditText) activity.findViewById(com.teltevik.example.R.id.example_edit_text);
		mConfig = TeltevikPrivateConfig.getInstance();
		mConfig.useEditTextTutorial = true;
	}

	protected void type(String text) {
		mEditText.getText().append(text);
		// Idling runs the work the text change posted, such as showing the tutorial.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where the tutorial's highlight should be: mid-phrase, at the top of its line, in screen coordinates. */
	protected Point phraseOnScreen(int start, int end) {
		int[] location = new int[2];
		mEditText.getLocationOnScreen(location);
		Point startPoint = mEditText.getPointOfPositionInText(start, true);
		Point endPoint = mEditText.getPointOfPositionInText(end, true);
		// x is the midpoint of the two text positions and y is the start point's y, both offset by
		// the edit text's location on screen; for example, points 10 and 50 at location 100 give x
		// = 130.
		return new Point(location[0] + (startPoint.x + endPoint.x) / 2, location[1] + startPoint.y);
	}

	protected static void tap(PopupWindow window, float x, float y) {
		View view = window.getContentView();
		long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point form a tap; both events go to the popup's content
		// view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the looper by a second runs delayed work the tap triggered, such as closing
		// the popup or opening another one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
