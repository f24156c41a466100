package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;
import com.teltevik.service.utils.TeltevikServiceUtils;
import com.teltevik.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.UUID;

/**
 * EditText that marks known phrases as they are typed, offers their icons in a popup (or puts the
 * icon in by itself, by the config's suggestionMode), and keeps icons through copy, cut and paste.
 * Most behaviour goes to the common part, which is absent in edit mode.
 */
public class TeltevikEditText extends EditText implements ISuggestionDisplayer, ITeltevikTextEditor, ITeltevikGestureResponder {
	private static final String TAG = "TeltevikEditText";
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
	/**
	 * Identifies the message being written in analytics. A new one starts when the text is
	 * cleared after a message.
	 */
	private UUID mMessageId = UUID.randomUUID();

	public TeltevikEditText(Context context) {
		this(context, null);
	}

	public TeltevikEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
		}
	}

	public TeltevikEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
		}
	}

	public boolean onTextContextMenuItem(int id) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onTextContextMenuItem. Id is: " + id, ex);
			return true;
		}
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in dispatchKeyEventPreIme. Event is: " + event, ex);
			return true;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
			return true;
		}
	}

	/**
	 * A tap on a marked phrase (or on an icon put in for one) opens its suggestions, unless it is
	 * the tap that closed them.
	 */
	@Override
	public void onSingleTap(MotionEvent event) {
		try {
			int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(event);
			if (pos == -1) {
				return;
			}
			TeltevikSuggestionSpan[] spans = getText().getSpans(pos, pos, TeltevikSuggestionSpan.class);
			if (spans.length != 0) {
				long eventTime = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					eventTime = event.getEventTime();
				}
				TutorialsData.setTimesUserClickedOnSuggestions(TutorialsData.getTimesUserClickedOnSuggestions() + 1);
				spans[0].onClick(this, eventTime);
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event, ex);
		}
	}

	/**
	 * Opens the popup of the phrase's icons over the phrase; picking one puts it in place of the
	 * phrase (or of the icon there before). An icon whose image is not cached yet shows the phrase
	 * text instead.
	 */
	@Override
	public void displaySuggestions(final TeltevikSuggestionSpan suggestionSpan, final JsonParser parser) {
		final Editable text = getText();
		int start = text.getSpanStart(suggestionSpan);
		int end = text.getSpanEnd(suggestionSpan);
		if (start < 0) {
			Log.w(false, TAG, "Suggestion span is no longer in the text");
			return;
		}
		final Phrase phrase = suggestionSpan.phrase;
		final ITeltevikImageSpan previous = getImageSpanOn(text, start, end);

		final QuickAction quickAction = mTeltevikEditTextAndTextViewerCommonPart.createAndSetNewQuickAction(this, parser, true);
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				suggestionSpan.setDismissEventTime(quickAction.getDismissEventTime());
			}
		});
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		for (int i = 0; i < phrase.icons.length; i++) {
			IconData icon = phrase.icons[i];
			Bitmap cached = Volley.getImageLoader().getCached(config.getIconUrl(icon), config.getMaxWidthForCache(icon),
					config.getMaxHeightForCache(icon), icon.getFileName());
			quickAction.addActionItem(new ActionItem(i, cached == null ? phrase.getPartToReplace() : null,
					cached == null ? null : new BitmapDrawable(getResources(), cached), icon));
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				try {
					IconData icon = phrase.icons[actionId];
					// The watcher is off while the icon goes in, so the insertion is not taken for
					// typing, and back on whatever happens.
					removeTheTeltevikTextWatcher();
					try {
						insertIcon(suggestionSpan, icon, parser);
					} finally {
						addTheTeltevikTextWatcher();
					}
					TeltevikRecentIconsManager.addRecentIcon(String.valueOf(icon.id));
					AnalyticsReporter.reportPhrasesEvent(previous == null ? AnalyticsReporter.PhrasesEventAction.selected : AnalyticsReporter.PhrasesEventAction.switched,
							mMessageId, phrase, new IconData[] { icon }, TeltevikStoreManager.isIconUnlocked(icon),
							previous == null ? null : previous.getIcon(), false, false, false, null, 0, null, 0, 0,
							actionId, phrase.icons.length, 0, 0, 0, 0, 0, null, null);
				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught Exception in onItemClick", ex);
				}
			}
		});
		Point[] points = mTeltevikEditTextAndTextViewerCommonPart.calculateCenterPointsForAboveAndBelowLine(start, end);
		quickAction.show(points[0], points[1]);

		AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.suggested, mMessageId, phrase, phrase.icons, false,
				previous == null ? null : previous.getIcon(), false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null);
	}

	/**
	 * Auto-replace, called by the text watcher while it is off: the phrase becomes its first icon
	 * that the user may use. A phrase whose icons are all locked stays as it is.
	 */
	public void replaceSuggestionWithIcon(TeltevikSuggestionSpan suggestionSpan, JsonParser parser) {
		for (IconData icon : suggestionSpan.phrase.icons) {
			if (!TeltevikStoreManager.isIconLocked(icon)) {
				insertIcon(suggestionSpan, icon, parser);
				return;
			}
		}
		Log.i(TAG, "No unlocked icon to replace the phrase with: " + suggestionSpan.phrase);
	}

	/**
	 * An icon already there gives way to the phrase's own text first, so the new icon takes exactly
	 * its place. A loading icon that the new one covers stops being tracked.
	 */
	private void insertIcon(TeltevikSuggestionSpan suggestionSpan, IconData icon, JsonParser parser) {
		Editable text = getText();
		int start = text.getSpanStart(suggestionSpan);
		int end = text.getSpanEnd(suggestionSpan);
		ITeltevikImageSpan previous = getImageSpanOn(text, start, end);
		if (previous instanceof TeltevikLoadingImageSpan) {
			getTextContainer().getLoadingImageSpansContainer().onRemoveSpan((TeltevikLoadingImageSpan) previous);
		}
		if (previous != null) {
			text.replace(start, end, suggestionSpan.originalText);
		}
		TeltevikIconConverter.insertTeltevikIconToText(getContext(), text, suggestionSpan, icon, getTextContainer(), parser, false, false);
	}

	private static ITeltevikImageSpan getImageSpanOn(Editable text, int start, int end) {
		for (ITeltevikImageSpan span : text.getSpans(start, end, ITeltevikImageSpan.class)) {
			if (text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
				return span;
			}
		}
		return null;
	}

	public UUID getMessageId() {
		return mMessageId;
	}

	public Point getPointOfPositionInText(int position, boolean positionAtEdge) {
		return mTeltevikEditTextAndTextViewerCommonPart.getPointOfPositionInText(position, positionAtEdge);
	}

	public ITeltevikTextContainer getTextContainer() {
		return mTeltevikEditTextAndTextViewerCommonPart;
	}

	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public void setText(CharSequence text, boolean justCallSuper) {
		if (justCallSuper) {
			super.setText(text, BufferType.EDITABLE);
		} else {
			setText(text, BufferType.EDITABLE);
		}
	}

	/**
	 * Null becomes "". Clearing a text that held a message counts as sending that message: it is
	 * reported with the icons the app put in, and a new message id starts. The common part then
	 * gets both the new and the old text. While the EditText is being constructed there is no
	 * common part yet, and the text is set as is.
	 */
	public void setText(CharSequence text, BufferType type) {
		if (isInEditMode() || mTeltevikEditTextAndTextViewerCommonPart == null) {
			super.setText(text, type);
			return;
		}

		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		try {
			if (text == null) {
				text = "";
			}
			Editable oldText = getText();
			if (text.length() == 0 && oldText.length() > 0) {
				onMessageSent(oldText);
			}
			super.setText(text, BufferType.EDITABLE);
			mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText(), oldText);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
		}
	}

	/**
	 * A sent message is the user's activity that keeps the backend sync going.
	 */
	private void onMessageSent(Editable message) {
		TeltevikServiceUtils.setLastUserActivityTime(getContext(), System.currentTimeMillis());
		AnalyticsReporter.reportMessageSentEvent(mMessageId, TeltevikIconConverter.getOriginalString(getContext(), message));
		ITeltevikImageSpan[] icons = message.getSpans(0, message.length(), ITeltevikImageSpan.class);
		Arrays.sort(icons, new SpanStartSorter(message));
		for (int i = 0; i < icons.length; i++) {
			if (icons[i].isFromAppButton()) {
				AnalyticsReporter.reportAppIcon(icons[i].getIcon(), i, mMessageId);
			}
		}
		mMessageId = UUID.randomUUID();
	}

	public void setSelection(int start, int stop) {
		try {
			mTeltevikEditTextAndTextViewerCommonPart.setSelection(start, stop);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. start is: " + start + ". Stop is: " + stop, ex);
		}
	}

	public void setSelection(int index) {
		try {
			mTeltevikEditTextAndTextViewerCommonPart.setSelection(index);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. Index is: " + index, ex);
		}
	}

	public void selectAll() {
		try {
			mTeltevikEditTextAndTextViewerCommonPart.selectAll();
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in selectAll", ex);
		}
	}

	public void extendSelection(int index) {
		try {
			mTeltevikEditTextAndTextViewerCommonPart.extendSelection(index);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in extendSelection. Index is: " + index, ex);
		}
	}

	public void removeTextChangedListener(TextWatcher watcher) {
		mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
	}

	@Override
	public void callSuperSetSelection(int start, int stop) {
		super.setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) {
		super.setSelection(index);
	}

	@Override
	public void callSuperExtendSelection(int index) {
		super.extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		super.selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}

	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}

	protected void onDetachedFromWindow() {
		// In edit mode there is no common part.
		if (mTeltevikEditTextAndTextViewerCommonPart != null) {
			mTeltevikEditTextAndTextViewerCommonPart.onDetachFromWindow();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mTeltevikEditTextAndTextViewerCommonPart != null) {
			mTeltevikEditTextAndTextViewerCommonPart.onLayoutCalled();
		}
	}
}
