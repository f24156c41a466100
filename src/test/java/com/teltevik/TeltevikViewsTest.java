/*
 * Drives TeltevikTextView and TeltevikEditText inside a Robolectric activity with native graphics,
 * so layout offsets map to real pixel positions and a tap lands on a chosen character. setUp waits
 * for the keywords, turns the edit-text tutorial off, sets Manual suggestion mode and closes any
 * popup left open, since the config instance outlives each test. Helpers build encoded messages
 * from phrase names, type through an input connection, tap at a text offset and read the latest
 * popup's items. Each action idles the main looper, so posted work has run before the assertions
 * read the result.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 7, 8, 9 and 12: icons in TeltevikTextView and TeltevikEditText, tapping icons, the
 * suggestions popup and closing popups, with the example app's keywords.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measurement, so a tap finds the character under it
public class TeltevikViewsTest {
	private Activity mActivity;
	private JsonParser mParser;

	@Before
	public void setUp() throws Exception {
		mParser = KeywordsLoaded.afterInit(RuntimeEnvironment.getApplication());
		// Tests that change these two values on the shared config rely on this reset before the
		// next test.
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
		TeltevikPrivateConfig.getInstance().suggestionMode = TeltevikPrivateConfig.SuggestionMode.Manual;
		// setup() takes the activity through create, start and resume, so views added to it can
		// lay out.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Teltevik.closeAllOpenedPopups();
	}

	private static void idle(long millis) {
		// idleFor advances the looper clock and runs the tasks that fall due, which plain idling
		// would leave waiting when they are delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lays the view out alone in the activity. */
	private <T extends View> T show(T view) {
		mActivity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The idle lets layout run; tap needs getLayout to be non-null.
		idle(100);
		return view;
	}

	/** An encoded message whose given phrases were icons (their first icon). */
	private String encoded(String text, String... phraseNames) {
		SpannableStringBuilder message = new SpannableStringBuilder(text);
		for (String name : phraseNames) {
			Phrase phrase = mParser.getPhraseByName(name);
			IconData icon = phrase.icons[0];
			// Offsets come from the text as already changed by earlier phrases, so names are
			// replaced in argument order. A phrase missing from the text gives -1 here and makes
			// the replace fail.
			int start = message.toString().indexOf(phrase.getPartToReplace());
			String unicode = icon.getUnicodeToReplaceText();
			message.replace(start, start + phrase.getPartToReplace().length(), unicode);
			// The image span covers the unicode put where the phrase was, as the edit text would
			// hold it.
			message.setSpan(new TeltevikImageSpan(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), phrase, icon, false, false,
					mActivity, 4, 4), start, start + unicode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return Teltevik.encodeMessage(message);
	}

	/** The icons of the text, in text order. */
	private static ITeltevikImageSpan[] icons(CharSequence text) {
		ITeltevikImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ITeltevikImageSpan.class);
		Arrays.sort(spans, new SpanStartSorter((Spanned) text));
		return spans;
	}

	private static int iconAt(TextView view, int index) {
		// Start offset of the index-th icon in text order, ready to pass to tap.
		return ((Spanned) view.getText()).getSpanStart(icons(view.getText())[index]);
	}

	/** A finger tap in the middle of the character at offset, then the double-tap wait. */
	private static void tap(TextView view, int offset) {
		tap(view, offset, SystemClock.uptimeMillis());
	}

	private static void tap(TextView view, int offset, long now) {
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// x is the midpoint between this character's left edge and the next one's, shifted from
		// layout into view coordinates; e.g. edges at 30 and 40 px with 8 px padding give 43.
		float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
		// The 2f keeps the line's vertical middle in float, so odd line heights are not rounded
		// down.
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point, 40 ms apart, make a tap. The 500 ms idle waits past the
		// double-tap timeout, so single-tap handling has run before the caller checks.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	private static void type(TeltevikEditText editText, String text) {
		// newCursorPosition 1 leaves the cursor after the committed text, as a keyboard does, so
		// each later type call appends.
		editText.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		idle(50);
	}

	private static PopupWindow latestPopup() {
		// Robolectric records the most recently shown popup, so this is the one opened by the last
		// action.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String titleOfItem(PopupWindow popup, int index) {
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks);
		// Each child of the tracks layout is one icon item, and its title view holds the phrase
		// shown.
		return ((TextView) tracks.getChildAt(index).findViewById(R.id.teltevik_action_item_title)).getText().toString();
	}

	// Job 7
	@Test
	public void textViewShowsIconsInPlaceOfPhrasesAndPlainTextAsIs() {
		TeltevikTextView view = show(new TeltevikTextView(mActivity));
		// Apple is replaced first, then coffee; each is found in the text as already changed.
		view.setText(encoded("an apple with coffee", "apple", "coffee"));

		ITeltevikImageSpan[] spans = icons(view.getText());
		assertEquals(2, spans.length);
		assertEquals(1, spans[0].getIcon().id);
		// The icons keep text order: apple's id 1, then coffee's id 4.
		assertEquals(4, spans[1].getIcon().id);
		assertEquals("an ", view.getText().subSequence(0, iconAt(view, 0)).toString());
		assertFalse(view.getText().toString().contains("apple"));

		// A plain String with no encoding stays as written and gets no icons.
		view.setText("no known words here");
		assertEquals("no known words here", view.getText().toString());
		assertEquals(0, icons(view.getText()).length);
	}

	// Job 8
	@Test
	public void tappingIconsOpensTheInfoPopupOrTheExternalAppStorePageOrWebsite() {
		TeltevikTextView view = show(new TeltevikTextView(mActivity));
		view.setText(encoded("apple, then beer, then pizza", "apple", "beer", "pizza"));

		// Apple's icon has no external app, so the tap opens the info popup.
		tap(view, iconAt(view, 0));
		assertTrue(latestPopup().isShowing());
		assertEquals("apple", titleOfItem(latestPopup(), 0));
		assertTrue(Teltevik.closeAllOpenedPopups());

		// Beer's icon opens com.example.beerapp: the store page while it is not installed, the app
		// once it is.
		tap(view, iconAt(view, 1));
		// getNextStartedActivity takes the intents the activity started, oldest first; with the
		// app not installed, the tap opened its store page.
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.beerapp", started.getDataString());

		// Registering a launcher activity for the package makes the package manager resolve it,
		// which the next tap treats as installed.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.beerapp";
		launcher.activityInfo.name = "com.example.beerapp.Main";
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.beerapp"), launcher);
		tap(view, iconAt(view, 1));
		started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("com.example.beerapp", started.getComponent().getPackageName());

		// Pizza's icon has a website, so the tap starts a view intent on its URL.
		tap(view, iconAt(view, 2));
		started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://www.example.com/pizza", started.getDataString());
	}

	// Job 9
	@Test
	public void typingAPhraseMarksItAndShowsOrReplacesByMode() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		// In Manual mode a phrase only gets a marker span; no popup opens, so closing finds none.
		type(editText, "a smile");
		assertEquals(1, editText.getText().getSpans(0, editText.length(), TeltevikWordMarkerSpan.class).length);
		assertFalse(Teltevik.closeAllOpenedPopups());

		TeltevikPrivateConfig.getInstance().suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoDisplaySuggestions;
		type(editText, " wink");
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks);
		// The popup holds one row per icon of the phrase "wink".
		assertEquals(mParser.getPhraseByName("wink").icons.length, tracks.getChildCount());

		// Picking an icon in the popup puts it in place of the phrase and closes the popup.
		tracks.getChildAt(0).performClick();
		idle(50);
		assertFalse(popup.isShowing());
		assertFalse(editText.getText().toString().contains("wink"));
		// Id 9 is the icon behind the first row.
		assertEquals(9, icons(editText.getText())[0].getIcon().id);

		// In AutoReplacePhrases mode the typed phrase becomes an icon without a popup, giving
		// wink's and apple's icons.
		TeltevikPrivateConfig.getInstance().suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases;
		type(editText, " apple");
		assertFalse(editText.getText().toString().contains("apple"));
		assertEquals(2, icons(editText.getText()).length);
	}

	/** The phrases the word markers of the edit text cover, in no set order. */
	private static String[] markedPhrases(TeltevikEditText editText) {
		Editable text = editText.getText();
		TeltevikWordMarkerSpan[] markers = text.getSpans(0, text.length(), TeltevikWordMarkerSpan.class);
		String[] phrases = new String[markers.length];
		for (int i = 0; i < markers.length; i++) {
			phrases[i] = text.subSequence(text.getSpanStart(markers[i]), text.getSpanEnd(markers[i])).toString();
		}
		// Sorted alphabetically, so tests can compare with a fixed list.
		Arrays.sort(phrases);
		return phrases;
	}

	@Test
	public void typingAfterADottedCapitalIMarksThePhraseInPlace() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		type(editText, "\u0130zmir apple");
		assertEquals(Arrays.asList("apple"), Arrays.asList(markedPhrases(editText)));
	}

	@Test
	public void typingGoesOnWhenTheTutorialCannotShowInAThemedEditText() {
		// A view inflated under a theme has no activity as its context, so the tutorial fails.
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = true;
		// The themed wrapper around the activity is the view's context.
		TeltevikEditText editText = show(new TeltevikEditText(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault)));
		type(editText, "an apple");
		type(editText, " and pizza");
		// Both phrases being marked shows that the tutorial's failure on the first typing stopped
		// neither it nor the next.
		assertEquals(Arrays.asList("apple", "pizza"), Arrays.asList(markedPhrases(editText)));
	}

	@Test
	public void theHalfOfACutEmojiIsDroppedAndTheTextBeforeItKept() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		// charAt(1) is the low half of a surrogate pair, left alone; the edit text drops it and
		// keeps "ok".
		type(editText, "ok" + "\uD83D\uDE00".charAt(1));
		assertEquals("ok", editText.getText().toString());
	}

	@Test
	public void backspaceRightAfterAnIconDeletesIt() {
		TeltevikPrivateConfig.getInstance().suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases;
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		// In AutoReplacePhrases mode "apple" is already an icon once typing ends.
		type(editText, "an apple");
		assertEquals(1, icons(editText.getText()).length);

		// The cursor sits right after the icon, so one delete removes the whole icon, not part of
		// its chars.
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("an ", editText.getText().toString());
		assertEquals(0, icons(editText.getText()).length);
	}

	@Test
	public void copyThenPasteKeepsTheIcons() {
		TeltevikPrivateConfig.getInstance().suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases;
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		editText.requestFocus();
		type(editText, "an apple");
		TeltevikPrivateConfig.getInstance().suggestionMode = TeltevikPrivateConfig.SuggestionMode.Manual;
		String shown = editText.getText().toString();

		// Selecting all makes the copy take the icon along with "an ".
		editText.setSelection(0, editText.length());
		editText.onTextContextMenuItem(android.R.id.copy);
		// The clipboard gets the encoded message, not the icon's stand-in character; the text
		// keeps its icon.
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// shown holds the icon's unicode; the clip holds the encoded message instead.
		assertNotEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(shown, editText.getText().toString());
		assertEquals(1, icons(editText.getText()).length);

		editText.setSelection(editText.length());
		// The cursor is at the end, so the paste appends the decoded copy.
		editText.onTextContextMenuItem(android.R.id.paste);
		assertEquals(shown + shown, editText.getText().toString());
		ITeltevikImageSpan[] spans = icons(editText.getText());
		assertEquals(2, spans.length);
		// The second icon is apple's id 1, rebuilt from the clipboard text.
		assertEquals(1, spans[1].getIcon().id);
	}

	@Test
	public void extendingTheSelectionMovesItsEndToTheGivenPosition() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		type(editText, "hello there");
		editText.setSelection(8);
		// The anchor stays at 8 and only the end moves, so the end may end up before the start.
		editText.extendSelection(5);
		assertEquals(8, editText.getSelectionStart());
		assertEquals(5, editText.getSelectionEnd());
	}

	// Job 12
	@Test
	public void closeAllOpenedPopupsClosesAnOpenPopupAndSaysWhetherOneWas() {
		TeltevikTextView view = show(new TeltevikTextView(mActivity));
		view.setText(encoded("an apple", "apple"));
		// Nothing is open yet, so the call reports false.
		assertFalse(Teltevik.closeAllOpenedPopups());
		tap(view, iconAt(view, 0));
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());

		assertTrue(Teltevik.closeAllOpenedPopups());
		assertFalse(popup.isShowing());
		// A second call right after finds nothing open.
		assertFalse(Teltevik.closeAllOpenedPopups());
	}

	@Test
	public void backKeyOnTheTextViewClosesItsPopup() {
		TeltevikTextView view = show(new TeltevikTextView(mActivity));
		view.setText(encoded("an apple", "apple"));
		tap(view, iconAt(view, 0));
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());

		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The down event is consumed but the popup stays until the up event.
		assertTrue(view.dispatchKeyEventPreIme(down));
		assertTrue(popup.isShowing());
		// changeAction copies the down event with only its action changed, so the pair matches.
		assertTrue(view.dispatchKeyEventPreIme(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
		assertFalse(popup.isShowing());
	}

	@Test
	public void inManualModeATapOnTheMarkedPhraseOpensItsSuggestionsAndOneOnPlainTextNothing() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		type(editText, "say cheese and smile");
		// Offset 1 is in "say", which is no phrase, so nothing opens.
		tap(editText, 1);
		assertFalse(Teltevik.closeAllOpenedPopups());

		// indexOf plus 2 lands in the middle of "smile", away from its edges.
		tap(editText, editText.getText().toString().indexOf("smile") + 2);
		assertTrue(latestPopup().isShowing());
		assertEquals(mParser.getPhraseByName("smile").icons.length,
				((ViewGroup) latestPopup().getContentView().findViewById(R.id.teltevik_quickaction_tracks)).getChildCount());
	}

	/** Opens the suggestions of the phrase or icon at offset and picks the item at index. */
	private static void pick(TeltevikEditText editText, int offset, int index) {
		tap(editText, offset);
		((ViewGroup) latestPopup().getContentView().findViewById(R.id.teltevik_quickaction_tracks)).getChildAt(index).performClick();
		idle(50);
	}

	@Test
	public void switchingAPickedIconPutsTheNewOneInItsPlaceAndTypingGoesOn() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		type(editText, "say smile with friends");
		// "say " is 4 chars, so offset 6 is inside "smile"; row 0 gives icon 8.
		pick(editText, 6, 0);
		assertEquals(8, icons(editText.getText())[0].getIcon().id);
		// Offset 4 is now the icon's first char; row 1 switches it to icon 20.
		pick(editText, 4, 1);

		Editable text = editText.getText();
		ITeltevikImageSpan[] spans = icons(text);
		assertEquals(1, spans.length);
		assertEquals(20, spans[0].getIcon().id);
		assertEquals("say ", text.subSequence(0, text.getSpanStart(spans[0])).toString());
		assertEquals(" with friends", text.subSequence(text.getSpanEnd(spans[0]), text.length()).toString());
		// The new icon still stands for what was typed, so the original string is unchanged.
		assertEquals("say smile with friends", Teltevik.getOriginalString(mActivity, text));

		type(editText, " and pizza");
		TeltevikWordMarkerSpan[] markers = text.getSpans(0, text.length(), TeltevikWordMarkerSpan.class);
		assertEquals(1, markers.length);
		// Only "pizza" is marked: "smile" is now an icon and carries no marker.
		assertEquals("pizza", text.subSequence(text.getSpanStart(markers[0]), text.getSpanEnd(markers[0])).toString());
	}

	@Test
	public void theTouchOutsideThatClosedAPopupDoesNotReopenItButALaterTapDoes() {
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		type(editText, "say smile");
		// Offset 6 is inside "smile", whose suggestions popup this opens.
		assertTheClosingTouchDoesNotReopen(editText, 6);
		TeltevikTextView view = show(new TeltevikTextView(mActivity));
		view.setText(encoded("an apple", "apple"));
		assertTheClosingTouchDoesNotReopen(view, iconAt(view, 0));
	}

	/** On a device the touch down outside the popup reaches it as ACTION_OUTSIDE with the same time. */
	private static void assertTheClosingTouchDoesNotReopen(TextView view, int offset) {
		tap(view, offset);
		PopupWindow popup = latestPopup();
		long now = SystemClock.uptimeMillis();
		// The outside touch carries the same time as the tap that follows.
		popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(popup.isShowing());
		// A tap with that same down time is taken as the touch that closed the popup, so nothing
		// reopens.
		tap(view, offset, now);
		assertFalse(Teltevik.closeAllOpenedPopups());
		// A tap with a fresh time reopens the popup, and the close confirms it and leaves none
		// open.
		tap(view, offset);
		assertTrue(Teltevik.closeAllOpenedPopups());
	}

	@Test
	public void viewsLayOutInTheLayoutEditor() {
		// isInEditMode returning true makes the view behave as in a layout preview.
		TeltevikTextView view = show(new TeltevikTextView(mActivity) {
			@Override
			public boolean isInEditMode() {
				return true;
			}
		});
		view.setText("an apple");
		idle(100);
		// The layout holds the text as given.
		assertEquals("an apple", view.getLayout().getText().toString());
		// Showing the edit text in its place detaches the text view.
		TeltevikEditText editText = show(new TeltevikEditText(mActivity) {
			@Override
			public boolean isInEditMode() {
				return true;
			}
		});
		editText.setText("a pizza");
		idle(100);
		assertEquals("a pizza", editText.getLayout().getText().toString());
	}

	@Test
	public void textViewLeavesTheTextPlainWhenIconsAreOff() {
		TeltevikTextView view = show(new TeltevikTextView(mActivity));
		// With icons off, the encoded message is shown raw, invisible chars included, with no
		// image spans.
		view.setDoNotShowIcons(true);
		String message = encoded("an apple", "apple");
		view.setText(message);
		assertEquals(message, view.getText().toString());
		assertEquals(0, icons(view.getText()).length);
	}

	@Test
	public void autoReplacePassesOverLockedIcons() {
		// Id 6 is a locked icon, asserted here so the test fails early if the keywords change.
		IconData locked = mParser.getIconById(6);
		assertTrue(locked.isLocked);
		TeltevikEditText editText = show(new TeltevikEditText(mActivity));
		// With the watcher removed, appending "beer" is neither marked nor replaced, so only the
		// hand-made span below applies.
		editText.removeTheTeltevikTextWatcher();
		editText.getText().append("beer");
		TeltevikSuggestionSpan span = new TeltevikSuggestionSpan(new Phrase("beer", locked), editText, "beer");
		editText.getText().setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The locked icon is passed over: the text keeps "beer" and gets no icon.
		editText.replaceSuggestionWithIcon(span, mParser);
		assertEquals("beer", editText.getText().toString());
		assertEquals(0, icons(editText.getText()).length);
	}
}
