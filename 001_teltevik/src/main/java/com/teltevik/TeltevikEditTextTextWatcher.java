/*
 * Keeps the spans of a custom edit text consistent across each text change. beforeTextChanged
 * spots a delete that reaches into an icon span and records the deleted text and its position.
 * afterTextChanged then removes that icon and puts the text back, and onTextChanged flags an
 * immediate reinsertion of that same text so the next afterTextChanged deletes it. On every change
 * afterTextChanged detaches the watcher, re-adds suggestion markers, picks a suggestion span at
 * the cursor and acts on it according to the configured suggestion mode. It may also hide the
 * keyboard and queue the tutorial, which a layout listener registered in the constructor shows
 * once the keyboard closes.
 */
package com.teltevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;

/**
 * Watches an TeltevikEditText and keeps icon spans and suggestion markers in step with what the
 * user types. When a delete touches an icon, the icon is removed and its underlying text is put
 * back. After each change it also decides whether to show the one-time contextual tutorial popup.
 * State passes from beforeTextChanged through onTextChanged to afterTextChanged in the fields
 * below, so the three callbacks must run in that order for each change.
 */
public class TeltevikEditTextTextWatcher implements ITeltevikTextWatcher {

    private TeltevikEditText mMessageEditor;
    /**
     * Text removed by a delete that reached into an icon span, set in beforeTextChanged and read
     * in afterTextChanged to restore it. It is cleared at the start of every beforeTextChanged
     * call, so null means the current change was not such a delete.
     */
    private String mTextToReplaceWith = null;
    /**
     * Offset shared by two paths: the icon restore, set in beforeTextChanged, and the removal of a
     * repeated insertion, set in onTextChanged. afterTextChanged reads whichever path set it last.
     */
    private int mStart = 0;
    /**
     * In the icon restore path this holds the length of the replacing text (the after argument, 0
     * for a plain backspace), so afterTextChanged replaces [mStart, mStart + mCount) with the
     * deleted text. In the repeat path it is the length of the inserted text to delete.
     */
    private int mCount = 0;
    /**
     * Icon span found at the end of the deleted range. It is not reset between changes, so it
     * keeps the last such span.
     */
    private TeltevikImageSpan mImageSpanToRemove;

    /**
     * Set by onTextChanged when the inserted text equals mDoNotAddThisText, and reset at the start
     * of each onTextChanged.
     */
    private boolean mNeedToDelete = false;
    /**
     * Text just restored in place of an icon, and it lives for one change only. afterTextChanged
     * clears it before checking mNeedToDelete and sets it again only after an icon restore, so
     * only the very next insertion is compared with it.
     */
    private String mDoNotAddThisText;

    private TeltevikTutorialView mTutorialView;
    private TeltevikTutorialPopupWindow mTutorialWindow;
    /**
     * Last keyboard state seen by the layout listener, so the tutorial logic reacts only to a
     * change of state rather than to every layout pass.
     */
    private boolean mLastKeyboardVisibility;
    /**
     * Set when afterTextChanged hides the keyboard for a tutorial, and cleared by the layout
     * listener when it sees the keyboard become hidden.
     */
    private boolean mNeedToDisplayTutorial;
    /**
     * Editable from the latest afterTextChanged. beforeTextChanged and calculateMarkedWordRect
     * read span positions from it.
     */
    private Editable mEditable;
    private Rect mMarkedWordRect;
    /**
     * Suggestion span chosen at the cursor in the latest afterTextChanged, or null. The tutorial
     * handlers, the suggestion mode actions and calculateMarkedWordRect all read it.
     */
    private TeltevikSuggestionSpan mTeltevikSuggestionSpanForTutorial;

    private static final String TAG = "TeltevikEditTextTextWatcher";

    /**
     * Inflates the tutorial view, then wires its close button, its highlighted-ellipse tap and a
     * global layout listener on the editor. Any exception is caught and logged, and then the
     * handlers after the failing step are not registered.
     */
    public TeltevikEditTextTextWatcher(TeltevikEditText messageEditor) {

        mMessageEditor = messageEditor;
        mLastKeyboardVisibility = false;
        mNeedToDisplayTutorial = false;
        try {
            LayoutInflater inflater = (LayoutInflater) messageEditor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTutorialView = (TeltevikTutorialView) inflater.inflate(R.layout.teltevik_contextual_suggestions_tutorial, null);
            Button closeTutorialButton = (Button) mTutorialView.findViewById(R.id.teltevik_tutorial_close_button);
            closeTutorialButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // Closing only dismisses the popup. The cancel events fall back to a null
                        // phrase and an empty phrase string when no span is chosen.
                        mTutorialWindow.dismiss();
                        Phrase phrase = null;
                        String phraseString = "";
                        if (mTeltevikSuggestionSpanForTutorial != null && mTeltevikSuggestionSpanForTutorial.getPhrase() != null) {
                            phrase = mTeltevikSuggestionSpanForTutorial.getPhrase();
                            phraseString = phrase.getPhraseSubphraseString();
                        }
                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Tutorial Canceled", "tutorial display number: " + TutorialsData.timesShowedEditTextTutorial() + ", phrase: " + phraseString, 0l);
                        AnalyticsReporter.reportEditTextTutorialEvent(AnalyticsReporter.EditTextTutorialAction.cancelled, mMessageEditor.getMessageId(), phrase, TutorialsData.timesShowedEditTextTutorial());
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught Exception in onClick", ex);
                    }
                }
            });
            mTutorialView.setOnHighlightedEllipseSingleTapConfirmed(new TeltevikTutorialView.onHighlightedEllipseSingleTapConfirmed() {
                @Override
                public void highlightedEllipseSingleTapConfirmed() {
                    try {
                        // A tap inside the highlighted ellipse dismisses a showing tutorial and
                        // opens the suggestion list for the same span.
                        if (mTutorialWindow != null && mTutorialWindow.isShowing()) {
                            mTutorialWindow.dismiss();
                            if (mTeltevikSuggestionSpanForTutorial != null) {
                                mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, TeltevikPhraseReplacementData.getDataParser());
                                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Tutorial Phrase Clicked", "tutorial display number: " + TutorialsData.timesShowedEditTextTutorial() + ", phrase: " + mTeltevikSuggestionSpanForTutorial.getPhrase().getPhraseSubphraseString(), 0l);
                                AnalyticsReporter.reportEditTextTutorialEvent(AnalyticsReporter.EditTextTutorialAction.phraseClicked, mMessageEditor.getMessageId(), mTeltevikSuggestionSpanForTutorial.getPhrase(), TutorialsData.timesShowedEditTextTutorial());
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught Exception in highlightedEllipseSingleTapConfirmed", ex);
                    }
                }
            });
            // Keyboard visibility is inferred from layout: each layout pass compares the root view
            // height with the visible display frame.
            mMessageEditor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    try {
                        Rect r = new Rect();
                        mMessageEditor.getWindowVisibleDisplayFrame(r);
                        int screenHeight = mMessageEditor.getRootView().getHeight();
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        // The keyboard counts as visible when more than a third of the root height
                        // is covered. Example: root 1920 px and a visible frame 1100 px tall give
                        // a difference of 820, which is above 640, so visible; a 1800 px frame
                        // gives 120 and counts as hidden.
                        boolean visible = heightDiff > screenHeight / 3;
                        if (mLastKeyboardVisibility != visible) {
                            mLastKeyboardVisibility = visible;
                            // The tutorial is shown only on a visible-to-hidden transition while
                            // one is pending. The flag is cleared first, so a later layout pass
                            // cannot show it twice.
                            if (!visible && mNeedToDisplayTutorial) {
                                mNeedToDisplayTutorial = false;
                                try {
                                    showTutorialPopupWindow();
                                    // The show count is recorded only when showTutorialPopupWindow
                                    // returns without throwing.
                                    TutorialsData.reportShowEditTextTutorial(TutorialsData.timesShowedEditTextTutorial());
                                    AnalyticsReporter.reportEditTextTutorialEvent(AnalyticsReporter.EditTextTutorialAction.opened, mMessageEditor.getMessageId(), (mTeltevikSuggestionSpanForTutorial == null) ? null : mTeltevikSuggestionSpanForTutorial.getPhrase(), TutorialsData.timesShowedEditTextTutorial());

                                } catch (Exception e) {
                                    Log.e(true, TAG, "Error while displaying Tutorial", e);
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.e(true, TAG, "Caught Exception in onGlobalLayout", e);
                    }
                }
            });
        } catch (Exception ex) {
            // A failure anywhere in the setup is only logged, leaving mTutorialView or the
            // listeners possibly unset.
            Log.e(true, TAG, "Caught an Exception while creating edit text text warcher");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        Log.d(TAG, "in after text changed");
        try {
            mEditable = s; // we save the editable for later
            // Cleared so a span from an earlier change is never reused by the tutorial or by the
            // suggestion mode actions.
            mTeltevikSuggestionSpanForTutorial = null;
            long startTime = System.currentTimeMillis();
            QuickAction.dismissAllOpenedQuickActions();

            // The watcher is detached while this method edits the text, so the delete, replace and
            // marker insertions below do not call back into it. It is reattached at the end, or in
            // the catch block on failure.
            ITeltevikTextWatcher watcher = mMessageEditor.removeTheTeltevikTextWatcher();
            assertWatcherIsThis(watcher);

            mDoNotAddThisText = null;
            // Second half of the repeat check: onTextChanged found that this change inserted
            // exactly the text restored for the previous icon delete, so that range is removed
            // again. Marker insertion and the tutorial checks are skipped on this path.
            if (mNeedToDelete) {
                s.delete(mStart, mStart + mCount);
            } else {
                if (mTextToReplaceWith != null) {

                    // We are in a delete
                    Log.d(TAG, "ATC deletion of icon detected");

                    // Removing the span turns the icon back into plain characters in the Editable.
                    if (mImageSpanToRemove != null) {
                        mEditable.removeSpan(mImageSpanToRemove);
                    } else {
                        Log.e(true, TAG, "There is a deletion, but image span is null");
                    }
                    // Icons from the emoticons button get no text restored; other icons get the
                    // deleted characters put back at mStart. Example: an icon covers "cat" at
                    // [4,7) and a backspace deletes index 6 (start 6, count 1, after 0). mStart is
                    // 6 and mCount is 0, so replace(6, 6, "t") re-inserts "t" and the text reads
                    // "cat" again without the icon.
                    if (!mImageSpanToRemove.isFromEmoticonsButton()) {
                        int start = mStart;
                        int end = mStart + mCount;
                        // Clamped so replace never goes past the end of the text.
                        if (end > mEditable.length()) {
                            end = mEditable.length();
                        }
                        mEditable.replace(start, end, mTextToReplaceWith);
                    }

                    // Remembered so that if the next change inserts this same text again,
                    // onTextChanged flags it for removal.
                    mDoNotAddThisText = mTextToReplaceWith;
                }

                // Markers, suggestion actions and tutorial checks run only on non-empty text.
                if (mEditable.length() > 0) {
                    long startTime2 = System.currentTimeMillis();
                    ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
                    // Suggestion markers are recomputed over the whole text on every change, and
                    // the timing is reported together with the character count.
                    TeltevikMarkerInserter.addSuggestionMarkersToText(mEditable, mMessageEditor, parser);
                    AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime2, "Performance",
                            "Phrase Highlighting", String.valueOf(mEditable.length()), "TeltevikEditTextTextWatcher", "num chars");

                    // Now we determine whether there is a suggestion span for  the last typed word
                    int selStart = mMessageEditor.getSelectionStart();
                    // With a plain cursor the start and end are equal, so the query returns
                    // suggestion spans that touch the cursor position, such as a phrase that was
                    // just typed.
                    int selEnd = mMessageEditor.getSelectionEnd();
                    TeltevikSuggestionSpan[] teltevikSuggestionSpanCandidatesForTutorial = mEditable.getSpans(
                            selStart,
                            selEnd,
                            TeltevikSuggestionSpan.class);

                    // The first candidate that passes both tests becomes the chosen span: no image
                    // span overlaps its interior, and a word marker span has exactly the same
                    // bounds.
                    if (teltevikSuggestionSpanCandidatesForTutorial != null && teltevikSuggestionSpanCandidatesForTutorial.length > 0) {
                        for (TeltevikSuggestionSpan ss : teltevikSuggestionSpanCandidatesForTutorial) {
                            boolean foundCoveringImageSpan = false;
                            boolean foundCoveredMarkerSpan = false;
                            int spanStart = mEditable.getSpanStart(ss);
                            int spanEnd = mEditable.getSpanEnd(ss);
                            TeltevikImageSpan[] imageSpans = mEditable.getSpans(spanStart, spanEnd, TeltevikImageSpan.class);
                            if (imageSpans != null && imageSpans.length > 0) {
                                for (TeltevikImageSpan is : imageSpans) {
                                    int imageStart = mEditable.getSpanStart(is);
                                    int imageEnd = mEditable.getSpanEnd(is);

                                    // getSpans also returns spans that only touch the range at one
                                    // end, and those are skipped. Example: a suggestion at [5,9)
                                    // and an image at [9,10) meet at 9, so that image does not
                                    // count as covering it, while an image at [5,9) does.
                                    if (imageStart != spanEnd && imageEnd != spanStart) {
                                        foundCoveringImageSpan = true;
                                        break;
                                    }
                                }
                            }
                            if (!foundCoveringImageSpan) {
                                TeltevikWordMarkerSpan[] markerSpans = mEditable.getSpans(spanStart, spanEnd, TeltevikWordMarkerSpan.class);
                                if (markerSpans != null && markerSpans.length > 0) {
                                    for (TeltevikWordMarkerSpan ms : markerSpans) {
                                        int markerStart = mEditable.getSpanStart(ms);
                                        int markerEnd = mEditable.getSpanEnd(ms);
                                        // Only a marker with identical start and end counts; a
                                        // marker over part of the suggestion is ignored.
                                        if (markerStart == spanStart && markerEnd == spanEnd) {
                                            foundCoveredMarkerSpan = true;
                                            break;
                                        }
                                    }
                                }
                                if (foundCoveredMarkerSpan) {
                                    mTeltevikSuggestionSpanForTutorial = ss;
                                    break;
                                } else {
                                    // A candidate with no overlapping image but no exact marker is
                                    // logged, and the loop moves on to the next candidate.
                                    Log.e(true, TAG, "Could not find a marker span underneath a suggestion span without an image above it");
                                }
                            }
                        }
                    }

                    // In Manual mode nothing happens automatically. AutoDisplaySuggestions opens
                    // the suggestion list and AutoReplacePhrases replaces the phrase with an icon,
                    // both for the chosen span.
                    if (TeltevikPrivateConfig.getInstance().getsSuggestionMode() != TeltevikPrivateConfig.SuggestionMode.Manual && mTeltevikSuggestionSpanForTutorial != null) {
                        if (TeltevikPrivateConfig.getInstance().getsSuggestionMode() == TeltevikPrivateConfig.SuggestionMode.AutoDisplaySuggestions) {
                            mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, parser);
                        } else if (TeltevikPrivateConfig.getInstance().getsSuggestionMode() == TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases) {
                            mMessageEditor.replaceSuggestionWithIcon(mTeltevikSuggestionSpanForTutorial, parser);
                        }
                    }


                    // The tutorial is considered only when it is enabled, the emoticons button is
                    // not showing and this change was not an icon delete.
                    if (TeltevikConfiguration.getUseEditTextTutorial() && !TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing() && mTextToReplaceWith == null) {
                        int timesShowedTutorial = TutorialsData.timesShowedEditTextTutorial();
                        if (timesShowedTutorial < TeltevikConfiguration.getMaxTimesToShowTutorial() && mTeltevikSuggestionSpanForTutorial != null) {
                            String phrase = mTeltevikSuggestionSpanForTutorial.getPhrase().getPartToReplace().trim();
                            if (!Utils.isStringEmpty(phrase)) {
                                // The stored list holds every phrase already considered for the
                                // tutorial, whether or not the tutorial was shown for it.
                                ArrayList<String> wordsThatDisplayedTutorial = TutorialsData.getStringList("words_that_displayed_tutorial");
                                // we check if we already should have opened the tutorial with this word
                                if (!wordsThatDisplayedTutorial.contains(phrase)) {
                                    // check if one of the suggested phrases was already clicked as a sticker and the tutorial
                                    // wasn't shown yet. if it was, we don't open the tutorial.
                                    if (timesShowedTutorial == 0 ||
                                            wordsThatDisplayedTutorial.size() / timesShowedTutorial >= TeltevikConfiguration.getNumberOfWordsRequiredToShowTutorialAgain() &&
                                                    TutorialsData.getTimesUserClickedOnSuggestions() <= timesShowedTutorial) {
                                        // Reached when no tutorial has been shown yet, or when the
                                        // integer ratio of considered phrases to tutorials shown
                                        // meets the configured minimum and suggestion clicks do
                                        // not exceed tutorials shown; && binds before ||. Example:
                                        // 7 phrases, 2 tutorials and a minimum of 3 give 7 / 2 =
                                        // 3, so with at most 2 clicks the tutorial is queued.
                                        mMarkedWordRect = calculateMarkedWordRect();
                                        // A rect whose left is not before its right is skipped;
                                        // for example, a span that wraps onto the next line can
                                        // put its end point left of its start point.
                                        if (mMarkedWordRect.left < mMarkedWordRect.right) {
                                            // Hiding the keyboard produces the visible-to-hidden
                                            // transition that the layout listener waits for, and
                                            // with the flag set it then shows the tutorial.
                                            hideKeyboard();
                                            mNeedToDisplayTutorial = true;
                                        }
                                    }
                                    // The phrase is recorded even when the tutorial was not
                                    // queued, so each phrase is tried only once, and the list's
                                    // size feeds the ratio check above.
                                    wordsThatDisplayedTutorial.add(phrase);
                                    TutorialsData.setStringList("words_that_displayed_tutorial", wordsThatDisplayedTutorial);
                                }
                            }
                        }
                    }


                }
            }

            // Reattached after all the edits above. assertWatcherIsThis only logs if the editor
            // returns a different watcher.
            watcher = mMessageEditor.addTheTeltevikTextWatcher();
            assertWatcherIsThis(watcher);

            Log.d(TAG, "ATC end");
            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime, "Performance",
                    "After Text Change Processing", String.valueOf(mEditable.length()), "TeltevikEditTextTextWatcher", "num chars");
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception in Aftet text changed. Message is: " + s, ex);
            // The watcher may have been removed above; it is put back so later changes are
            // still handled.
            mMessageEditor.addTheTeltevikTextWatcher();
        }
    }

    /**
     * runs before text has changed
     */
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        try {
            long startTime = System.currentTimeMillis();
            // Reset on every call, before the early returns, so a value from an earlier delete
            // cannot trigger a restore.
            mTextToReplaceWith = null;
            Log.d(TAG, "B4 text changed - start: " + start + " count: " + count + " after: " + after);
            // Changes that insert as many characters as they remove, including empty changes, are
            // not examined.
            if (after == count) {
                Log.d(TAG, "after == count == " + after);
                return;
            }
            if (count == 4) {
                count = 4;
            }
            // A delete that begins at the first character and inserts nothing returns here, so it
            // never triggers an icon restore.
            if (start == after && after == 0) {
                Log.d(TAG, "after == start == 0");
                return;
            }

            // The cast assumes the editor's text is a SpannableStringBuilder; any other type
            // throws, the exception is caught below and no restore is recorded.
            SpannableStringBuilder spannable = (SpannableStringBuilder) text;
            // after < count means more characters were removed than inserted, for example a
            // backspace with count 1 and after 0.
            if (after < count) {
                // In deletion case
                TeltevikImageSpan[] imageSpans = spannable.getSpans(start + count, start + count, TeltevikImageSpan.class);

                // The query at the end of the deleted range finds icon spans reaching that point.
                // One that starts exactly there lies after the deleted text and is excluded, so
                // only an icon overlapping the deleted characters is taken, and only the first
                // match is used.
                if (imageSpans != null && imageSpans.length > 0 &&
                        spannable.getSpanStart(imageSpans[0]) != start + count) {
                    // Saves only the deleted characters, not the icon's whole text, while mCount
                    // takes after, the length of any replacement text.
                    mTextToReplaceWith = text.subSequence(start, start + count).toString();
                    mStart = start;
                    mCount = after;
                    mImageSpanToRemove = imageSpans[0];

                    // Sending the Icon deleted event
                    try {
                        // To attach a phrase to the deletion event, the suggestion span with the
                        // icon's exact bounds is looked up in mEditable, the text saved by the
                        // previous afterTextChanged. Failures in this block are caught on their
                        // own, so the restore recorded above stays in place.
                        String removedIconId = IconData.getIconIdFromCode(mImageSpanToRemove.getIconCode());
                        int imageStart = mEditable.getSpanStart(mImageSpanToRemove);
                        int imageEnd = mEditable.getSpanEnd(mImageSpanToRemove);
                        TeltevikSuggestionSpan[] suggestionSpans = mEditable.getSpans(imageStart, imageEnd, TeltevikSuggestionSpan.class);
                        TeltevikSuggestionSpan suggestionSpanForTheReplacedImage = null;
                        Phrase phrase = null;
                        String phraseString = null;
                        if (suggestionSpans != null && suggestionSpans.length > 0) {
                            for (TeltevikSuggestionSpan ss : suggestionSpans) {
                                int suggestionStart = mEditable.getSpanStart(ss);
                                int suggestionEnd = mEditable.getSpanEnd(ss);
                                if (suggestionStart == imageStart && suggestionEnd == imageEnd) {
                                    suggestionSpanForTheReplacedImage = ss;
                                    break;
                                }
                            }
                        }
                        if (suggestionSpanForTheReplacedImage == null) {
                            Log.e(true, TAG, "There was no suggestion span for a replaced image span: " + removedIconId);
                        } else {
                            phrase = suggestionSpanForTheReplacedImage.getPhrase();
                            if (phrase == null) {
                                Log.e(true, TAG, "There is a deleting, but phrase is null: " + removedIconId);
                            } else {
                                phraseString = Phrase.getPhraseSubphraseString(phrase.getName(), phrase.getPartToReplace());
                            }
                        }
                        AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.backspaceDelete, mMessageEditor.getMessageId(), phrase, null, removedIconId, mImageSpanToRemove == null ? false : mImageSpanToRemove.isFromEmoticonsButton(), false, null, null, 0);
                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Deleted Icon", removedIconId, phraseString, 0l);
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught exception while firing icon deleted event", ex);
                    }

                }


            }
            Log.d(TAG, "BTC end");

            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime, "Performance",
                    "B4 Text Change Processing", String.valueOf(text.length()), "TeltevikEditTextTextWatcher", "num chars");
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception in beforeTextChanged", ex);
        }
    }

    /**
     * runs while text is being changed
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Reset on every change so a flag from an earlier change cannot delete text.
        mNeedToDelete = false;
        try {
            // Flags the change when the inserted characters equal the text just restored for an
            // icon; the length check short-circuits before a substring is built. afterTextChanged
            // then deletes [start, start + count).
            if (mDoNotAddThisText != null && mDoNotAddThisText.length() == count &&
                    mDoNotAddThisText.equals(text.subSequence(start, start + count).toString())) {
                mNeedToDelete = true;
                mStart = start;
                mCount = count;
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception in onTextChanged", ex);
        }
    }

    /**
     * Shows a full-screen tutorial popup below the status bar, with the ellipse drawn around the
     * chosen span and the tap instruction image placed by the span's quadrant.
     */
    private void showTutorialPopupWindow() {

        Display display = ((WindowManager) mMessageEditor.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Rect screenRect = new Rect();
        Window window = ((Activity) mMessageEditor.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(screenRect);
        // The top of the visible frame is used as the status bar height; the popup is that much
        // shorter than the display and is offset down by it.
        int statusBarHeight = screenRect.top;

        // Recomputed from current positions instead of reusing the value from afterTextChanged,
        // which was taken while the keyboard was still open.
        mMarkedWordRect = calculateMarkedWordRect();
        mTutorialView.setHighlightEllipseValues(mMarkedWordRect);
        ImageView tapInstructionsImage = (ImageView) mTutorialView.findViewById(R.id.teltevik_tutorial_instructions_image);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mMessageEditor.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The height passed excludes the status bar, matching the rect, whose y values also
        // exclude it. The result holds the image id, then the left margin, then the top margin.
        int[] imageAndMargin = getTapInstructionsImageAndMargin(displaymetrics.widthPixels, displaymetrics.heightPixels - statusBarHeight, mMarkedWordRect);
        tapInstructionsImage.setImageResource(imageAndMargin[0]);
        RelativeLayout.LayoutParams tapInstructionsLayoutParams = (RelativeLayout.LayoutParams) tapInstructionsImage.getLayoutParams();
        tapInstructionsLayoutParams.leftMargin = imageAndMargin[1];
        tapInstructionsLayoutParams.topMargin = imageAndMargin[2];
        tapInstructionsImage.setLayoutParams(tapInstructionsLayoutParams);


        mTutorialWindow = new TeltevikTutorialPopupWindow(mTutorialView, display.getWidth(), display.getHeight() - statusBarHeight, true);
        mTutorialWindow.showAtLocation(mMessageEditor, Gravity.CENTER, 0, statusBarHeight);
    }

    /**
     * Chooses one of four instruction images by the quadrant of the rect's centre. Images go below
     * the word in the top half and above it in the bottom half; on the right half they end at the
     * word's centre instead of starting there. Example: on a 1080 x 1800 screen a centre of (800,
     * 1200) is right and bottom, so top_right is used with left = 800 minus the bitmap width and
     * top = rect.top minus the bitmap height.
     */
    private int[] getTapInstructionsImageAndMargin(int screenWidth, int screenHeight, Rect markedWordRect) {
        // Ties go to the left and top: a centre exactly at half the width counts as left, and at
        // half the height as top.
        if (screenWidth / 2 >= markedWordRect.centerX()) {
            if (screenHeight / 2 >= markedWordRect.centerY()) {
                return new int[]{R.drawable.teltevik_tutorial_bottom_left, markedWordRect.centerX(), markedWordRect.bottom};
            } else {
                BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_top_left);
                return new int[]{R.drawable.teltevik_tutorial_top_left, markedWordRect.centerX(), markedWordRect.top - bd.getBitmap().getHeight()};
            }
        } else {
            if (screenHeight / 2 >= markedWordRect.centerY()) {
                BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_bottom_right);
                return new int[]{R.drawable.teltevik_tutorial_bottom_right, markedWordRect.centerX() - bd.getBitmap().getWidth(), markedWordRect.bottom};
            } else {
                BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_top_right);
                return new int[]{R.drawable.teltevik_tutorial_top_right, markedWordRect.centerX() - bd.getBitmap().getWidth(), markedWordRect.top - bd.getBitmap().getHeight()};
            }
        }
    }

    /**
     * Returns the suggestion span's area in screen coordinates, with the status bar height
     * subtracted from y and padded by 7 dp on each side. At density 3 that padding is 21 px.
     * Requires mEditable and mTeltevikSuggestionSpanForTutorial to be set.
     */
    private Rect calculateMarkedWordRect() {
        Rect screenRect = new Rect();
        Window window = ((Activity) mMessageEditor.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(screenRect);
        int statusBarHeight = screenRect.top;
        // Offsets come from mEditable, so this works only after afterTextChanged has saved it and
        // while the chosen span is still attached to it.
        int start = mEditable.getSpanStart(mTeltevikSuggestionSpanForTutorial);
        int end = mEditable.getSpanEnd(mTeltevikSuggestionSpanForTutorial);
        Point upperLeftCorner = mMessageEditor.getPointOfPositionInText(start, true);
        Point lowerRightCorner = mMessageEditor.getPointOfPositionInText(end, false);
        int[] location = new int[2];
        // The corner points are relative to the editor view; adding its screen location turns them
        // into screen coordinates.
        mMessageEditor.getLocationOnScreen(location);
        Log.i("JDOE", String.valueOf(location[0] + upperLeftCorner.x) + ", " + String.valueOf(location[1] + upperLeftCorner.y) + ", " + String.valueOf(location[0] + lowerRightCorner.x) + ", " + String.valueOf(location[1] + lowerRightCorner.y));
        int ellipseMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, mMessageEditor.getContext().getResources().getDisplayMetrics());
        return new Rect(location[0] + upperLeftCorner.x - ellipseMargin, location[1] + upperLeftCorner.y - statusBarHeight - ellipseMargin, location[0] + lowerRightCorner.x + ellipseMargin, location[1] + lowerRightCorner.y - statusBarHeight + ellipseMargin);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mMessageEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessageEditor.getWindowToken(), 0);
    }

    /**
     * Logs an error instead of throwing when the editor hands back another watcher, so processing
     * continues either way.
     */
    private void assertWatcherIsThis(ITeltevikTextWatcher watcher) {

        if (!this.equals(watcher)) {
            Log.e(true, TAG, "Removed or added a text watcher which is not this");
        }
    }
}
