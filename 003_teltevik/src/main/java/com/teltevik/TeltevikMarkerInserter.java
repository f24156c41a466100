/*
 * Marks phrases from the parser's mapping in a Spannable, using one of two passes. The word-based
 * pass drops earlier suggestion and marker spans, tries every run of consecutive tokens up to a
 * configured length, and gives each matched part a marker span and a suggestion span tied to the
 * displayer. The regex-based pass gives each matching regex hit an autoreplace suggestion span
 * with no displayer. Both passes skip a range that overlaps an image span or lies inside a larger
 * span of the kinds they check.
 */
package com.teltevik;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.EditText;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TeltevikMarkerInserter {

	private static final String TAG = "TeltevikMarkerInserter";
	public static boolean sMapComplete = false;
	public static final Map<Pattern, String> KEYWORDS = new HashMap<Pattern, String>();

	
	/**
	 * Returns true only if a new suggestion span was set, and false at once when contextual icon
	 * suggestions are off. suggestionDisplayer must be an EditText, because its text size is read
	 * through a cast.
	 */
	static boolean addSuggestionMarkersToText(Spannable text, ISuggestionDisplayer suggestionDisplayer, JsonParser parser, Context context) {
		if (!TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled) {
			return false;
		}
        // Earlier spans are cleared so that matches are worked out again, but spans overlapping an
        // image span stay.
        removeAllSpansThatDoNotIntersectImageSpan(text, 0, text.length(), TeltevikSuggestionSpan.class);	
        removeAllSpansThatDoNotIntersectImageSpan(text, 0, text.length(), TeltevikWordMarkerSpan.class);
		boolean hasChanges = false;
		
		String textString = text.toString();
		// Splits at each word boundary and between two non-word characters, so "hi, you" gives
		// "hi", ",", " ", "you". The tokens join back into the text, which lets lengthSoFar track
		// each token's char offset.
		String[] words = textString.split("\\b|\\B(?=\\W)");
		
		boolean ignorePhraseDetected = false;
		HashSet<String> ignoreWords = TeltevikPrivateConfig.getInstance().autoreplaceIgnorePhrases;
		
		// n words with single separators make 2n-1 tokens, so with maxWordsInPhrase 3 each start
		// token is joined with up to 4 following tokens.
		int maxDepth = TeltevikPrivateConfig.getInstance().maxWordsInPhrase + TeltevikPrivateConfig.getInstance().maxWordsInPhrase -1;
				
		int wordNumber = 0;
		int lengthSoFar = 0;
		int start = 0;
		int end = 0;
		for (String origWord : words) 
		{
			String word = origWord;
			StringBuilder sb = new StringBuilder(word);
			// Step 0 tries the token alone and step i appends token wordNumber+i. start is reset
			// each step because a match shifts it by the phrase's inner index.
			for (int i = 0; i < maxDepth; ++i) 
			{
				start = lengthSoFar; // reset start to be the location of  the first word;
				if (i > 0)
				{	
					int lastWord = wordNumber + i;
					if (lastWord >= words.length) 
					{
						break;
					}
					
					sb.append(words[lastWord]);
					word = sb.toString();
				}
				
				// start and end are char offsets in text. The tokens are cut from the original text,
				// so the offsets fit it even where lowercasing would change the length (a dotted
				// capital I becomes two chars); only the lookups use the lowercased form.
				end = start + word.length();
				String lowerWord = word.toLowerCase(Locale.US);
				
				// An ignore phrase clears the suggestion and marker spans wholly inside it and
				// gets a temporary ignore span. A later match that lies inside it or partly over
				// it then finds that larger span and is skipped, while a match covering it removes
				// it and is marked.
				if(ignoreWords.contains(lowerWord))
				{
					ignorePhraseDetected = true;
                    removeAllSpansIfCompletelyInRange(text, start, end, TeltevikSuggestionSpan.class);
                    removeAllSpansIfCompletelyInRange(text, start, end, TeltevikWordMarkerSpan.class);
					TeltevikIgnorePhraseSpan ignoreSpan = new TeltevikIgnorePhraseSpan();
					text.setSpan(ignoreSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    continue;
				}
				
				// check if the word appears in the mapping
				Phrase phrase = parser.getPhraseByName(lowerWord);
				if (phrase == null)
				{
					continue;
				}
				
				// set the actual start and end by using offset of part to be replaced in the phrase
				int index = phrase.getIndexOfPartToReplaceInPhrase();	
				// Only the replaceable part is marked: for a candidate at offset 10 whose phrase
				// has that part at index 5 with length 7, the range is 15 to 22.
				start = start + index;
				end = start + phrase.getLengthOfPartToReplace();
				
				if (isRangeIntersectImageSpan(text, start, end)) 
				{
					continue;
				}

				// All three removals run because |= does not short-circuit. Spans wholly inside
				// the range are removed, and any ignore, suggestion or marker span reaching past
				// it is kept and causes the match to be skipped.
				boolean spanLargerThanRangeExists = removeAllSpansIfCompletelyInRange(text, start, end, TeltevikIgnorePhraseSpan.class);
				spanLargerThanRangeExists |= removeAllSpansIfCompletelyInRange(text, start, end, TeltevikSuggestionSpan.class);
                spanLargerThanRangeExists |= removeAllSpansIfCompletelyInRange(text, start, end, TeltevikWordMarkerSpan.class);
				
				if (spanLargerThanRangeExists) 
				{
					continue;
				}

                String originalWord = text.subSequence(start, end).toString();
                TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer, originalWord);

                TeltevikWordMarkerSpan markerSpan = new TeltevikWordMarkerSpan(context, originalWord,((EditText) suggestionDisplayer).getTextSize());

                // The marker span is inclusive at both ends, so text typed at either edge extends
                // it, while the suggestion span is exclusive and keeps its range.
                text.setSpan(markerSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				text.setSpan(suggestionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				hasChanges = true; 					
			}
			
			lengthSoFar += origWord.length();
			++wordNumber;
		}// for words
              
		// Ignore spans live only for this pass, so every one is removed here.
		if (ignorePhraseDetected) 
		{
			removeAllSpansIfCompletelyInRange(text, 0, text.length(), TeltevikIgnorePhraseSpan.class);
		}
		
		return hasChanges;
	}
	
	/**
	 * Marks each regex match whose lowercased text is not an ignore phrase and is in the mapping.
	 * Returns false for a null regex; a null ignorePhrases counts as empty. Marker spans are not
	 * touched here.
	 */
	static boolean addSuggestionMarkersToText(Spannable text, Pattern regex, HashSet<String> ignorePhrases, JsonParser parser)
	{
		boolean hasChanges = false;
		if (regex == null) {
			return false;
}
		if (ignorePhrases == null)
		{
			ignorePhrases = new HashSet<String>();
		}
		
		Matcher m = regex.matcher(text);
		while (m.find()) {
			
			int start = m.start();
			int end = m.end();
			String word = m.group().toLowerCase(Locale.US);

			if (ignorePhrases.contains(word)) {
				continue;
			}
			
			Phrase phrase = parser.getPhraseByName(word);
			if (phrase == null) 
			{// word was not found in the mapping			
				// A missing phrase is logged only when the parser holds data other than the
				// empty-parser version.
				if (!parser.getKeywordsVersion().equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION))
				{
					String msg = "The word is set to be autoreplaced, but is not in the mapping. " + word + ". parser version: " + parser.getKeywordsVersion();
					Log.w(true, TAG, msg);
				}

				continue;
			}
			
			// set the actual start and end by using offset of part to be replaced in the phrase
			int index = word.indexOf(phrase.getPartToReplace());	
			start = start + index;
			end = start + phrase.getPartToReplace().length();

			if (isRangeIntersectImageSpan(text, start, end)) 
			{
				continue;
			}
			
			boolean spanLargerThanRangeExists = removeAllSpansIfCompletelyInRange(text, start, end, TeltevikSuggestionSpan.class);
			spanLargerThanRangeExists |= removeAllSpansIfCompletelyInRange(text, start, end, TeltevikIgnorePhraseSpan.class);
							
			if (spanLargerThanRangeExists) 
			{
				continue;
			}

			// add TeltevikSuggestionSpan that has no suggestionDisplayer
			String originalWord = text.subSequence(start, end).toString();
			TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpanForAutoreplace(phrase, null, originalWord);
			
			// If the computed range does not fit the text, setSpan throws, and the catch logs the
			// text, its lowercased form, the word and the offsets.
			try {
				text.setSpan(suggestionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IndexOutOfBoundsException ex) {
				Log.e(true, TAG, "Error while setting suggestion span. Orig message: " + text + ". to lower: " + text.toString().toLowerCase(Locale.US) + ". Word: " + word + ". Start: " + start + ". End: " + end + ". Spannable length: " + text.length() + ". Phrase: " + phrase);
			}
			hasChanges = true;
		}

		return hasChanges;
	}
	
	private static<T> void  removeAllSpansThatDoNotIntersectImageSpan(Spannable spannable, int start, int end, Class<T> type) {
	   
        T[] spans = spannable.getSpans(start, end, type);
        for (T span : spans) 
        {	
        	RemoveSpanIfNotIntersectImageSpan(spannable, span);
		}
	}
	
	/**
	 * @return - true if exists a span that is bigger than the range
	 */
	private static<T> boolean  removeAllSpansIfCompletelyInRange(Spannable spannable, int start, int end, Class<T> type) {
	   // Each span of the type returned for the range is removed if it lies wholly within start to
	   // end; any other span is kept and makes the result true.
	   boolean spanBiggerThanRangeExists = false;
       T[] spans = spannable.getSpans(start, end, type);
       for (T span : spans) 
       {	
           if (spannable.getSpanStart(span) >= start && spannable.getSpanEnd(span) <= end) 
           {
       		spannable.removeSpan(span);
           }
           else
           {
        	   spanBiggerThanRangeExists = true;
           }
		}
       
       return spanBiggerThanRangeExists;
	}
	
	private static void RemoveSpanIfNotIntersectImageSpan(Spannable spannable, Object span) {
		
		boolean spansIntersect = isSpanIntersectImageSpan(spannable, span);
		
		if (!spansIntersect) 
		{
			spannable.removeSpan(span);
		}
	}

	private static boolean isSpanIntersectImageSpan(Spannable spannable, Object span) {
		int start = spannable.getSpanStart(span);
		int end = spannable.getSpanEnd(span);
		
		return isRangeIntersectImageSpan(spannable, start, end);
	}
	
	private static boolean isRangeIntersectImageSpan(Spannable spannable,int start,int end) {
		
		ITeltevikImageSpan[] imageSpans = spannable.getSpans(start, end, ITeltevikImageSpan.class);	
		
		boolean spansIntersect = false;
		for (ITeltevikImageSpan imageSpan : imageSpans) {
			int isStart = spannable.getSpanStart(imageSpan);
			int isEnd = spannable.getSpanEnd(imageSpan);
			// This test counts only a real overlap, so an image span that just touches an edge of
			// the range does not block it.
			if (isStart < end && isEnd > start) {
				spansIntersect = true;
			}
		}
		return spansIntersect;
	}
	
}
