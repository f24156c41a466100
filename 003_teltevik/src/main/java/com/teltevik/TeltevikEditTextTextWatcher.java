/*
 * Keeps icon, suggestion and marker spans in a TeltevikEditText consistent while the user edits,
 * and drives auto-suggestion and a tutorial popup. For each edit, beforeTextChanged resets the
 * per-edit state and, on a net deletion, records the icon span the deletion reaches and the
 * suggestion span lying exactly under it; onTextChanged records the inserted range and its text.
 * afterTextChanged then uses both: it refits emoji spans, removes stray surrogates and deletes a
 * partly erased icon, then re-adds phrase markers and picks the suggestion span at the cursor.
 * That span feeds auto-display or auto-replace and may open the tutorial popup, which
 * calculateMarkedWordRect and getTapInstructionsImageAndMargin place on screen. The tutorial view
 * is built once in the constructor, and its tap handlers share the chosen span with
 * afterTextChanged.
 */
package com.teltevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;

/**
 * Text watcher for TeltevikEditText. beforeTextChanged records an icon hit by a deletion,
 * onTextChanged records the inserted range, and afterTextChanged uses both. It then adds phrase
 * markers and may auto-suggest or show the tutorial.
 */
public class TeltevikEditTextTextWatcher implements ITeltevikTextWatcher {

    private static final String TAG = "TeltevikEditTextTextWatcher";

    /**
     * Icon span that the pending deletion cuts into, set only in beforeTextChanged and removed
     * with its remaining text in takeCareOfTeltevikSpanDeletions; null when the current edit does
     * not reach an icon. While it is non-null, afterTextChanged also skips the tutorial.
     */
    private ITeltevikImageSpan mImageSpanToRemove;
    /**
     * Start of that icon span as it was before the edit, or -1 when no icon span was chosen.
     */
    private int mImageSpanToRemoveStart;
    /**
     * Suggestion span whose bounds equal the recorded icon span's bounds, so both can be removed
     * together after the deletion.
     */
    private TeltevikSuggestionSpan mSuggestionSpanForTheReplacedImage;
    /**
     * Text the icon covered before the deletion, stored as a String so later edits cannot change
     * it; here it is only logged.
     */
    private CharSequence mTextBelowImageSpan;

    private TeltevikWordMarkerSpan mMarkerSpanToRemove;
    private int mMarkerSpanToRemoveStart;
    private CharSequence mTextBelowMarkerSpan;

    /**
     * The exact text object handed to beforeTextChanged; afterTextChanged compares by identity,
     * not by content, to decide whether the recorded ranges still apply.
     */
    private CharSequence mTextInBeforeTextChange;
    /**
     * Characters inserted by the last edit, as a String; an empty string for a pure deletion.
     */
    private String mNewText;
    /**
     * Editable from the most recent afterTextChanged; calculateMarkedWordRect and the deletion
     * handling read span positions from it.
     */
    private Editable mEditable;
    /**
     * Inserted range [start, end) in the text after the edit, with end = start + count, so both
     * are equal when nothing was inserted.
     */
    private int mNewTextStart, mNewTextEnd;

    private TeltevikEditText mMessageEditor;

    /**
     * Created on the first show and reused afterwards, with its size reset to the display size on
     * each show.
     */
    private TeltevikTutorialPopupWindow mTutorialWindow;
    private TeltevikTutorialView mTutorialView;
    /**
     * Last rect computed for the tutorial span, in screen pixels with y measured from below the
     * status bar.
     */
    private Rect mMarkedWordRect;
    /**
     * Suggestion span at the cursor chosen by afterTextChanged; cleared at the start of each pass
     * and read by auto-suggest, tutorial placement and both tutorial tap handlers.
     */
    private TeltevikSuggestionSpan mTeltevikSuggestionSpanForTutorial;

    /**
     * Inflates the tutorial view once and wires its close button and its tap handler. Any failure
     * is only logged, so the watcher is still constructed.
     */
    public TeltevikEditTextTextWatcher(TeltevikEditText messageEditor) {
        mMessageEditor = messageEditor;

        try {
            LayoutInflater inflater = (LayoutInflater) messageEditor.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; the view is later given to the popup window as its
            // content.
            mTutorialView = (TeltevikTutorialView) inflater.inflate(R.layout.teltevik_contextual_suggestions_tutorial, null);
            Button closeTutorialButton = (Button)mTutorialView.findViewById(R.id.teltevik_tutorial_close_button);
            closeTutorialButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The close button both dismisses the tutorial and reports it as
                        // cancelled; the catch keeps an error from escaping the click handler.
                        cancelTutorial();
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Caught Exception in onClick", ex);
                    }
                }
            });

            mTutorialView.setOnTutorialWindowSingleTapConfirmed(new TeltevikTutorialView.onTutorialWindowSingleTapConfirmed() {

                @Override
                public boolean tutorialWindowSingleTapConfirmed(boolean inHighlightedArea) {
                    try {
                        if (mTutorialWindow != null && mTutorialWindow.isShowing()) {
                            if (inHighlightedArea) {
                                mTutorialWindow.dismiss();
                                // The window is dismissed first; if the span was cleared meanwhile
                                // by a later afterTextChanged, the tap is then reported as not
                                // handled.
                                if (mTeltevikSuggestionSpanForTutorial != null) {
                                    mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, TeltevikPhraseReplacementData.getDataParser());
                                    // The same click goes to both analytics sinks, each carrying
                                    // the current show count.
                                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Tutorial Phrase Clicked",
                                                    "tutorial display number: " + TutorialsData.timesShowedEditTextTutorial() +
                                                    ", phrase: " + mTeltevikSuggestionSpanForTutorial.phrase.getPhraseSubphraseString(), 0L);
                                        
                                    AnalyticsReporter.reportEditTextTutorialEvent(AnalyticsReporter.EditTextTutorialAction.phraseClicked,
                                                                                mMessageEditor.getMessageId(),
                                                                                mTeltevikSuggestionSpanForTutorial.phrase,
                                                                                TutorialsData.timesShowedEditTextTutorial());
                                    return true;
                                }
                                else {
                                    return false;
                                }
                            }
                            else {
                                if (TeltevikPrivateConfig.getInstance().closeTutorialOnClickAnywhere) {
                                    cancelTutorial();   
                                    return true;
                                }
                                else {
                                    return false;
                                }
                            }
                        }
                        else {
                            return false;
                        }
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Caught Exception in highlightedEllipseSingleTapConfirmed", ex);
                        return false;
                    }
                }
            });
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught an Exception while creating edit text text warcher");
        }
    }

    /**
     * Runs once per edit after the two earlier callbacks: it fixes spans touched by the edit,
     * re-adds phrase markers, picks the suggestion span at the cursor, then may auto-suggest and
     * show the tutorial, all while detached from the editor.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            // The pass is skipped only when suggestions are disabled and debugPerformance is on
            // together; with suggestions disabled alone it still runs. The other two callbacks use
            // the same guard, so no stale state is consumed.
            if (!TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled && 
                TeltevikPrivateConfig.getInstance().debugPerformance) {
                return;
            }
            Log.d(TAG, "in after text changed");
            if (mImageSpanToRemove != null) {
                Log.d(TAG, "afterTextChanged: " + ((s.getSpanStart(mImageSpanToRemove) >= 0) ? "true" : "false"));
            }

            mEditable = s;
            // Cleared first so a span chosen for an earlier edit cannot drive auto-suggest or the
            // tutorial for this one.
            mTeltevikSuggestionSpanForTutorial = null;

            long startTime = System.currentTimeMillis();

            // Any open quick action popup is closed on every text change, before the spans beneath
            // it move.
            QuickAction.dismissAllOpenedQuickActions();

            // The watcher detaches itself before editing the text here (deletions, span moves,
            // markers), so those edits do not call back into it. It is re-added in the finally
            // below, also when the work fails.
            ITeltevikTextWatcher watcher = mMessageEditor.removeTheTeltevikTextWatcher();
            // A mismatch is only logged; processing continues either way.
            assertWatcherIsThis(watcher);

            // Deletion and insertion fixups run only when this is the very object
            // beforeTextChanged saw; otherwise the recorded ranges are not applied to it.
            if (s == mTextInBeforeTextChange) {

                Log.d(TAG, "Start take care of span deletions");
                takeCareOfTeltevikSpanDeletions(s);
                Log.d(TAG, "End take care of span deletions");
            }

            // Empty text skips markers, auto-suggest and the tutorial; the overall timing below is
            // still reported.
            if (mEditable.length() > 0) {

                long markersStartTime = System.currentTimeMillis();

                JsonParser parser = TeltevikPhraseReplacementData.getDataParser();

                Log.d(TAG, "Start add markers");
                TeltevikMarkerInserter.addSuggestionMarkersToText(mEditable, mMessageEditor, parser, mMessageEditor.getContext());
                Log.d(TAG, "End add markers");

                final String dataType = "Phrase Highlighting";
                // Marker timing is reported with the text length as its label, e.g. "42" for a
                // 42-char message.
                AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical,
                                                markersStartTime,
                                                "Performance",
                                                dataType,
                                                String.valueOf(mEditable.length()), TAG, "num chars");

                // With a plain caret both values are equal, so the query below is an empty range
                // and still returns spans that only touch the caret, such as one ending at the
                // word just typed.
                int selStart = mMessageEditor.getSelectionStart();
                int selEnd = mMessageEditor.getSelectionEnd();
                
                TeltevikSuggestionSpan[] teltevikSuggestionSpanCandidatesForTutorial =
                        mEditable.getSpans(selStart, selEnd, TeltevikSuggestionSpan.class);
                
                if (teltevikSuggestionSpanCandidatesForTutorial != null && teltevikSuggestionSpanCandidatesForTutorial.length > 0) {
                    
                    // The first candidate that has no icon laid over it and has a marker span with
                    // exactly its bounds becomes the tutorial span; the loop stops there.
                    for (TeltevikSuggestionSpan ss : teltevikSuggestionSpanCandidatesForTutorial) {
                        boolean foundCoveringImageSpan = false;
                        boolean foundCoveredMarkerSpan = false;
                        int spanStart = mEditable.getSpanStart(ss);
                        int spanEnd = mEditable.getSpanEnd(ss);
                        ITeltevikImageSpan[] imageSpans = mEditable.getSpans(spanStart, spanEnd, ITeltevikImageSpan.class);
                        if (imageSpans != null && imageSpans.length > 0) {
                            for (ITeltevikImageSpan imageSpan : imageSpans){
                                int imageStart = mEditable.getSpanStart(imageSpan);
                                int imageEnd = mEditable.getSpanEnd(imageSpan);
                                // Icon spans that merely touch an edge are ignored, because
                                // getSpans also returns spans that meet the range at a point. For
                                // a suggestion span at 10-15, an icon at 15-17 touches only at 15
                                // and does not count as covering.
                                if ((imageStart != spanEnd && imageEnd != spanStart)) {
                                    foundCoveringImageSpan = true;
                                    break;
                                }
                            }
                        }
                        
                        if (!foundCoveringImageSpan) {
                            TeltevikWordMarkerSpan markerSpans[] = mEditable.getSpans(spanStart, spanEnd, TeltevikWordMarkerSpan.class);
                            if (markerSpans != null && markerSpans.length > 0) {
                                for (TeltevikWordMarkerSpan markerSpan : markerSpans){
                                    int markerStart = mEditable.getSpanStart(markerSpan);
                                    int markerEnd = mEditable.getSpanEnd(markerSpan);
                                    // Only a marker with identical bounds counts; a marker over
                                    // part of the phrase does not.
                                    if (markerStart == spanStart && markerEnd == spanEnd) {
                                        foundCoveredMarkerSpan = true;
                                        break;    
                                    }
                                }    
                            }
                            
                            if (foundCoveredMarkerSpan) {
                                mTeltevikSuggestionSpanForTutorial = ss;
                                break;
                            }
                            else {
                                // Logged and the search moves on to the next candidate.
                                Log.e(true, TAG, "Could not find a marker span underneath a suggestion span without an image above it");
                            }
                        }
                    }
                }
                
                TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

                // Manual mode never acts here. AutoDisplaySuggestions opens the suggestion list
                // for the span, AutoReplacePhrases swaps the phrase for its icon at once; any
                // other mode does nothing.
                if (config.suggestionMode != TeltevikPrivateConfig.SuggestionMode.Manual && mTeltevikSuggestionSpanForTutorial != null) {

                    if (config.suggestionMode == TeltevikPrivateConfig.SuggestionMode.AutoDisplaySuggestions) {
                        mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, parser);
                    }
                    else if (config.suggestionMode == TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases) {
                        mMessageEditor.replaceSuggestionWithIcon(mTeltevikSuggestionSpanForTutorial, parser);
                    }
                }

                // The tutorial is considered only when it is enabled, the emoticons button is not
                // showing, and this edit did not delete into an icon.
                if (config.useEditTextTutorial &&
                    !TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing() &&
                    mImageSpanToRemove == null) {
                    
                    int timesShowedTutorial = TutorialsData.timesShowedEditTextTutorial();

                    if (timesShowedTutorial < config.maxTimesToShowTutorial &&
                        mTeltevikSuggestionSpanForTutorial != null) {
                        
                        // The trimmed phrase part is the key into the stored list of words that
                        // already triggered the tutorial check.
                        String phrase = mTeltevikSuggestionSpanForTutorial.phrase.getPartToReplace().trim();
                        if (!Utils.isStringEmpty(phrase)) {
                            ArrayList<String> wordsThatDisplayedTutorial =
                                    TutorialsData.getStringList(TutorialsData.WORDS_THAT_DISPLAYED_TUTORIAL_KEY);
    
                            if (!wordsThatDisplayedTutorial.contains(phrase)) {
                                // First show is always allowed. After that, stored words per show
                                // (integer division) must reach the threshold and suggestion
                                // clicks must not exceed shows: with 2 shows, 7 words and
                                // threshold 3, 7 / 2 = 3 passes, and 2 clicks pass while 3 clicks
                                // fail.
                                if (timesShowedTutorial == 0 ||
                                    ((wordsThatDisplayedTutorial.size() / timesShowedTutorial >= config.numberOfWordsRequiredToShowTutorialAgain)
                                            &&
                                         TutorialsData.getTimesUserClickedOnSuggestions() <= timesShowedTutorial)) {
                                    
                                    // The rect must exist and have positive width; a zero-width
                                    // rect skips the tutorial without a log.
                                    mMarkedWordRect = calculateMarkedWordRect();
                                    if (mMarkedWordRect != null && mMarkedWordRect.left < mMarkedWordRect.right) {
                                        showTutorialPopupWindow();
                                        // The show is reported with the count read before this
                                        // report, and the opened event then reads the count again.
                                        TutorialsData.reportShowEditTextTutorial(TutorialsData.timesShowedEditTextTutorial());
                                        AnalyticsReporter.reportEditTextTutorialEvent(AnalyticsReporter.EditTextTutorialAction.opened,                                                                            
                                                                                    mMessageEditor.getMessageId(),
                                                                                    (mTeltevikSuggestionSpanForTutorial == null ? null : mTeltevikSuggestionSpanForTutorial.phrase),
                                                                                    TutorialsData.timesShowedEditTextTutorial());                                                                                                                                               
                                    }
                                    else if(mMarkedWordRect == null){
                                        Log.w(true, TAG, "mMarkedWordRect is null, so not signaling to show tutorial");
                                    }
                                }
                                
                                // The phrase is stored whether or not the tutorial opened, so each
                                // phrase is checked once, and the list size feeds the
                                // words-per-show ratio above.
                                wordsThatDisplayedTutorial.add(phrase);
                                TutorialsData.setStringList(TutorialsData.WORDS_THAT_DISPLAYED_TUTORIAL_KEY, wordsThatDisplayedTutorial);
                            }
                        }
                    }
                }
                
            }

            Log.d(TAG, "ATC end");

            // Covers the whole pass from startTime, including deletion handling and markers.
            final String dataType = "After Text Change Processing";
            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose,
                                            startTime,
                                            "Performance",
                                            dataType,
                                            String.valueOf(mEditable.length()), TAG, "num chars");
        } catch (Throwable ex) {
            // Errors are logged; the finally re-adds the watcher so the editor keeps getting
            // callbacks even after a failure.
            Log.e(true, TAG, "Caught Exception in Aftet text changed. Message is: " + s, ex);
        } finally {
            assertWatcherIsThis(mMessageEditor.addTheTeltevikTextWatcher());
        }
    }

    /**
     * Two independent steps: insertion fixups run when the recorded inserted range still holds the
     * recorded text, then an icon the deletion cut into is removed with what is left of its text.
     */
    private void takeCareOfTeltevikSpanDeletions(Editable s) {
        try {

            Log.d(TAG, "Text below marker span: " + mTextBelowMarkerSpan + ". Below image span: " + mTextBelowImageSpan);

            // Bounds check so subSequence cannot run past the end of the text.
            if (mNewTextEnd <= s.length()) {

                Editable newText = (Editable) s.subSequence(mNewTextStart, mNewTextEnd);
                // Case-insensitive check that the range still holds the inserted text. For a pure
                // deletion both sides are empty, so the fixups still run around the deletion
                // point.
                if (newText != null && newText.toString().equalsIgnoreCase(mNewText)) {

                    Log.d(TAG, "Start make image spans fit emojis");
                    // Emoji icon spans near the edit are refitted to emoji boundaries before
                    // uncovered emoji in the range are handled.
                    makeImageSpansFitEmojiAgain(s, mNewTextStart, mNewTextEnd, TeltevikPhraseReplacementData.getDataParser());
                    Log.d(TAG, "End make image spans fit emojis");
                    Log.d(TAG, "Start handle uncovered emojis");
                    TeltevikIconConverter.handleUncoveredEmoji(s, mNewTextStart, mNewTextEnd, TeltevikPhraseReplacementData.getDataParser(),
                            this.mMessageEditor.getContext(), this.mMessageEditor, null, null, false, mMessageEditor.getMessageId());
                    Log.d(TAG, "End handle uncovered emojis");

                    Log.d(TAG, "Start remove isolated surrogates");
                    // end starts as the length of the inserted range and shrinks by one with each
                    // deleted char, so the scan keeps to that range.
                    int end = mNewTextStart + newText.length();
                    int step = 1;
                    // A valid surrogate pair advances by two. A high surrogate with no low
                    // surrogate after it is deleted, e.g. a lone high surrogate typed as the last
                    // char of the text. A low surrogate is deleted unless the char before it is a
                    // high surrogate.
                    for (int i = mNewTextStart; i < end; i += step) {
                        char c = s.charAt(i);
                        boolean remove = false;
                        step = 1;
                        if (Character.isHighSurrogate(c)) {
                            if (i + 1 == s.length() || !Character.isLowSurrogate(s.charAt(i + 1))) {
                                remove = true;
                            } else {
                                ++step;
                            }
                        } else if (Character.isLowSurrogate(c) && mNewTextStart != 0 && Character.isHighSurrogate(s.charAt(i - 1)) ) {
                            // This is OK...
                        }
                        else if (Character.isLowSurrogate(c)){
                            remove = true;
                        }
                        if (remove) {
                            s.delete(i, i + 1);
                            --end;
                            Log.w(false, TAG, "Removed lone surrogate");
                        }
                    }
                    Log.d(TAG, "End remove isolated surrogates");
                }
            }

            // When the recorded icon span is still attached, it is removed along with its
            // suggestion span and the rest of its text, and the caret goes to its old start.
            // Example: an icon over 4-9 loses the char at 8 to backspace, so the span now at 4-8
            // is removed, 4-8 is deleted and the caret is set to 4.
            if (mImageSpanToRemove != null) {
                Log.d(TAG, "ATC deletion of icon detected");
                int start = mEditable.getSpanStart(mImageSpanToRemove);
                if (start >= 0) {
                    int end = mEditable.getSpanEnd(mImageSpanToRemove);
                    mEditable.removeSpan(mImageSpanToRemove);
                    mEditable.removeSpan(mSuggestionSpanForTheReplacedImage);
                    mEditable.delete(start, end);
                    mMessageEditor.setSelection(start);
                }

                Log.d(TAG, "End removing image span");
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception while taking care of span deletion.", ex);
        }
    }

    /**
     * For each emoji image span within 3 chars of [start, end), finds the first emoji inside the span
     * plus one following char. An emoji is one code point, a known pair, or either of these
     * followed by a variation selector. The image span and the suggestion span exactly under it
     * are then re-set to cover that emoji. Returns true if any span did not already match.
     */
    private static boolean makeImageSpansFitEmojiAgain(Spannable text, int start, int end, JsonParser parser) {
        boolean result = false;
        

        // The search window grows by 3 chars on each side, clamped to the text: an edit at 10-11
        // in a 12-char text scans 7-12.
        start = Math.max(0, start - 3);
        end = Math.min(end + 3, text.length());

        ITeltevikImageSpan[] spans = text.getSpans(start, end, ITeltevikImageSpan.class);
        if (spans != null && spans.length > 0) {
          
            for (ITeltevikImageSpan span : spans) {
                // Only emoji icons can be found by the lookup below; any other icon would always
                // be dropped, so it is left as it is.
                if (!span.getIcon().isEmoji) {
                    continue;
                }
                int startSpan = text.getSpanStart(span);
                int origEndSpan = text.getSpanEnd(span);
                // The scan runs one char past the span end so that an emoji cut by the span edge,
                // such as one whose variation selector lies just after it, can be found whole.
                int endSpan = Math.min(text.length(), origEndSpan + 1);

                int startEmoji = -1;
                int endEmoji = -1;

                // Scans by code point and stops at the first emoji; skip counts the chars the
                // current match or miss consumes.
                for (int i = startSpan; i < endSpan; ) {
                    int skip = 0;
                    IconData icon = null;
                    
                    if (icon == null) {
                        int unicode = Character.codePointAt(text, i);
                        skip = Character.charCount(unicode);
                        // Single code points are looked up only above 0xff; lower ones can match
                        // only as the first half of a pair.
                        if (unicode > 0xff) {
                            icon = parser.getEmoji(unicode);
                        }

                        int followUnicode = -1;
                        boolean secondUnicodeExists = false;
                        // A pair is tried only when its second code point starts inside the scan
                        // window.
                        if (icon == null && i + skip < endSpan) {
                            followUnicode = Character.codePointAt(text, i + skip);

                            icon = parser.getEmoji(new int[] {unicode, followUnicode});
                            if (icon != null) {
                                secondUnicodeExists = true;
                                skip += Character.charCount(followUnicode);
                            }
                        }

                        if (icon != null && i + skip < endSpan) {
                            int nextUnicode = Character.codePointAt(text, i + skip);
                            // When a variation selector follows, the icon for the selector form is
                            // used. If the parser has none, the base icon is wrapped and
                            // registered with the parser so later lookups find it. skip then also
                            // covers the selector.
                            if (nextUnicode == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {
                                IconData oldIcon = icon;
                                if (secondUnicodeExists) {
                                    icon = parser.getEmojiWithVarientSelector(new int[] {
                                            unicode, followUnicode
                                    });
                                } else {
                                    icon = parser.getEmojiWithVarientSelector(unicode);
                                }

                                if (icon == null) {
                                    icon = new EmojiWithVarientSelector(oldIcon);
                                    parser.addEmojiWithVarientSelector(icon);
                                }

                                skip += Character.charCount(nextUnicode);
                            }
                        }
                    }

                    if (icon != null) {
                        startEmoji = i;
                        endEmoji = i + skip;
                        break;
                    }
                    else {
                        // A miss advances by the first code point only, so a pair lookup that
                        // failed is retried from its second code point.
                        i += skip;
                    }
                }

                // When no emoji is found, startEmoji stays -1, so the span counts as changed: it
                // and its suggestion span are removed and the guard below does not re-add them.
                if (startEmoji != startSpan || endEmoji != origEndSpan) {
                    result = true;
                    text.removeSpan(span);

                    // The suggestion span is matched on the old bounds, before the icon span
                    // moves.
                    TeltevikSuggestionSpan ss = getSuggestionSpanBelowImage(text, startSpan, origEndSpan);
                    if (ss != null) {
                        text.removeSpan(ss);
                    }

                    if (startEmoji >= 0 && endEmoji >= 0 && startEmoji >= startSpan && endEmoji <= endSpan) {
                        // The found emoji covers the whole old span, so the spans grow to its end.
                        // Example: a span at 5-7 over a pair, with a selector at 7 and endSpan 8,
                        // becomes 5-8.
                        if (startEmoji <= startSpan && endEmoji >= origEndSpan) {
                            if (startEmoji >= startSpan && origEndSpan < endSpan && endEmoji > origEndSpan && endEmoji <= endSpan) {
                                if (ss != null) {
                                    // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of
                                    // the spans.
                                    text.setSpan(ss, startEmoji, endEmoji, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                text.setSpan(span, startEmoji, endEmoji, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                Log.d(TAG, "Expanded emoji from: " + startSpan + "-" + endSpan + " to: " + startEmoji + "-" +endEmoji);
                            }
                        } else {
                            // Otherwise the emoji starts later or ends earlier than the old span,
                            // and both spans move to exactly the emoji: a span at 5-9 whose emoji
                            // is at 5-7 becomes 5-7.
                            if (ss != null) {
                                text.setSpan(ss, startEmoji, endEmoji, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            text.setSpan(span, startEmoji, endEmoji, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            Log.d(TAG, "Reduced emoji from: " + startSpan + "-" + endSpan + " to: " + startEmoji + "-" + endEmoji);
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * getSpans also returns spans that only overlap or touch the range, so just a span with
     * exactly the given bounds is returned; null when none matches.
     */
    private static TeltevikSuggestionSpan getSuggestionSpanBelowImage(Spannable text, int startSpan, int endSpan) {
        TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(startSpan, endSpan, TeltevikSuggestionSpan.class);
        if (suggestionSpans != null && suggestionSpans.length > 0) {
            for (TeltevikSuggestionSpan ss : suggestionSpans) {
                int ssStart = text.getSpanStart(ss);
                int ssEnd = text.getSpanEnd(ss);
                if (ssStart == startSpan && ssEnd == endSpan) {
                    return ss;
                }
            }
        }

        return null;
    }

    /**
     * Resets all per-edit state, then, when an edit removes more chars than it inserts, looks for
     * an icon span the removed range cuts into from its end and reports that deletion to
     * analytics.
     */
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        try {
            if (!TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled && 
                TeltevikPrivateConfig.getInstance().debugPerformance) {
                return;
            }

            long startTime = System.currentTimeMillis();

            mImageSpanToRemove = null;
            mSuggestionSpanForTheReplacedImage = null;
            mTextBelowImageSpan = null;
            mMarkerSpanToRemove = null;
            mTextBelowMarkerSpan = null;
            mImageSpanToRemoveStart = -1;
            mMarkerSpanToRemoveStart = -1;

            // Kept for the identity check in afterTextChanged.
            mTextInBeforeTextChange = text;
            Log.d(TAG, "B4 text changed - start: " + start + " count: " + count + " after: " + after);

            // Only net deletions are checked: backspace at 8 gives start 8, count 1, after 0.
            // Replacing one char with two is skipped.
            if (after < count && after >= 0) {
                Spannable spannable = (Spannable) text;
                // Spans are queried at the end of the removed range. A span starting exactly there
                // lies wholly after the deletion and is passed over: deleting char 3 next to an
                // icon at 4-6 queries point 4, whose span starts at 4.
                ITeltevikImageSpan[] imageSpans = spannable.getSpans(start + count, start + count, ITeltevikImageSpan.class);
                if (imageSpans != null && imageSpans.length > 0) {
                    for (int i = 0; i < imageSpans.length; ++i) {
                        ITeltevikImageSpan span = imageSpans[i];
                        mImageSpanToRemoveStart = spannable.getSpanStart(span);
                        if (mImageSpanToRemoveStart != start + count) {
                            mImageSpanToRemove = span;
                            break;
                        } else {
                            // Reset so the start stays -1 when the loop ends with no span chosen.
                            mImageSpanToRemoveStart = -1;
                        }
                    }
                }

                int imageSpanEnd = 0;
                if (mImageSpanToRemove != null) {
                    imageSpanEnd = spannable.getSpanEnd(mImageSpanToRemove);
                    // Read now, since the deletion will change what the span covers.
                    mTextBelowImageSpan = text.subSequence(mImageSpanToRemoveStart, imageSpanEnd)
                            .toString();

                    // The suggestion span with the icon's exact bounds is recorded so
                    // afterTextChanged can remove both together.
                    TeltevikSuggestionSpan[] suggestionSpans = spannable.getSpans(mImageSpanToRemoveStart,
                            imageSpanEnd, TeltevikSuggestionSpan.class);

                    if (suggestionSpans != null && suggestionSpans.length > 0) {
                        for (TeltevikSuggestionSpan ss : suggestionSpans) {
                            int strt = spannable.getSpanStart(ss);
                            int end = spannable.getSpanEnd(ss);
                            if (strt == mImageSpanToRemoveStart && end == imageSpanEnd) {
                                mSuggestionSpanForTheReplacedImage = ss;
                                break;
                            }
                        }
                    }
                }  

                if (mImageSpanToRemove != null) {
                    // Analytics errors are caught here, so the spans already recorded still reach
                    // afterTextChanged.
                    try {                      
                        String removedIconPath = mImageSpanToRemove.getIcon().getFileName();

                        Phrase phrase = null;
                        String phraseString = null;
                        if (mSuggestionSpanForTheReplacedImage == null) {
                            Log.w(false, TAG, "There was no suggestion span for a replaced image span: " + removedIconPath);
                        }
                        else{
                            phrase = mSuggestionSpanForTheReplacedImage.phrase;
                            if (phrase == null) {
                                Log.e(true, TAG, "There is a deleting, but phrase is null: " + removedIconPath);
                            }
                            else {
                                phraseString = Phrase.getPhraseSubphraseString(phrase.getName(), phrase.getPartToReplace());
                            }
                        }
                        // Reports a backspace deletion with the phrase, when known, the icon, its
                        // unlock state and where it came from; every remaining argument is passed
                        // as null, false or 0.
                        AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.backspaceDelete,
                                                             mMessageEditor.getMessageId(),
                                                             phrase,
                                                             null,
                                                             TeltevikStoreManager.isIconUnlocked(mImageSpanToRemove.getIcon()),
                                                             mImageSpanToRemove.getIcon(), 
                                                             mImageSpanToRemove.isFromEmoticonsButton(), 
                                                             mImageSpanToRemove.isFromAppButton(), 
                                                             false,
                                                             null, 
                                                             0, 
                                                             null, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             0, 
                                                             null, 
                                                             null);
                        
                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, 
                                "Deleted Icon",
                                removedIconPath,
                                phraseString, 0L);
                        
                        final String dataType = "B4 Text Change Processing";
                        // Timing is reported only when an icon deletion was detected.
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose,
                                                        startTime,
                                                        "Performance",
                                                        dataType,
                                                        String.valueOf(text.length()), TAG, "num chars");
                    } catch (Throwable ex) {
                        Log.e(true, TAG, "Caught exception while firing icon deleted event", ex);
                    }
                }

            }

            Log.d(TAG, "B4 text changed - end");
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in beforeTextChanged", ex);
        }

    }

    /**
     * Records the inserted range for afterTextChanged. Typing "a" at 5 gives start 5, count 1, so
     * the range is 5-6 with text "a"; a backspace gives count 0 and an empty range at start.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        
        if (!TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled && 
            TeltevikPrivateConfig.getInstance().debugPerformance) {
            return;
        }
        
        Log.d(TAG, "onTextChanged.  text: " + text + ". start: " + start + ". before: " + before
                + ". count: " + count);

        if (mImageSpanToRemove != null) {
            Log.d(TAG, "onTextChanged: " + ((((Spannable) text).getSpanStart(mImageSpanToRemove) >= 0) ? "true" : "false"));
        }
        
        mNewTextStart = start;
        mNewTextEnd = start + count;
        mNewText = text.subSequence(start, start + count).toString();
        Log.d(TAG, "onTextChanged - End");
    }
    
    /**
     * Recomputes the span rect, positions the tap-instructions image beside it, then shows the
     * tutorial as a popup the size of the display, centred over the editor. It returns without
     * showing when the rect cannot be computed.
     */
    private void showTutorialPopupWindow() {
        Display display = ((WindowManager) mMessageEditor.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Rect r = new Rect();
        Window window = ((Activity)mMessageEditor.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);

        // The top of the visible frame is taken as the status bar height; subtracting it from the
        // screen height puts the quadrant test in the same coordinates as the rect.
        int statusBarHeight = r.top;

        mMarkedWordRect = calculateMarkedWordRect();
        
        if (mMarkedWordRect == null) {
            Log.w(true, TAG, "mMarkedWordRect is null, so not showing tutorial");
            return;
        }

        // The highlight ellipse is drawn around the rect.
        mTutorialView.setHighlightEllipseValues(mMarkedWordRect);

        ImageView tapInstructionsImage = (ImageView)mTutorialView.findViewById(R.id.teltevik_tutorial_instructions_image);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)mMessageEditor.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Returns the image resource, then the left margin and the top margin for it.
        int[] imageAndMargin = getTapInstructionsImageAndMargin(displaymetrics.widthPixels, displaymetrics.heightPixels - statusBarHeight, mMarkedWordRect);
        tapInstructionsImage.setImageResource(imageAndMargin[0]);

        RelativeLayout.LayoutParams tapInstructionsLayoutParams = (RelativeLayout.LayoutParams)tapInstructionsImage.getLayoutParams();
        tapInstructionsLayoutParams.leftMargin = imageAndMargin[1];
        tapInstructionsLayoutParams.topMargin = imageAndMargin[2];
        tapInstructionsImage.setLayoutParams(tapInstructionsLayoutParams);

        // Built on the first show; later shows reuse it and only update its size.
        if(mTutorialWindow == null){
            mTutorialWindow = new TeltevikTutorialPopupWindow(mTutorialView, display.getWidth(), display.getHeight(), true);
        }
        else{
            mTutorialWindow.setWidth(display.getWidth());
            mTutorialWindow.setHeight(display.getHeight());
        }
        // INPUT_METHOD_NOT_NEEDED lets the popup lie over the soft keyboard instead of being moved
        // by it.
        mTutorialWindow.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mTutorialWindow.showAtLocation(mMessageEditor, Gravity.CENTER, 0, 0);

    }
    
    /**
     * Picks an image by the quadrant the rect centre falls in and sets it beside the rect, toward
     * the screen centre. On the left half the image's left edge is at the centre x; on the right
     * half its right edge is, by subtracting the bitmap width. On the upper half it sits below the
     * rect; on the lower half it sits above it by the bitmap height. Centres exactly on a halfway
     * line take the left and upper branches.
     */
    private int[] getTapInstructionsImageAndMargin(int screenWidth, int screenHeight, Rect markedWordRect) {
        
        if (screenWidth / 2 >= markedWordRect.centerX()) {
            if (screenHeight / 2 >= markedWordRect.centerY()) {
                // Should display bottom left 
                return new int[] {R.drawable.teltevik_tutorial_bottom_left,
                                  markedWordRect.centerX(),
                                  markedWordRect.bottom};
            }
            else {
                // Should display top left
                BitmapDrawable bd=(BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_top_left);
                // Example: on a 1080 x 1800 screen a rect centred at (300, 1200) is on the left
                // and lower half, so the image's left margin is 300 and its top margin is rect.top
                // minus its height.
                return new int[] {R.drawable.teltevik_tutorial_top_left,
                                  markedWordRect.centerX(),
                                  markedWordRect.top - bd.getBitmap().getHeight()};
            }
        }
        else {
            if (screenHeight / 2 >= markedWordRect.centerY()) {
                // Should display bottom right
                BitmapDrawable bd=(BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_bottom_right);
                return new int[] {R.drawable.teltevik_tutorial_bottom_right,
                                  markedWordRect.centerX() - bd.getBitmap().getWidth(),
                                  markedWordRect.bottom};
            }   
            else {
                // Should display top right
                BitmapDrawable bd=(BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_top_right);
                return new int[] {R.drawable.teltevik_tutorial_top_right,
                                  markedWordRect.centerX() - bd.getBitmap().getWidth(),
                                  markedWordRect.top - bd.getBitmap().getHeight()};
            }
        }
    }
    
    /**
     * Screen rect of the tutorial span, padded on every side. Its y values are measured from below
     * the status bar. It needs mEditable and mTeltevikSuggestionSpanForTutorial to be set. Returns
     * null when either text position has no point.
     */
    private Rect calculateMarkedWordRect() {
        Rect r = new Rect();
        Window window = ((Activity)mMessageEditor.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);

        int statusBarHeight = r.top;
        
        int start = mEditable.getSpanStart(mTeltevikSuggestionSpanForTutorial);
        int end = mEditable.getSpanEnd(mTeltevikSuggestionSpanForTutorial);
        // Span start and end offsets are turned into points within the editor, which returns null
        // for a position it cannot place.
        Point topLeftPoint = mMessageEditor.getPointOfPositionInText(start, true);
        Point bottomRightPoint = mMessageEditor.getPointOfPositionInText(end, false);

        if(topLeftPoint != null && bottomRightPoint != null){
            
            int[] editorLocationOnScreen = new int[2];
            // The editor's screen position is added to turn editor points into screen points.
            mMessageEditor.getLocationOnScreen(editorLocationOnScreen);
            
            Log.i("AVERY", 
                    String.valueOf((editorLocationOnScreen[0] + topLeftPoint.x)) + 
                    ", " + String.valueOf((editorLocationOnScreen[1] + topLeftPoint.y)) + 
                    ", " + String.valueOf((editorLocationOnScreen[0] + bottomRightPoint.x)) +
                    ", " + String.valueOf((editorLocationOnScreen[1] + bottomRightPoint.y)));
                    
            // The 7 dp padding is converted to pixels, e.g. 14 px at a density of 2.
            int ellipseMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0F, 
                                                                 mMessageEditor.getContext().getResources().getDisplayMetrics());
            return new Rect((editorLocationOnScreen[0] + topLeftPoint.x) - ellipseMargin, 
                            (editorLocationOnScreen[1] + topLeftPoint.y - statusBarHeight) - ellipseMargin,
                            (editorLocationOnScreen[0] + bottomRightPoint.x) + ellipseMargin,
                            (editorLocationOnScreen[1] + mMessageEditor.getHeight() - bottomRightPoint.y - statusBarHeight) + ellipseMargin);
        }
        else {
            return null;
        }
        
    }

    /**
     * Only logs when the watcher detached or re-added is not this one; callers carry on either
     * way.
     */
    private void assertWatcherIsThis(ITeltevikTextWatcher watcher) {
        if (!this.equals(watcher)) {
            Log.e(true, TAG, "Removed or added a text watcher which is not this");
        }
    }

    /**
     * Dismisses the tutorial and reports the cancellation to both analytics sinks. mTutorialWindow
     * must already exist, which happens on the first show.
     */
    private void cancelTutorial() {
        mTutorialWindow.dismiss();
        // With no tutorial span or phrase, an empty string and a null phrase are reported.
        String phraseString = "";
        Phrase phrase = null;
        if (mTeltevikSuggestionSpanForTutorial != null && mTeltevikSuggestionSpanForTutorial.phrase != null) {
            phrase = mTeltevikSuggestionSpanForTutorial.phrase;
            phraseString = phrase.getPhraseSubphraseString();
        }
        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Tutorial Canceled",
                        "tutorial display number: " + TutorialsData.timesShowedEditTextTutorial() +
                        ", phrase: " + phraseString, 0L);
        AnalyticsReporter.reportEditTextTutorialEvent(AnalyticsReporter.EditTextTutorialAction.cancelled,
                                mMessageEditor.getMessageId(),
                                phrase,
                                TutorialsData.timesShowedEditTextTutorial());
    }
}
