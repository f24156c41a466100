/*
 * Typing a phrase from the example app's keywords shows the tutorial popup and counts one showing.
 * A tap off the phrase leaves it open, while a tap on the phrase's highlight closes it and leaves
 * a different, showing popup for the suggestions.
 */
package com.teltevik.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.widget.PopupWindow;

import com.teltevik.TeltevikTutorialPopupWindow;
import com.teltevik.data.TutorialsData;

import org.junit.Test;

/** The edit-text tutorial (job 10) in the example app, typing phrases of its keywords. */
public class EditTextTutorialTest extends TutorialTestBase {

	@Test
	public void tutorialHighlightsTheTypedPhraseAndATapThereOpensItsSuggestions() {
		type("apple");
		PopupWindow tutorial = latestPopup();
		assertTrue(tutorial instanceof TeltevikTutorialPopupWindow);
		assertTrue(tutorial.isShowing());
		assertEquals(1, TutorialsData.timesShowedEditTextTutorial());

		// Characters 0 to 5 are "apple", the whole typed phrase.
		Point phrase = phraseOnScreen(0, 5);
		tap(tutorial, 1, 1);
		assertTrue(tutorial.isShowing());
		tap(tutorial, phrase.x, phrase.y);
		assertFalse(tutorial.isShowing());
		assertTrue(latestPopup() != tutorial && latestPopup().isShowing());
	}
}
