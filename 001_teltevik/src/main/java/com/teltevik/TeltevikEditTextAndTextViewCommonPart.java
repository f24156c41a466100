package com.teltevik;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.quick.action.QuickAction;
import com.teltevik.support.GestureDetectorCompat;

/**
 * This class holds common code for the {@link TeltevikEditText} and {@link TeltevikTextView}, so that both of these derivations of the
 * original EditText and TextView support the Teltevik data in the same way.
 * 
 */
class TeltevikEditTextAndTextViewCommonPart implements ITeltevikTextContainer {

	private static final String		TAG				= "TeltevikEditTextAndTextViewCommonPart";

	private boolean					mIsEditText;
	private TextView				mTextView;

	private GestureDetectorCompat	mGestureDetector;
	private TeltevikGestureListener	mGestureListener;

	private QuickAction				mQuickAction;
	private ITeltevikTextWatcher		mTextWatcher;

	/**
	 * This flag keeps the Teltevik watcher registered at most once, and makes repeated add and
	 * remove calls no-ops.
	 */
	private boolean					mTextWatcherEnabled	= false;

	/**
	 * When set, text given to the view stays plain: no icons are put in.
	 */
	boolean							mDoNotShowIcons		= false;

	private TeltevikLoadingImageSpansContainer mLoadingImageSpansContainer = new TeltevikLoadingImageSpansContainer(this);

	public TeltevikEditTextAndTextViewCommonPart(TextView textView) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		mTextView = textView;

		mIsEditText = mTextView instanceof TeltevikEditText;
		if (mIsEditText) {
			// Only report sessions from Teltevik edit text and not for Teltevik text view which might not be shown
			// to the user.
			AnalyticsReporter.reportNewSession();
		}

		// The view must implement ITeltevikGestureResponder. A view that is not an TeltevikEditText
		// must also be an TeltevikTextView, or the casts below throw ClassCastException.
		mGestureListener = new TeltevikGestureListener((ITeltevikGestureResponder) mTextView);
		mGestureDetector = new GestureDetectorCompat(mTextView.getContext(), mGestureListener);
		if (mIsEditText) {
			mTextWatcher = new TeltevikEditTextTextWatcher((TeltevikEditText) mTextView);
		} else {
			mTextWatcher = new TeltevikTextViewTextWatcher(mTextView.getContext(), (TeltevikTextView) mTextView);
		}

		addTheTeltevikTextWatcher();

	}

	@SuppressLint("NewApi")
	boolean onTextContextMenuItem(int id) {
		final int ID_CUT = 0x01020020;
		final int ID_COPY = 0x01020021;
		final int ID_PASTE = 0x01020022;

		// When the view is unfocused, the range covers the whole text and selStart and selEnd stay
		// 0. Min and max are ordered and clamped at 0. For example, a selection 7..3 gives min 3
		// and max 7.
		int min = 0;
		int max = mTextView.getText().length();
		int selStart = 0;
		int selEnd = 0;

		if (mTextView.isFocused()) {
			selStart = mTextView.getSelectionStart();
			selEnd = mTextView.getSelectionEnd();

			min = Math.max(0, Math.min(selStart, selEnd));
			max = Math.max(0, Math.max(selStart, selEnd));
		}

		switch (id) {
		case ID_PASTE:

			// Super pastes first so the pasted text is in the Editable before the whole text is
			// scanned for icons.
			boolean result = ((ITeltevikTextEditor) mTextView).callSuperOnTextContextMenuItem(id);

			JsonParser dataParser = TeltevikPhraseReplacementData.getDataParser();
			if (mTextView instanceof ISuggestionDisplayer) {
				TeltevikIconConverter.decodeMessage(mTextView.getContext(), (Editable) mTextView.getText(), (ISuggestionDisplayer) mTextView,
						null, this, dataParser, null, false);
			} else if (mTextView instanceof IIconInfoDisplayer) {
				TeltevikIconConverter.decodeMessage(mTextView.getContext(), (Editable) mTextView.getText(), null, (IIconInfoDisplayer) mTextView,
						this, dataParser, null, ((TeltevikTextView) mTextView).mUseSmallIcons);
			} else {
				Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
			}

			return result;

		case ID_COPY:
			return copyOrCut(id, min, max, selStart, selEnd, true);

		case ID_CUT:
			return copyOrCut(id, min, max, selStart, selEnd, false);

		default:
			return ((ITeltevikTextEditor) mTextView).callSuperOnTextContextMenuItem(id);

		}
	};

	@SuppressLint("NewApi")
	boolean dispatchKeyEventPreIme(KeyEvent event) {
		Log.d(TAG, "In dispatch key event pre ime. Key is: " + event.getAction());

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// From version 5 on, a back press is tracked from its first down, which is consumed
			// even if no popup is open. The popups close on up only if tracking held and the press
			// was not canceled. Below 5, every back up goes straight to onBack. onBack's result is
			// returned, and super never sees these events.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.ECLAIR)) {
					mTextView.getKeyDispatcherState().startTracking(event, this);
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (!Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.ECLAIR)) {
					return onBack();
				}
				mTextView.getKeyDispatcherState().handleUpEvent(event);
				if (event.isTracking() && !event.isCanceled()) {
					return onBack();
				}
			}
		}

		return ((ITeltevikTextEditor) mTextView).callSuperDispatchKeyEventPreIme(event);
	}

	boolean onTouchEvent(MotionEvent event) {

		Log.d(TAG, "in on touch event: " + event.getAction());

		// The gesture detector sees every event, including those passed on to super.
		mGestureDetector.onTouchEvent(event);

		int position = getPositionOfTouchEventInText(event);

		if (position != -1) {
			// The text must be an Editable here, for the text view too.
			TeltevikSuggestionSpan[] suggestions = ((Editable) mTextView.getText()).getSpans(position, position, TeltevikSuggestionSpan.class);
			ITeltevikIconInfoSpan[] iconInfos = ((Editable) mTextView.getText()).getSpans(position, position, ITeltevikIconInfoSpan.class);
			if (suggestions.length == 0 && iconInfos.length == 0) {
				// A touch off Teltevik spans stops recording and lets the normal text handling run.
				mGestureListener.setRecordEvents(false);
				// This touch event is not on an Teltevik word and therefore EditText should handle it
				return ((ITeltevikTextEditor) mTextView).callSuperOnTouchEvent(event);

			} else {
				if (mGestureListener.ismRecordEvents()) {
					// An event may arrive before the ACTION_DOWN while already recording, so record it too
					mGestureListener.recordEvent(event);
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN && !mGestureListener.ismRecordEvents()) {
					mGestureListener.setRecordEvents(true);
					mGestureListener.recordEvent(event);
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				// Touches on Teltevik spans are consumed, so super never moves the cursor or
				// selection there.
				return true;
			}
		} else {
			return ((ITeltevikTextEditor) mTextView).callSuperOnTouchEvent(event);
		}

	}

	@SuppressLint("NewApi")
	int getPositionOfTouchEventInText(MotionEvent event) {
		Log.d(TAG, "event x: " + event.getX() + " y: " + event.getY());

		Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH);

		int x = (int) event.getX();
		int y = (int) event.getY();

		// Converts view coordinates to layout coordinates. For example, x 120 with padding 16 and
		// scrollX 30 gives 134.
		x -= mTextView.getTotalPaddingLeft();
		y -= mTextView.getTotalPaddingTop();
		x += mTextView.getScrollX();
		y += mTextView.getScrollY();

		Layout layout = mTextView.getLayout();

		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		int paragraphDirection = layout.getParagraphDirection(line);
		int maxLineRight = (int) layout.getLineWidth(line);

		// In right-to-left lines, x is mirrored against the line bounds for the end-of-line check
		// only; off was already computed from the unmirrored x. For example, width 300 and x 280
		// give 20.
		if (paragraphDirection == Layout.DIR_LEFT_TO_RIGHT) {

		} else if (paragraphDirection == Layout.DIR_RIGHT_TO_LEFT) {
			// Measure x from the right edge of the line
			Rect bounds = new Rect();
			layout.getLineBounds(line, bounds);
			x = bounds.width() - x;
			Log.d(TAG, "line bounds: " + bounds.toString());
			Log.d(TAG, "new X: " + x);
		} else {

		}

		// Touches beyond the end of the line (with some tolerance) are not on the text
		if (x <= maxLineRight + 25) {
			return off;
		}

		return -1;

	}

	/**
	 * With topBound, y is the line top measured from the view's top: baseline plus the ascent,
	 * which is negative. For example, baseline 40, padding 8 and ascent -30 give 18. Without
	 * topBound, y is the baseline's distance from the view's bottom: a height of 100 gives 52.
	 */
	public Point getPointOfPositionInText(int position, boolean topBound) {
		int left = mTextView.getTotalPaddingLeft();
		int top = mTextView.getTotalPaddingTop();

		Layout layout = mTextView.getLayout();
		// Before the first layout no position has a point.
		if (layout == null) {
			return null;
		}

		float x, y;
		int line = layout.getLineForOffset(position);
		int baseline = layout.getLineBaseline(line);

		x = layout.getPrimaryHorizontal(position);
		x += left;
		x -= mTextView.getScrollX();
		y = baseline;
		y += top;
		y -= mTextView.getScrollY();

		if (topBound) {
			int ascent = layout.getLineAscent(line);

			y += ascent;
		} else {
			int height = mTextView.getHeight();

			// Distance from the bottom of the view
			y = height - y;

		}

		return new Point(Math.round(x), Math.round(y));

	}

	private boolean copyOrCut(int id, int min, int max, int selStart, int selEnd, boolean copy) {

		Log.v(TAG, "copy or cut. id: " + id + " min: " + min + " max: " + max + " selStart: " + selStart + " selEnd: " + selEnd + " copy: " + copy);

		// The copy is taken before any change so a copy action can restore the text exactly.
		Editable original = Editable.Factory.getInstance().newEditable(mTextView.getText());

		// The watcher is removed so that rewriting the text below is not processed as user input.
		removeTheTeltevikTextWatcher();

		Editable text = ((Editable) mTextView.getText());

		TeltevikWordMarkerSpan[] oldTeltevikSpansToRemove = text.getSpans(min, max, TeltevikWordMarkerSpan.class);

		if (oldTeltevikSpansToRemove != null && oldTeltevikSpansToRemove.length > 0) {
			for (TeltevikWordMarkerSpan spanToRemove : oldTeltevikSpansToRemove) {
				text.removeSpan(spanToRemove);
			}
		}

		// Replace the selected icons with their text so that the clipboard gets the encoded text
		String replaced = TeltevikIconConverter.encodeMessage((Spannable) text.subSequence(min, max), mTextView.getContext(), false, null, true);

		CharSequence rightSide = text.subSequence(max, text.length());

		// The selected part is replaced by its encoded text, and the selection is moved over it so
		// super copies or cuts that text. For example, min 2 with a 9-char replacement selects
		// 2..11.
		text.delete(min, text.length());
		text.append(replaced);
		text.append(rightSide);

		setSelection(min, min + replaced.length());

		// For cut, the watcher returns before super removes the text, so that removal goes through
		// it. For copy, the watcher returns only after the original text is restored.
		if (!copy) {
			addTheTeltevikTextWatcher();
		}

		boolean result = ((ITeltevikTextEditor) mTextView).callSuperOnTextContextMenuItem(id);

		if (copy) {
			((ITeltevikTextEditor) mTextView).setText(original, true);
			setSelection(selStart, selEnd);
			addTheTeltevikTextWatcher();
		}

		return result;
	}

	private boolean onBack() {
		return Teltevik.closeAllOpenedPopups();
	}

	void onSetText(Editable text, Editable oldText) {
		// Empty text, and any text while icons are off, is left as is, with no conversion and no
		// sync request.
		if (text.length() == 0 || mDoNotShowIcons) {
			mLoadingImageSpansContainer.onSetText(text, oldText);
			return;
		}

		// The watcher is off while icons are inserted, so the insertions are not processed again.
		removeTheTeltevikTextWatcher();

		JsonParser dataParser = TeltevikPhraseReplacementData.getDataParser();

		if (mTextView instanceof ISuggestionDisplayer) {
			TeltevikIconConverter.decodeMessage(mTextView.getContext(), text, (ISuggestionDisplayer) mTextView, null, this, dataParser, null, false);
		} else if (mTextView instanceof IIconInfoDisplayer) {
			TeltevikIconConverter.decodeMessage(mTextView.getContext(), text, null, (IIconInfoDisplayer) mTextView, this, dataParser, null, ((TeltevikTextView) mTextView).mUseSmallIcons);
		} else {
			Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
		}

		addTheTeltevikTextWatcher();

		// Loading spans that the decoding put in are tracked until their images arrive.
		mLoadingImageSpansContainer.onSetText(text, oldText);

		TeltevikBackendSyncChecker.requestSyncWithServerIfNecessary();

	}

	/**
	 * Only the end is clamped to the text length; start is passed through unchecked.
	 */
	public void setSelection(int start, int stop) {
		if (stop > mTextView.getText().length()) {
			stop = mTextView.getText().length();
		}

		((ITeltevikTextEditor) mTextView).callSuperSetSelection(start, stop);
	}

	public void setSelection(int index) {
		if (index > mTextView.getText().length()) {
			index = mTextView.getText().length();
		}

		((ITeltevikTextEditor) mTextView).callSuperSetSelection(index);
	}

	public void selectAll() {
		((ITeltevikTextEditor) mTextView).callSuperSelectAll();
	}

	public void extendSelection(int index) {
		// index is the new selection end, a position in the text; it is clamped to the text length
		// as in setSelection.
		if (index > mTextView.getText().length()) {
			index = mTextView.getText().length();
		}

		((ITeltevikTextEditor) mTextView).callSuperExtendSelection(index);
	}

	/**
	 * We will put the points in the middle of the start position and the end position
	 * 
	 * @return the center point for above the line and the center point for below the line
	 */
	Point[] calculateCenterPointsForAboveAndBelowLine(int startPos, int endPos) {
		// x is the midpoint of start and end, for example 40 and 100 give 70. Above uses the
		// start's y and below uses the end's y, so a multi-line range sits over its first line and
		// under its last.
		Point startPointForAboveLine = getPointOfPositionInText(startPos, true);
		Point endPointForAboveLine = getPointOfPositionInText(endPos, true);
		Point centerPointForAboveLine = new Point((startPointForAboveLine.x + endPointForAboveLine.x) / 2, startPointForAboveLine.y);

		Point startPointForBelowLine = getPointOfPositionInText(startPos, false);
		Point endPointForBelowLine = getPointOfPositionInText(endPos, false);
		Point centerPointForBelowLine = new Point((startPointForBelowLine.x + endPointForBelowLine.x) / 2, endPointForBelowLine.y);

		Log.v(TAG, "start pos: " + startPos + "end pos: " + endPos);
		Log.v(TAG, "center point for above line: " + centerPointForAboveLine.x + " " + centerPointForAboveLine.y);
		Log.v(TAG, "center point for below line: " + centerPointForBelowLine.x + " " + centerPointForBelowLine.y);

		return new Point[] { centerPointForAboveLine, centerPointForBelowLine };
	}

	/**
	 * This function creates a new quick action which handles the quick action of an specific Teltevik word. If there was an old quick action displayed
	 * (by another Teltevik word) than the previous quick action will be closed and this new quick action is returned.
	 * 
	 * @param touchedView
	 *            the view the quick action is anchored to
	 * @param dataParser
	 *            the data parser for the quick action
	 * @param showCreditsTextIfAllowedByServer
	 *            whether to show the credits text
	 * @return the new quick action
	 */
	QuickAction createAndSetNewQuickAction(View touchedView, JsonParser dataParser, boolean showCreditsTextIfAllowedByServer) {
		// Only one quick action per view is kept; a showing one is dismissed before it is
		// replaced.
		if (mQuickAction != null && mQuickAction.isShowing()) {
			mQuickAction.dismiss();
		}

		mQuickAction = new QuickAction(mTextView.getContext(), touchedView, dataParser, showCreditsTextIfAllowedByServer);

		return mQuickAction;
	}

	/**
	 * After calling this function we no longer scan the TeltevikEditText for any change and if the user will type "smile" nothing will happen and
	 * "smile" will stay "smile"
	 * 
	 * @return the {@link ITeltevikTextWatcher} that was removed
	 */
	ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		if (mTextWatcherEnabled) {
			((ITeltevikTextEditor) mTextView).callSuperRemoveTextChangedListener(mTextWatcher);
			mTextWatcherEnabled = false;
		}
		return mTextWatcher;

	}

	/**
	 * 
	 * To reverse the effect of the call for {@link #removeTheTeltevikTextWatcher()} run this function.
	 * 
	 * @return the {@link ITeltevikTextWatcher} that was added
	 */
	ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		if (!mTextWatcherEnabled) {
			((ITeltevikTextEditor) mTextView).callSuperAddTextChangedListener(mTextWatcher);
			mTextWatcherEnabled = true;
		}

		return mTextWatcher;
	}

	void removeTextChangedListener(TextWatcher textWatcher) {
		// Any Teltevik watcher passed in is ignored in favour of mTextWatcher, to keep the flag
		// accurate.
		if (textWatcher instanceof ITeltevikTextWatcher) {
			Log.e(true, TAG, "Removing the Teltevik text watcher not through calling removeTheTeltevikTextWatcher() "
					+ "which makes sure that there is a max of only one such watcher at each time");
			removeTheTeltevikTextWatcher();
		} else {
			((ITeltevikTextEditor) mTextView).callSuperRemoveTextChangedListener(textWatcher);
		}
	}

	@Override
	public Spannable getText() {
		return (Spannable) mTextView.getText();
	}

	@Override
	public View getView() {
		return mTextView;
	}

	@Override
	public TeltevikLoadingImageSpansContainer getLoadingImageSpansContainer() {
		return mLoadingImageSpansContainer;
	}

	@Override
	public void removeTextWatchers() {
		removeTheTeltevikTextWatcher();
	}

	@Override
	public void addBackTheTextWatchers() {
		addTheTeltevikTextWatcher();
	}

	void onDetachFromWindow() {
		mLoadingImageSpansContainer.onDetachFromWindowCalled();
	}

	void onLayoutCalled() {
		mLoadingImageSpansContainer.onLayoutCalled();
	}

	void addTextChangedListener(TextWatcher textWatcher) {
		if (textWatcher instanceof ITeltevikTextWatcher) {
			Log.e(true, TAG, "Adding the Teltevik text watcher not through calling addTheTeltevikTextWatcher() "
					+ "which makes sure that there is a max of only one such watcher at each time");
			addTheTeltevikTextWatcher();
		} else {
			((ITeltevikTextEditor) mTextView).callSuperAddTextChangedListener(textWatcher);
		}
	}

}
