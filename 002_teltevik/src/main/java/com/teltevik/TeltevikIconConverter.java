package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Pair;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TeltevikIconConverter {

    private static final String TAG = "TeltevikIconConverter";
   
    /**
     * Returned by indexOfAny when nothing matches, the same -1 that String.indexOf uses.
     */
    private static final int INDEX_NOT_FOUND = -1;
    
    /**
     * Base of the invisible id encoding: each base-4 digit 0 to 3 maps to the character at that
     * index of unicodeChars.
     */
    private static final int ENCODING_RADIX = 4;
    
    /**
     * Unit size of an invisible id sequence: a sequence is 6, 12, 18 or 24 characters long, and
     * its first character is the length digit, leaving 5, 11, 17 or 23 digits for the id.
     */
    private static final int BASE_ID_SEQUENCE_LENGTH = 6;
    
    /**
     * All three delimiters are the single character UNICODE0, so the decoder tells them apart only
     * by order: after an id sequence is cut out, the first occurrence is taken as subphrase start,
     * the next as subphrase end and the next as phrase end.
     */
    private static final String START_SUBPHRASE_DELIMITER = "\u200B";
    private static final String END_SUBPHRASE_DELIMITER = "\u200B";
    private static final String END_PHRASE_DELIMITER = "\u200B";
    
    /**
     * Digit characters of the invisible encoding; each one's value is its position in
     * unicodeChars, used in both directions by encodeTeltevikMessageV2 and parseUnicodeCharsToInt.
     */
    private static final char UNICODE0 = 0x200b; 
    private static final char UNICODE1 = 0x200c;
    private static final char UNICODE2 = 0x200d;
    private static final char UNICODE3 = 0xfeff;
    
    /**
     * Search set for indexOfAny when locating the start of an id sequence; its order must stay 0,
     * 1, 2, 3 to match the digit replacements.
     */
    private static final char[] unicodeChars = new char[]{ UNICODE0, UNICODE1, UNICODE2, UNICODE3 };
 
    
    /**
     * Replaces teltevik icons with their text representation.
     * This method should be called just before sending the message.
     * @param textWithIcons - The spannable that represents the message as the user sees it. With the icons. message formatting like bold etc..
     * @param enforceIconEncodingMethod - The encoding method to use, or null to use the configured one
     */
    static String encodeMessage(Spannable textWithIcons, Context context, boolean autoreplaceTextWithIcons,
                                 TeltevikPrivateConfig.IconEncodingMethod enforceIconEncodingMethod) {
        
    	// Start time for the timing report sent at the end when analytics is initialised.
    	long startTime = System.currentTimeMillis(); 
    	
    	String result = null;
    	
    	// Autoreplacement changes textWithIcons itself by adding image spans, which the encoders
    	// below then pick up, so it has to run before encoding.
    	if (autoreplaceTextWithIcons) {
    		autoreplaceTextWithIcons(textWithIcons, context);
    	}
    	
        // A null argument falls back to the configured method; a non-null one overrides the
        // configuration for this call only.
        if (enforceIconEncodingMethod == null) {
        	enforceIconEncodingMethod = TeltevikPrivateConfig.getInstance().iconEncodingMethod;
        }
        
        if (enforceIconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Url) {
        
        	result = replaceTeltevikIconsWithTextEncodedInUrl(textWithIcons);
        	
        } else if (enforceIconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible ) {
        	
        	result = replaceTeltevikIconsWithTextEncodedAsInvisible(textWithIcons);
        	
        } else {
        	
        	// With neither known method, result stays null and null is returned to the caller.
        	Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
        }
        
        if (AnalyticsReporter.isInitialized()){
        	
        	// The char count reported is the length of textWithIcons after any autoreplacement.
        	AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance","Encode Message - " + TeltevikPrivateConfig.getInstance().iconEncodingMethod,
        			String.valueOf(textWithIcons.length()), TAG, "num chars");
        }
        
        return result;
    }

	/**
	 * Turns typed emoticon shortcuts into icons inside the outgoing text. TeltevikMarkerInserter
	 * marks candidates as autoreplace suggestion spans. Each one not flagged as an ignore span
	 * gets the first icon of the configured default family, placed at the span start. Returns at
	 * once when the feature is off or the shortcut list is null or empty.
	 */
	private static void autoreplaceTextWithIcons(Spannable textWithIcons, Context context) {
		String[] emoticonShortcuts = TeltevikPrivateConfig.getInstance().autoReplaceEmoticonShortcutsInTextView;
		if (!TeltevikPrivateConfig.getInstance().shouldAutoReplaceEmoticonsInTextView || emoticonShortcuts == null ||
				emoticonShortcuts.length <= 0) {
			return;
		}
		
		// Stays empty when no ignore words are configured, so no phrase is skipped.
		HashSet<String> ignorePhrases = new HashSet<String>();
		String[] ignorePhrasesArray = TeltevikPrivateConfig.getInstance().autoReplaceIgnoreWords;
		if (ignorePhrasesArray != null  && ignorePhrasesArray.length > 0) {
			ignorePhrases = new HashSet<String>(Arrays.asList(ignorePhrasesArray));
		}
		
		ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
		TeltevikMarkerInserter.addSuggestionMarkersToText(textWithIcons, 
				new HashSet<String>(Arrays.asList(emoticonShortcuts)),
				ignorePhrases, parser);
		
		// Only the autoreplace subclass is collected, so suggestion spans of other kinds already
		// in the text are left alone.
		TeltevikSuggestionSpan[] spans  = textWithIcons.getSpans(0, textWithIcons.length(), TeltevikSuggestionSpanForAutoreplace.class);
		
		if (spans != null && spans.length > 0) {
			for (TeltevikSuggestionSpan span  : spans) {
				if (!span.isIgnoreSpan()) {
					int start = textWithIcons.getSpanStart(span);

					Phrase phrase = span.getPhrase(); 
					// The icon list is limited to the configured default family, and the first
					// entry wins.
					List<IconData> icons = TeltevikPhraseReplacementData.getListOfIconsForPhrase(phrase, 
							TeltevikPrivateConfig.getInstance().autoReplaceEmoticonsInTextViewDefaultIconsFamily, parser);
					
					if(icons != null && !icons.isEmpty()) {
						IconData iconData = icons.get(0);
						Log.i(TAG, "Autoreplacing phrase: " + phrase + " with icon: " + iconData.getFileName());
						// Null displayers mean no suggestion or info span is added, only the image
						// span, at the edit text icon size.
						insertTeltevikIconToText(context, textWithIcons, iconData , start, phrase.getName(), phrase.getPartToReplace(), null, null, 
								parser, false /* fromSmiliesButton */, false);
					} else if(parser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
						Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: "  + phrase + ". Map version: " + parser.getKeywordsVersion());
					} else {
						Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: "  + phrase + ". Map version: " 
								+ parser.getKeywordsVersion());
					}
					
					// Remove the span so that when we encode the message it wont add the replacement again.
					textWithIcons.removeSpan(span);
				}
			}
		}
	}

    
    /**
     * Goes through the text in the editable and makes sure to replace text representation of 
     * icons with the actual drawables and add the relevant spans that will be needed for 
     * later encoding of the message.
     */
	static void decodeMessage(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer, 
			IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean fromSmiliesButton,
			TeltevikPrivateConfig.IconEncodingMethod enforceIconDecodingMethod) {
		
    	// Editable specific spans
    	if (suggestionDisplayer == null) { // ISuggestionDisplayer is null so this is a text view and not an edit text. Lets remove edit text specific spans if they exist
    		removeAllEditTextSpecificSpans(editable);
    	}
    	
    	// Text view specific spans
    	if (iconInfoDisplayer == null) { // IIconInfoDisplayer is null so this is a edit text and not an text view. Lets remove text view specific spans if they exist 
    		removeAllTextViewSpecificSpans(editable);
    	}
    	
    	TeltevikDecoderResult result = null;
    	
    	// Order of precedence: an explicit argument first, then the configured method when the
    	// config forbids guessing, and otherwise invisible decoding with URL decoding as a
    	// fallback.
    	if (enforceIconDecodingMethod != null) {
    	
	    	if (enforceIconDecodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible) {
		    	result = insertTeltevikIconsToTextEncodedAsInvisible(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton);
	    	} else {
		    	result = insertTeltevikIconsToTextEncodedInUrl(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton);
	    	}
	    	
    	}  else if (TeltevikPrivateConfig.getInstance().useOnlyConfiguredEncodingMethodForDecoding) {
    		
	    	if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible) {
		    	result = insertTeltevikIconsToTextEncodedAsInvisible(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton);
	    	} else {
		    	result = insertTeltevikIconsToTextEncodedInUrl(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton);
	    	}
	        
    	} else {
    	
	    	// We will first try and decode assume the messages was encoded as invisible
	    	// If that fails. then we'll decode assuming the messages was encoded as with url encoding.
	    	result = insertTeltevikIconsToTextEncodedAsInvisible(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton);
	    	if (result.getError() != null) {
		    	result = insertTeltevikIconsToTextEncodedInUrl(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton);
	    	}
    	}
    	
    	// A decode failure is only logged and is not returned to the caller.
    	if (result == null || result.getError() != null) {
    		Log.e(true, TAG, "Could not decode message: " + editable);
    	}
    	

    }
    
    /**
	 * Adds an image span to the spannable at the location of the given suggestion span.
	 */
    static void insertTeltevikIconToText(Context context, Spannable textWithIcons, TeltevikSuggestionSpan span,
			IconData iconData, ITeltevikDataParser parser, boolean fromSmiliesButton) {
    	
		// Wrapper for placing an icon over an existing suggestion span: start, phrase and part
		// come from the span, and the end is recomputed from the part's length.
		String phraseName = span.getPhrase().getName();
		String partToReplace = span.getPhrase().getPartToReplace();
		int[] startEnd = new int[2];
        startEnd[0] = textWithIcons.getSpanStart(span);
        startEnd[1] = textWithIcons.getSpanEnd(span);
        int start = startEnd[0];
		ISuggestionDisplayer suggestionDisplayer = span.getSuggestionDisplayer();
		// No icon-info span is made here, and addSuggestionSpan is false below, since the
		// suggestion span already covers this range.
		IIconInfoDisplayer iconInfoDisplayer = null;
    	insertTeltevikIconToText(context, textWithIcons, iconData, start, phraseName, partToReplace, suggestionDisplayer, iconInfoDisplayer, parser,
    			fromSmiliesButton, false);
	}

    /**
     * Use this function if you already have the start and end location of the subphrase that will be replaced.
     */
    static void insertTeltevikIconToText(Context context, Spannable textWithIcons, final IconData iconData, int start, String phraseName,
 String partToReplace, ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean fromSmiliesButton, boolean addSuggestionSpan) {
    	
    	// The replaced range is start to start + partToReplace.length(), and no text is compared,
    	// so callers must pass the start where partToReplace actually sits; e.g. start 2 with
    	// "love" gives 2 to 6.
    	int end = start + partToReplace.length(); 
    	
    	// A suggestion span is added only with an edit text displayer and only when the caller
    	// asks; decodeInternal asks, while the span wrapper and autoreplacement do not.
    	if (suggestionDisplayer != null && addSuggestionSpan) {
    		Phrase phrase = new Phrase(phraseName, partToReplace);
            TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer);
            textWithIcons.setSpan(suggestionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	
    	// Text view mode: the icon-info span keeps the phrase and IconData for the info displayer.
    	if (iconInfoDisplayer != null) {
    		Phrase phrase = new Phrase(phraseName, partToReplace);
    		TeltevikIconInfoSpan iconInfoSpan = new TeltevikIconInfoSpan(phrase, iconData, iconInfoDisplayer);
    		textWithIcons.setSpan(iconInfoSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}

    	
        
    	// Older word markers and image spans in the range are cleared so that the new image span
    	// is the only one there; spans that Utils.isSpanAdjacentToRange accepts for this range are
    	// kept.
    	TeltevikWordMarkerSpan[] wordMarkerSpans = textWithIcons.getSpans(start, end,
                TeltevikWordMarkerSpan.class);
    	TeltevikImageSpan[] imageSpans = textWithIcons.getSpans(start, end,
                TeltevikImageSpan.class);
    	
    	if (wordMarkerSpans != null && wordMarkerSpans.length > 0) {
    		for (TeltevikWordMarkerSpan span : wordMarkerSpans) {
    		    if (!Utils.isSpanAdjacentToRange(textWithIcons, start, end, span)) {
    				textWithIcons.removeSpan(span);
    			}
    		}
    	}
    	if (imageSpans != null && imageSpans.length > 0) {
    		for (TeltevikImageSpan span : imageSpans) {
    		    if (!Utils.isSpanAdjacentToRange(textWithIcons, start, end, span)) {
    				textWithIcons.removeSpan(span);
    			}
    		}
    	}

        Drawable drawable = null;
        TeltevikImageSpan imageSpan = null;
        String tag = null;
        String fileName = iconData.getFileName();
        
        // Icon size depends on the mode: the text view size when only an icon-info displayer is
        // given, and the edit text size otherwise, including when neither displayer is given, as
        // in autoreplacement before sending.
        if (suggestionDisplayer != null) {
        	tag = "Text view or edit text";
        	drawable = TeltevikDrawablesCache.getDrawable(fileName, TeltevikPrivateConfig.getInstance().iconInEditTextWidth,
        			TeltevikPrivateConfig.getInstance().iconInEditTextHeight, false, tag);
		} else if (iconInfoDisplayer != null) {
			tag = "Text view or edit text";
        	drawable = TeltevikDrawablesCache.getDrawable(fileName, TeltevikPrivateConfig.getInstance().iconInTextViewWidth,
        			TeltevikPrivateConfig.getInstance().iconInTextViewHeight, false, tag);
		} else {
			tag = "Text view or edit text";
        	drawable = TeltevikDrawablesCache.getDrawable(fileName, TeltevikPrivateConfig.getInstance().iconInEditTextWidth,
        			TeltevikPrivateConfig.getInstance().iconInEditTextHeight, false, tag);
		}
        
        // Returning here leaves any suggestion or icon-info span set above in place and the
        // overlapping spans removed, but adds no image, so the phrase stays as text and
        // encodeInternal will not encode it.
        if (drawable == null) {
        	Log.e(true, TAG, "Icon does not exist on the device, so not inserting icon to text. Icon name: " + fileName + ". Phrase name: " + phraseName + 
        			"Map version: " + parser.getKeywordsVersion());
        	return; 
        }
        
        // encodeInternal reads this span's mPhraseName and mIconPath back when the message is
        // sent.
        imageSpan = new TeltevikImageSpan(drawable, phraseName, fileName, iconData.getIdNew(), fromSmiliesButton);
        
        // Exclusive-exclusive flags keep text typed at either edge outside the image span.
        textWithIcons.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
	}

	/**
	 * URL encoding: the icon records from encodeInternal are appended as a query string after the
	 * untouched text.
	 */
	private static String replaceTeltevikIconsWithTextEncodedInUrl(
			Spannable textWithIcons) {
		
		TeltevikDecoderResult decoderResult = encodeInternal(textWithIcons);
		
		return encodeTeltevikMessage(decoderResult);
	}
	
	/**
	 * Invisible encoding: the same icon records become invisible characters inserted into the
	 * text.
	 */
	private static String replaceTeltevikIconsWithTextEncodedAsInvisible(
			Spannable textWithIcons) {
		
		TeltevikDecoderResult decoderResult = encodeInternal(textWithIcons);

		return encodeTeltevikMessageV2(decoderResult);
	}

	/**
	 * Collects icon records from the image spans without editing the text; the result holds a copy
	 * of the plain text. The phrase start of each span is derived from where the covered text sits
	 * inside the lowercased phrase name: phrase "i love you" over "love" at 6 gives index 2 and
	 * phrase start 4.
	 */
	private static TeltevikDecoderResult encodeInternal(
			Spannable textWithIcons) {
		
		String origString = textWithIcons.toString();
		
    	TeltevikDecoderResult decoderResult = new TeltevikDecoderResult(Editable.Factory.getInstance().newEditable(origString));
    	
		TeltevikImageSpan[] imageSpans = textWithIcons.getSpans(0, textWithIcons.length(), TeltevikImageSpan.class);
		if (imageSpans == null || imageSpans.length == 0) {
			// No icons in the message. We return the original string.
			return decoderResult;
		}
		
		// Process the image spans ordered by their start position
		Arrays.sort(imageSpans, new SpanStartSorter(textWithIcons));
		
		for (TeltevikImageSpan span: imageSpans) {
    		int start = textWithIcons.getSpanStart(span);
    		int end = textWithIcons.getSpanEnd(span);
    		
    		String phraseName = span.mPhraseName.toLowerCase(Locale.US);
    		String iconName = span.mIconPath;
    		String replacedString = textWithIcons.subSequence(start, end).toString();
    		String trimmedReplacedString = replacedString;
    		
    		// Case is ignored on both sides. If the phrase would start before the text or run past
    		// its end, the covered text itself becomes the phrase: for "love you" with "i love
    		// you" over "love" at 0, the phrase start is -2, so the phrase becomes "love" at 0.
    		int indexOfreplacedPart = phraseName.toLowerCase(Locale.US).indexOf(replacedString.toLowerCase(Locale.US));
    		int phraseStartIndex = start - indexOfreplacedPart;
    		
    		if (phraseStartIndex < 0) {
    			phraseName = replacedString.toLowerCase(Locale.US);
    			phraseStartIndex = start;
    		}
    		
    		if (phraseStartIndex + phraseName.length() > textWithIcons.length()) {
    	   	  phraseName = replacedString.toLowerCase(Locale.US);
		      phraseStartIndex = start;
    		}
    		
    		// Icons are added in order of span start, which encodeTeltevikMessageV2 relies on when
    		// it shifts later positions by the characters it has already inserted.
    		decoderResult.addIcon(phraseStartIndex, start, trimmedReplacedString, phraseName, iconName);
		}
		
		return decoderResult;
	}
    
	/**
	 * Recognizes teltevik encoded text in editable and replaces with appropriate symbol used internally in this project.
	 * This method removes the encoded message from the original string.
	 * In addition to replacing the text with an icon, we also add a tag so we will know which parts of the string are icons when we receive the msg.
	 * @param editable The spannable that represents the message as the user sees it. With the icons. message formatting like bold etc..
	 */
	@SuppressLint("NewApi")
	private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedInUrl(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean fromSmiliesButton) {
		
    	// Passing a null result makes the decoder work on a copy of the editable, so only
    	// decodeInternal edits the editable itself.
    	TeltevikDecoderResult result = decodeTeltevikMessage(editable, null);

    	if (result.getError() != null) {
    		return result;
    	}
		
		// decodeInternal runs only on an error-free result.
		decodeInternal(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton, result);
		
		return result;
	}
	
	/**
	 * Same flow as the URL variant, with decodeTeltevikMessageV2 parsing the invisible sequences.
	 */
	private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedAsInvisible(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean fromSmiliesButton) {
		
		TeltevikDecoderResult result = decodeTeltevikMessageV2(editable, null);

    	if (result.getError() != null) {
    		return result;
    	}
		
		decodeInternal(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, fromSmiliesButton, result);
		
		return result;
	}

	/**
	 * Applies a decoder result to the visible editable. Deletions are replayed in recorded order,
	 * and each was recorded against the text left by the ones before it, so that order must not
	 * change. A deletion outside the current text ends the method before any icon is placed. Icon
	 * positions refer to the fully stripped text.
	 */
	private static void decodeInternal(Context context, Editable editable,
			ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, 
			ITeltevikDataParser parser,
			boolean fromSmiliesButton, TeltevikDecoderResult result) {
		
		// Handle deletes
		if (result.getDeletes() != null && !result.getDeletes().isEmpty()) {
			for (Pair<Integer, Integer> delete : result.getDeletes()) {
				if (delete.first < 0 || delete.first > delete.second || delete.second > editable.length()) {
					Log.w(false, TAG, "received delete range out of the message bounds: " + delete.first + "-" + delete.second);
					return;
				}
				editable.delete(delete.first, delete.second);
			}
		}
		
    	// Add spans
		HashMap<String, IconData> icons = parser.getIconPathsToIconData();
    	for (TeltevikDecoderIconData icon : result.getIcons()) {
  
		    int startIndex = icon.subphraseStartIndex;
		    String replacementText = icon.replacementText;
		    int endIndex = startIndex + replacementText.length();
		    String iconId = icon.iconId;
		    
		    if (startIndex < 0 || endIndex > editable.length()) {
		        Log.w(false, TAG, "received icon position out of the message bounds: " + startIndex + "-" + endIndex);
		        continue;
		    }
		        
	        // The new icon goes in only if every image span touching the range lies inside it.
	        // Spans inside the range are removed so they can be replaced; one reaching outside
	        // causes this icon to be skipped.
	        boolean set = true;
	        for(TeltevikImageSpan span : editable.getSpans(startIndex, endIndex, TeltevikImageSpan.class)) {
	            if(editable.getSpanStart(span) < startIndex || editable.getSpanEnd(span) > endIndex) {
	                set = false;
	                break;
	            }
	            editable.removeSpan(span);  //remove the previous span, in order to replace it with an updated one
	        }
		    if(set) {
		        IconData iconData = icons.get(iconId);
		        if (iconData == null) {
			        Log.w(false, TAG, "received icon id which is not present in the map: " + iconId + " Map version: " + parser.getKeywordsVersion());
			        
			        // An id missing from the map is still shown when a drawable with that name is
			        // on the device, using IconData built from the id alone.
			        if(TeltevikDrawablesCache.doesDrawableExist(iconId)){
			        	Log.i(TAG, "The icon exists on the device, so it will be displayed (if the icon is still on the device when its time to display)");
			        	iconData = new IconData(iconId);
			        }else {
			        	Log.i(TAG, "The icon doesn't exist on the device, so not inserting an icon..");
			        	continue;
			        }
		        }
		        
		        // addSuggestionSpan is true, so in an edit text each decoded icon also gets a
		        // suggestion span.
		        insertTeltevikIconToText(context, 
                        editable, 
                        iconData, 
                        startIndex,
                        icon.phraseName, 
                        replacementText,
                        suggestionDisplayer,
                        iconInfoDisplayer,
                        parser,
                        fromSmiliesButton,
                        true /*addSuggestionSpan*/);
		    }
        }
    	
        AnalyticsReporter.isInitialized();
	}
	
	private static String encodeTeltevikMessage(TeltevikDecoderResult decoderResult) {
		String result = "";
		
		String origString = decoderResult.getMessage().toString();
		
    	// No icons in the message. We return the original string.
		if (decoderResult.getIcons().isEmpty()) {
			return origString;
		}
		
    	Uri uri = Uri.parse(TeltevikPrivateConfig.getInstance().upgradeUrl);
    	Uri.Builder b = uri.buildUpon();
		
		// Parameters are numbered from 0 with no gaps, because the decoder reads si0, si1 and so
		// on and stops at the first one missing.
		int index = 0;
		for (TeltevikDecoderIconData icon  : decoderResult.getIcons()) {
			
			int start = icon.subphraseStartIndex;
			String replacedString = icon.replacementText; // The string that is replaced with an icon
			int end = start + replacedString.length();
		    int length = end - start;
    		String indexString = Integer.toString(index);
    		
    		b.appendQueryParameter("si" + indexString, Integer.toString(start));
    		b.appendQueryParameter("l" + indexString, Integer.toString(length));
    		
    		String phraseName = icon.phraseName;
    		String iconName = icon.iconId;
    		if (!phraseName.equalsIgnoreCase(replacedString)) {
    			b.appendQueryParameter("pn" + indexString, phraseName);
    		}
    		b.appendQueryParameter("id" + indexString, iconName);
    		index += 1;
    	}
		
		// The receiver compares this value with the same literal to decide whether it can decode
		// the message.
		b.appendQueryParameter("v", "1.78");
		
		// Adding length of the message
    	int messageLength = origString.length();
    	// The receiver subtracts ml from the block position to shift every si when text has been
    	// put in front of the original message.
    	b.appendQueryParameter("ml", Integer.toString(messageLength));

		result = origString + 
				"\uFEFF\uFEFF" + // Byte Order Mark (BOM)
				TeltevikPrivateConfig.getInstance().upgradeMessage + 
				b.build().toString() + "\uFEFF\uFEFF"; // Byte Order Mark (BOM)
		
		return result;
	}
	
	/**
	 * Builds the invisible form. For each icon it inserts an id sequence at the phrase start, a
	 * delimiter before and after the covered text, and one after the phrase. offset counts the
	 * characters already inserted, which is correct only because the icons arrive sorted by start.
	 * Icons whose name has no numeric id are skipped.
	 */
	private static String encodeTeltevikMessageV2(TeltevikDecoderResult decoderResult) {
		String result = decoderResult.getMessage().toString();
		
    	// No icons in the message. We return the original string.
		if (decoderResult.getIcons().isEmpty()) {
			return result;
		}
		
		int offset = 0;
		for (TeltevikDecoderIconData icon : decoderResult.getIcons()) {
    		String phraseName = icon.phraseName;
			String replacedString = icon.replacementText; // The string that is replaced with an icon
    		
			Long iconId =  TeltevikPhraseReplacementData.getDataParser().getIconIdByName(icon.iconId);
			
			if (iconId == null) {
				Log.e(true, TAG, "No icon id found for icon: " + icon);
				continue;
			}
			
			// Further trace: "103102" has 6 digits, at least 6 and below 12, so the sequence is 12
			// long with length digit 1; padding to 11 digits gives "00000103102", and the prefix
			// makes "100000103102". An id of 27 gives "123", keeps length 6 with digit 0, and
			// becomes "000123".
			String encodedIconId = Long.toString(iconId, ENCODING_RADIX); // e.g.  ENCODING_RADIX = 4 : Integer.toString(1234, ENCODING_RADIX) = "103102"  

			int encodedLength = encodedIconId.length();
			int sequenceLength = BASE_ID_SEQUENCE_LENGTH;
			String lengthBit = "0";
		    // The length digit tells the decoder the sequence size: digit k means (k + 1) × 6
		    // characters, including the digit itself.
		    if (encodedLength >= sequenceLength) {
		    	if (encodedLength < 2 * sequenceLength) {
		    		sequenceLength = 2 * BASE_ID_SEQUENCE_LENGTH;
		    		lengthBit = "1";
		    	} else if (encodedLength < 3 * sequenceLength) {
		    		sequenceLength = 3 * BASE_ID_SEQUENCE_LENGTH;
		    		lengthBit = "2";
		    	} else if (encodedLength < 4 * sequenceLength) {
		    		sequenceLength = 4 * BASE_ID_SEQUENCE_LENGTH;
		    		lengthBit = "3";
		    	} else {
		    		Log.e(true, TAG, "Id is too long: " + encodedIconId);
		    	}
		    }

		    // Zero padding to sequenceLength - 1 digits leaves room for the length digit in front.
		    for (int i = encodedIconId.length(); i < sequenceLength - 1 ; i++) {
		    	encodedIconId = '0' + encodedIconId;
		    }
		    
		    encodedIconId = lengthBit + encodedIconId;

		    // Digit-to-character mapping, after which every character of the sequence is one of
		    // unicodeChars.
		    encodedIconId = encodedIconId.replace('0', UNICODE0);
		    encodedIconId = encodedIconId.replace('1', UNICODE1);
		    encodedIconId = encodedIconId.replace('2', UNICODE2);
		    encodedIconId = encodedIconId.replace('3', UNICODE3);
		    
		    result = insertToString(result, encodedIconId, icon.phraseStartIndex + offset);
		    offset += encodedIconId.length();
		    
		    result = insertToString(result, START_SUBPHRASE_DELIMITER, icon.subphraseStartIndex + offset);
		    offset += START_SUBPHRASE_DELIMITER.length();
		    
		    result = insertToString(result, END_SUBPHRASE_DELIMITER, icon.subphraseStartIndex + offset + replacedString.length());
		    offset += END_SUBPHRASE_DELIMITER.length();

		    result = insertToString(result, END_PHRASE_DELIMITER, icon.phraseStartIndex + offset + phraseName.length());
		    offset += END_PHRASE_DELIMITER.length();
		}
    	
		return result;
	}

	/**
	 * position must be within 0 and the source length, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String insertToString(String source, String insert, int position)
	{
	   String before = source.substring(0, position);
	   String after = source.substring(position);
	   source = before + insert + after;
	   
	   return source;
	}
	
	/**
	 * Parses invisible sequences one at a time until none remain. Each pass copies the current
	 * stripped text, removes an id sequence and three delimiters, records each deletion against
	 * the text as it stands at that moment, and only then stores the stripped text back. The
	 * positions of an icon found in a pass refer to the text after all four removals of that pass.
	 */
	private static TeltevikDecoderResult decodeTeltevikMessageV2(
			Editable message, TeltevikDecoderResult decoderResult) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		if (decoderResult == null) {
			decoderResult = new TeltevikDecoderResult(message);
		}
		
		while (true) {
			String messageString = null;
			message = Editable.Factory.getInstance().newEditable(decoderResult.getMessage()); // Copy the message to work on while the suggestion set has a version of the original message. 
			messageString = message.toString();
			
			int iconIdSequenceLocation = indexOfAny(messageString, unicodeChars); // Look for any of the unicodeChars
			// The joiner of a joined emoji is followed by no other unicodeChar, unlike the length bit of a sequence, so the search goes on after it
			while (iconIdSequenceLocation >= 0 && messageString.charAt(iconIdSequenceLocation) == UNICODE2
					&& (iconIdSequenceLocation + 1 == messageString.length() || String.valueOf(unicodeChars).indexOf(messageString.charAt(iconIdSequenceLocation + 1)) < 0)) {
				// The search resumes after the skipped joiner; next is relative to that substring,
				// so it is shifted back to a full-string index.
				int next = indexOfAny(messageString.substring(iconIdSequenceLocation + 1), unicodeChars);
				iconIdSequenceLocation = next < 0 ? next : iconIdSequenceLocation + 1 + next;
			}
			// No sequence left ends decoding; a text that never had one gives a result with no
			// icons and no error.
			if (iconIdSequenceLocation < 0) {
				break; 
			}
			

			// Parsing length bit
			String lengthBitString = messageString.substring(iconIdSequenceLocation, iconIdSequenceLocation + 1);
			// The length digit is 0 to 3, so sequenceLength is 6, 12, 18 or 24, counting the digit
			// itself.
			int lengthBit = parseUnicodeCharsToInt(decoderResult, lengthBitString) + 1;
			int sequenceLength = lengthBit * BASE_ID_SEQUENCE_LENGTH;
			int encodeSequenceLocationEnd = iconIdSequenceLocation + sequenceLength;
			
			// A sequence that would run past the end of the text is treated as an error rather
			// than parsed in part.
			if (messageString.length() < encodeSequenceLocationEnd) {
				decoderResult.setError("Received editable with sequence end out of the string: " + message.toString());
				break;
			}
			
			// Parsing icon id
			String encodingString = messageString.substring(iconIdSequenceLocation + 1, encodeSequenceLocationEnd);
			// The remaining 5 to 23 characters are read as base-4 digits into an int.
			long iconId = parseUnicodeCharsToInt(decoderResult, encodingString); 
			
			if (decoderResult.getError() != null) {
				break;
			}
			if (iconId < 0) {
				decoderResult.setError("Length < 0:" + message);
				break;
			}
			
			// Once the sequence is cut out, its start index is where the phrase begins.
			int startPhraseIndex = iconIdSequenceLocation;
			// The deletion is recorded with the same bounds so that decodeInternal can replay it
			// on the visible editable.
			message = message.delete(iconIdSequenceLocation, encodeSequenceLocationEnd);
			decoderResult.addDelete(iconIdSequenceLocation, encodeSequenceLocationEnd);
			
			// Parsing other indices
			int startSubphraseIndex = message.toString().indexOf(START_SUBPHRASE_DELIMITER);
			if (startSubphraseIndex == -1) {
				decoderResult.setError("Could not find startSubphrase:" + message);
				break;
			}
			message = message.delete(startSubphraseIndex, startSubphraseIndex + START_SUBPHRASE_DELIMITER.length());
			decoderResult.addDelete(startSubphraseIndex, startSubphraseIndex + START_SUBPHRASE_DELIMITER.length() );
			
			int endSubphraseIndex = message.toString().indexOf(END_SUBPHRASE_DELIMITER);
			if (endSubphraseIndex == -1) {
				decoderResult.setError("Could not find endSubphrase:" + message);
				break;
			}
			message = message.delete(endSubphraseIndex, endSubphraseIndex + END_SUBPHRASE_DELIMITER.length());
			decoderResult.addDelete(endSubphraseIndex, endSubphraseIndex + END_SUBPHRASE_DELIMITER.length() );

			int endPhraseIndex = message.toString().indexOf(END_PHRASE_DELIMITER);
			if (endPhraseIndex == -1) {
				decoderResult.setError("Could not find endPhrase:" + message);
				break;
			}
			message = message.delete(endPhraseIndex, endPhraseIndex + END_PHRASE_DELIMITER.length());
			decoderResult.addDelete(endPhraseIndex, endPhraseIndex + END_PHRASE_DELIMITER.length() );
			
			String replacementText = message.subSequence(startSubphraseIndex, endSubphraseIndex).toString();
			String phraseName = message.subSequence(startPhraseIndex, endPhraseIndex).toString();
			
			// An id with no name fails the whole decode; icons found in earlier passes stay in the
			// result, but the result now carries the error.
			String iconName = TeltevikPhraseReplacementData.getDataParser().getIconNameById(iconId);

			if (iconName != null) {
				decoderResult.addIcon(startPhraseIndex, startSubphraseIndex, replacementText, phraseName.toLowerCase(Locale.US), iconName);
				// Only a fully parsed sequence makes the stripped text the base of the next pass.
				decoderResult.setMessage(message);
			} else {
				decoderResult.setError("Could not find icon name for icon id: " + iconId + ". Message: " + message);
				break;
			}
		}
		
		AnalyticsReporter.isInitialized();
		return decoderResult;
	}
   
	/**
	 * Returns the index of the first char of cs equal to any of searchChars, or -1 for null or
	 * empty input. A high surrogate counts only when the next search char also matches the next
	 * text char. The four invisible digits are not surrogates, so here it acts as a plain
	 * first-match scan.
	 */
	public static int indexOfAny(final CharSequence cs, final char... searchChars) {
        if (isEmpty(cs) || searchChars == null || searchChars.length == 0) {
            return INDEX_NOT_FOUND;
        }
        
        final int csLen = cs.length();
        final int csLast = csLen - 1;
        final int searchLen = searchChars.length;

        final int searchLast = searchLen - 1;
        for (int i = 0; i < csLen; i++) {
            final char ch = cs.charAt(i);
            for (int j = 0; j < searchLen; j++) {
                if (searchChars[j] == ch) {
                    if (i < csLast && j < searchLast && Character.isHighSurrogate(ch)) {
                        if (searchChars[j + 1] == cs.charAt(i + 1)) {
                            return i;
                        }
                    } else {
                        return i;
                    }
                }
            }
        }
        return INDEX_NOT_FOUND;
	}
	
	/**
	 * Both null and zero length count as empty.
	 */
	public static boolean isEmpty(final CharSequence cs) {
	        return cs == null || cs.length() == 0;
    }

	/**
	 * Maps the four characters back to the digits 0 to 3 and parses the result in base 4; e.g.
	 * UNICODE1, UNICODE0, UNICODE3 reads as "103", which is 19. An empty string gives -1 with no
	 * error. An unparseable string, or a value beyond int range, throws NumberFormatException,
	 * which is recorded on the result, and -1 is returned.
	 */
	private static int parseUnicodeCharsToInt(TeltevikDecoderResult decoderResult, String string) {
		String base4String = string;

		base4String = base4String.replace(UNICODE0, '0');
		base4String = base4String.replace(UNICODE1, '1');
		base4String = base4String.replace(UNICODE2, '2');
		base4String = base4String.replace(UNICODE3, '3');

		Integer result = -1;
		if (base4String.length() > 0) {
			try {
				result = Integer.valueOf(base4String, ENCODING_RADIX);
			} catch (NumberFormatException ex) {
				decoderResult.setError("Could not parse chars to int: " + string, ex);
			}
		}
		return result;
	}
	

	private static TeltevikDecoderResult decodeTeltevikMessage(
			Editable message, TeltevikDecoderResult decoderResult) {
		
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		// Only the top-level call copies the editable; the recursive call passes in the copy that
		// is already stripped.
		if (decoderResult == null) {
			decoderResult = new TeltevikDecoderResult(message);
			message = Editable.Factory.getInstance().newEditable(message); // Copy the message to work on while the suggestion set has a version of the original message. 
		}
		
		
		String messageString = message.toString();
		
		// Try identify upgrade message
		int upgradeMessageLocation = messageString.indexOf("\uFEFF\uFEFF");
		
    	// Text with no pair is not an error and is returned without icons.
    	if (upgradeMessageLocation < 0) {
    		// We have no message so we just return it
    		return decoderResult;
    	}
    	
    	int upgradeMessageEnd = messageString.indexOf("\uFEFF\uFEFF", upgradeMessageLocation + "\uFEFF\uFEFF".length());
    	if (upgradeMessageEnd < 0) {
    		decoderResult.setError("received editable without end of upgrade message: " + message.toString());
    		return decoderResult;
    	}
    	
		String upgradeMessagePart = message.subSequence(upgradeMessageLocation, upgradeMessageEnd).toString();
    	
		upgradeMessagePart = upgradeMessagePart.toLowerCase(Locale.US);
		
    	int linkLocation = upgradeMessagePart.indexOf("http://");
    	if (linkLocation < 0 ) {
    		linkLocation = upgradeMessagePart.indexOf("https://");
    		if(linkLocation < 0) {	
    			decoderResult.setError("received upgrade message with no url: " + message.toString());
    			return decoderResult;
    		}
    	}
    	
    	// The URI runs from the link to the end of the block, so any upgrade text before the link
    	// is ignored.
    	Uri uri = Uri.parse(upgradeMessagePart.subSequence(linkLocation, upgradeMessagePart.length()).toString()); 
    	
    	String versionString = getQueryPartString(decoderResult, uri, "version", "v", true);
    	if (decoderResult.getError() != null) {
    		return decoderResult;
    	}

    	VersionComparisonResult versionResult = null;
    	try {
    		// "1.78" is the version this code writes as v. A result of -1 with depthOfChange 0 is
    		// handled as a newer major version: the block stays in the text and the method returns
    		// without error or icons. Any other -1 is still decoded.
    		versionResult = Utils.compareVersionStrings("1.78", versionString);
    	} catch (IllegalArgumentException e) {
    		decoderResult.setError("Error parsing version from received message: " + versionString, e);
    		return decoderResult;
    	}
    	
    	if (versionResult.result == -1) {
    		if (versionResult.depthOfChange == 0) {
    			Log.i(TAG, "Detected message with major version above this version. This version: 1.78. Received version: " + versionString);
    			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Decode Text", "discovered major new version: " + versionString + ", current: " + "1.78", 0L);
    			AnalyticsReporter.reportDiscoveredMajorNewVersion(versionString, "1.78");
    			return decoderResult;
    		}
    		
    		// Continue decoding the message and log about the newer version
			Log.v(TAG, "Detected message with minor version above this version. This version: 1.78. Received version: " + versionString);
    		
    	}
		
    	// Cut out msg (including both BOMs)
    	int startDeleteIndex = upgradeMessageLocation;
		int endDeleteIndex = upgradeMessageEnd + "\uFEFF\uFEFF".length();
    	message.delete(startDeleteIndex, endDeleteIndex);
    	// Recorded so that decodeInternal removes the block from the visible editable; message is
    	// only the working copy.
    	decoderResult.addDelete(startDeleteIndex, endDeleteIndex);
    	
    	// Parse len and adjust index
    	Integer messageLength = getQueryPartInt(decoderResult, uri, "message length", "ml", true, false);
    	if (decoderResult.getError() != null) {
    		return decoderResult;
    	}
    	
    	// ml is the length of the original text, which lies before the block, so it can exceed
    	// neither the stripped text nor the block position.
    	if (message.length() < messageLength || upgradeMessageLocation < messageLength) {
    		decoderResult.setError("received url with illegal message length: " + uri.toString());
    		return decoderResult;
    	}
    	
    	int offset = upgradeMessageLocation - messageLength;
    	
    	int index = -1;
    	while(true) {
    		index += 1;
    		String indexString = Integer.toString(index);
    		
    		// Start index of the next subphrase
    		Integer startIndex = getQueryPartInt(decoderResult, uri, "start index:" + indexString, "si" + indexString, false, true);
    		if (startIndex == null && decoderResult.getError() == null) {
    			// No more subphrases
    			AnalyticsReporter.isInitialized();
    			// Decode any further encoded part of the message
    			if (message.toString().contains("\uFEFF\uFEFF")) {
    				// Later blocks are parsed into the same result, on the working copy that has
    				// this block removed.
    				decodeTeltevikMessage(message, decoderResult);
    			}
    			return decoderResult;
    		}
    		startIndex = startIndex + offset; 
    		
    		// l must be positive and id must be present; pn may be missing.
    		Integer length = getQueryPartInt(decoderResult, uri, "length:" + indexString, "l" + indexString, true, false);
    		String iconId = getQueryPartString(decoderResult, uri, "icon id:" + indexString, "id" + indexString, true);
    		String phraseName = getQueryPartString(decoderResult, uri, "phrase name:" + indexString, "pn" + indexString, false);
    		if (decoderResult.getError() != null) {
    			return decoderResult;
    		}
    		
    		if (startIndex < 0) {
    			decoderResult.setError("start < 0: " + uri.toString());
    			return decoderResult;
    		}
    		
    		int endIndex = startIndex + length;
    		if (endIndex > message.length()) {
    			decoderResult.setError("end > string length: " + uri.toString());
    			return decoderResult;
    		}
    		
    		if (startIndex >= endIndex) {
    			decoderResult.setError("start >= end: " + uri.toString());
    			return decoderResult;
    		}
    		
    		// Handle replacement text and phrase name
    		String replacementText = null;
    		replacementText = message.subSequence(startIndex, endIndex).toString(); 
    		
    		// A pn equal to the covered text is rejected, since the encoder leaves pn out in that
    		// case.
    		if (phraseName != null && phraseName.equalsIgnoreCase(replacementText)) {
    			// Assuming the send sent us the phrasename for a reason and we are not encoding this in the URL if the phrase is the same as the replacement text.
    			decoderResult.setError("Other side sent phrase name although it equals replacement text: " + uri.toString());
    			return decoderResult;
    		}
    		
    		// Without pn, the phrase is the covered text, so the phrase starts at startIndex.
    		if (phraseName == null) {
    			phraseName = replacementText;
    		}
    		
    		if (!phraseName.toLowerCase(Locale.US).contains(replacementText.toLowerCase(Locale.US))) {
    			decoderResult.setError("Phrase name doesn't contain replacement text: PN: " + phraseName + " RT: " + replacementText + "URI: " + uri.toString());
    			return decoderResult;
    		}
    		
			// The phrase starts before startIndex by the offset of the replacement inside it: pn
			// "i love you" over "love" gives 2, so the phrase start is startIndex - 2.
			int indexOfReplacmentPartInPhrase = phraseName.toLowerCase(Locale.US).indexOf(replacementText.toLowerCase(Locale.US));
			
    		decoderResult.addIcon(startIndex - indexOfReplacmentPartInPhrase, startIndex, replacementText, phraseName.toLowerCase(Locale.US), iconId);
    	}

	}

	/**
	 * Reads a query value as a non-negative int. Returns null when the key is absent, with an
	 * error set if mandatory, and -1 with an error for a non-number. A negative value, or zero
	 * when allowZero is false, sets an error but is still returned, so callers check getError
	 * first.
	 */
	private static Integer getQueryPartInt(TeltevikDecoderResult decoderResult,
			Uri uri, String partName, String partCode, boolean mandatory, boolean allowZero) {
		String resultString = getQueryPartString(decoderResult, uri, partName, partCode, mandatory);
		if (decoderResult.getError() != null) {
    		return null;
		}
		
		if (resultString == null) {
			return null;
		}
		
		int result = -1;
    	try {
    		result = Integer.parseInt(resultString);
    	} catch (NumberFormatException ex) {
    		decoderResult.setError("received url with illegal " + partName + ": " + uri.toString(), ex);
    		return result;
    	}
    	
    	if (result < 0 || (result == 0 && !allowZero)) {
    		decoderResult.setError("received url with illegal " + partName + ": " + uri.toString());
    	}
    	
		return result;
	}

	private static String getQueryPartString(TeltevikDecoderResult decoderResult,
			Uri uri, String partName, String partCode, boolean mandatory) {
		// The key is lowercased because decodeTeltevikMessage lowercases the whole block before
		// building the Uri.
		String result = uri.getQueryParameter(partCode.toLowerCase(Locale.US));
    	if (result == null && mandatory) {
    		decoderResult.setError("received url without " + partName  +" data: " + uri.toString());
    		return result;
    	}
		return result;
	}
	

	/**
	 * Returns the received text with only the first URL block cut out; invisible sequences and any
	 * later block stay. Without an opening pair, or without a closing pair, the text comes back
	 * unchanged.
	 */
	static String getOriginalString(Context context, String receivedText) {
    	Editable editable = Editable.Factory.getInstance().newEditable(receivedText);

    	TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
    	// Try identify upgrade message
    	int upgradeMessageLocation = editable.toString().indexOf("\uFEFF\uFEFF");
    	if (upgradeMessageLocation < 0) {
    		return receivedText;
    	}
    	
    	int upgradeMessageEnd = editable.toString().indexOf("\uFEFF\uFEFF", upgradeMessageLocation  + "\uFEFF\uFEFF".length());
    	if (upgradeMessageEnd < 0) {
    		Log.e(true, TAG, "received message without end of upgrade message: " + editable.toString());
    		return receivedText;
    	}
    	
    	
    	// Cut out msg (including both BOMs)
    	editable.delete(upgradeMessageLocation, upgradeMessageEnd + "\uFEFF\uFEFF".length());
    	
    	return editable.toString();
	}
	

	/**
	 * Removes every icon-info span from the whole text.
	 */
	private static void removeAllTextViewSpecificSpans(Spannable textWithIcons) {
		TeltevikIconInfoSpan[] spans = textWithIcons.getSpans(0, textWithIcons.length(), TeltevikIconInfoSpan.class); 
		
		if (spans == null || spans.length == 0) {
			return;
		}
		
		for (TeltevikIconInfoSpan span  : spans) {
			textWithIcons.removeSpan(span);
		}
	}

	/**
	 * Word-marker spans are removed. Suggestion spans are removed only when at least one word
	 * marker was found, so text that has suggestion spans but no markers keeps them.
	 */
	private static void removeAllEditTextSpecificSpans(Spannable spannable) {
    	TeltevikWordMarkerSpan[] wordMarkerSpans = spannable.getSpans(0, spannable.length(), TeltevikWordMarkerSpan.class);
		if (wordMarkerSpans != null && wordMarkerSpans.length != 0) {
			for(TeltevikWordMarkerSpan  span: wordMarkerSpans) {
				spannable.removeSpan(span);
			}
			
			// Remove any existing TeltevikSuggestionSpans 
			TeltevikSuggestionSpan[] suggestionSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
			if (suggestionSpans != null && suggestionSpans.length != 0) {
				for(TeltevikSuggestionSpan  span : suggestionSpans) {
					spannable.removeSpan(span);
				}
			}
		}
		
	}
	

}
