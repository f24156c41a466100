/*
 * Sets the tutorial's show limit to 2 and the words needed before it returns to 2, then checks
 * these by typing. Closing with the button, typing one more word and then a second brings it back
 * as its second showing. A tap anywhere closes it, and further words never reopen it once the
 * limit is reached.
 */
package com.teltevik.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import com.teltevik.R;
import com.teltevik.data.TutorialsData;

import org.junit.Test;

/** When the edit-text tutorial closes, and when it is not shown again (a process of its own, as each test class). */
public class EditTextTutorialRulesTest extends TutorialTestBase {

	@Test
	public void tutorialClosesAndComesBackOnlyAfterEnoughWordsAndUpToItsLimit() {
		mConfig.maxTimesToShowTutorial = 2;
		mConfig.numberOfWordsRequiredToShowTutorialAgain = 2;
		type("apple");
		PopupWindow tutorial = latestPopup();
		tutorial.getContentView().findViewById(R.id.teltevik_tutorial_close_button).performClick();
		assertFalse(tutorial.isShowing());

		// One word after closing is below the threshold of two.
		type(" banana");
		assertFalse(tutorial.isShowing());
		type(" pizza");
		assertTrue(tutorial.isShowing());
		assertEquals(2, TutorialsData.timesShowedEditTextTutorial());
		mConfig.closeTutorialOnClickAnywhere = true;
		// The point 1,1 is off the phrase, so only closeTutorialOnClickAnywhere can close the
		// tutorial here.
		tap(tutorial, 1, 1);
		assertFalse(tutorial.isShowing());

		// Three more words pass the threshold, but the show count has reached its limit of 2.
		type(" coffee wink");
		type(" smile");
		assertFalse(tutorial.isShowing());
		assertEquals(2, TutorialsData.timesShowedEditTextTutorial());
	}
}
