/*
 * Converts between text that shows icons as image spans and plain text that can be sent elsewhere,
 * in both directions. On the way out, replaceTeltevikIconsWithText either substitutes each icon's
 * code for the text it covers, or keeps the text and appends a block marked by two U+FEFF pairs
 * that holds a URL recording each icon's start, length, id and phrase name. On the way in,
 * insertTeltevikIconsToText decodes such blocks, replays their deletions on the editable and
 * places image spans over the recorded ranges, adding suggestion or icon-info spans according to
 * which displayer is given. In text views it can then auto-replace configured emoticon shortcuts.
 * While decoding, errors collect in a TeltevikDecoderResult, and each step checks it and stops at
 * the first one.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TeltevikIconConverter {
	
	private static final String TAG="TeltevikIconConverter";
	/**
	 * Chooses the conversion by the configured icon encoding method; for any value other than Url
	 * or Code it logs and returns null. The timing report is sent only when analytics is
	 * initialized, and it carries the encoding method and the input length in characters.
	 */
	static String replaceTeltevikIconsWithText(Spannable textWithIcons) {
		long startTime = System.currentTimeMillis();
		String result = null;
		if (TeltevikPrivateConfig.getInstance().getIconEncodingMethod() == TeltevikPrivateConfig.IconEncodingMethod.Url) {
			result = replaceTeltevikIconsWithTextEncodedInUrl(textWithIcons);
		} else if (TeltevikPrivateConfig.getInstance().getIconEncodingMethod() == TeltevikPrivateConfig.IconEncodingMethod.Code) {
			result = replaceTeltevikIconsWithTextEncodedAsCode(textWithIcons);
		} else {
			Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().getIconEncodingMethod());
		}
		
		if(AnalyticsReporter.isInitialized()){
			AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Replace Icons With Text - " + TeltevikPrivateConfig.getInstance().getIconEncodingMethod(), String.valueOf(textWithIcons.length()),
					TAG, "num chars");
		}
		return result;
	}
	
	/**
	 * A null displayer means that kind of span is unwanted, so existing spans of that kind are
	 * stripped before decoding. URL-encoded blocks are decoded before auto-replacement, so
	 * shortcut matching sees the text with any upgrade blocks already removed.
	 */
	static void insertTeltevikIconsToText(Context context, Editable text, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean isFromSmiliesButton) {
		if (suggestionDisplayer == null) {
			removeAllEditTextSpecificSpans(text);
		}
		if (iconInfoDisplayer == null) {
			removeAllTextViewSpecificSpans(text);
		}
		insertTeltevikIconsToTextEncodedInUrl(context, text, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton);
		insertTeltevikIconsToTextEncodedAsCode(context, text, suggestionDisplayer, iconInfoDisplayer);
		
		final String[] emoticonShortcuts = TeltevikPrivateConfig.getInstance().getAutoreplaceEmoticonShortcutsInTextView();
		// Auto-replacement needs an icon info displayer (a text view), the config flag and at
		// least one shortcut; otherwise only the decoded icons are inserted.
		if (iconInfoDisplayer != null && TeltevikPrivateConfig.getInstance().getShouldAutoReplaceEmoticonsInTextView() && emoticonShortcuts != null && emoticonShortcuts.length > 0) {
			//Decide which words shouldn't be directly replaced:
			HashSet<String> ignorePhrases = new HashSet<String>();
			// With no configured ignore words the set stays empty, so every shortcut found may be
			// replaced.
			String[] ignorePhrasesArray = TeltevikPrivateConfig.getInstance().getAutoreplaceIgnoreWords();
			if (ignorePhrasesArray != null && ignorePhrasesArray.length > 0) {
				ignorePhrases = new HashSet<String>(Arrays.asList(ignorePhrasesArray));
			}
			
			//Find all the emoticon shortcut words and phrases and decide which need to be directly replaced (out of the ones which are allowed to be replaced):
			TeltevikMarkerInserter.addSuggestionMarkersToText(text, new HashSet<String> (Arrays.asList(emoticonShortcuts)), ignorePhrases, parser);
			// The markers added by addSuggestionMarkersToText are read back here as suggestion
			// spans, one per matched shortcut.
			TeltevikSuggestionSpan[] spans = text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
			if (spans != null && spans.length > 0) {
				for (TeltevikSuggestionSpan span : spans) {
					// Ignore spans are skipped before the removeSpan call at the end of the loop,
					// so they stay in the text.
					if (span.isIgnoreSpan()) {
						continue;
					}
					int start = text.getSpanStart(span);
					Phrase phrase = span.getPhrase();
					// Icons come from the configured default family; when there are several, only
					// the first is used.
					List<IconData> icons = TeltevikPhraseReplacementData.getListOfIconsForPhrase(phrase, TeltevikPrivateConfig.getInstance().getAutoReplaceEmoticonsInTextViewDefaultIconFamily(), parser);
					if (icons == null || icons.isEmpty()) {
						// A keyword map version of "0.0" changes only the first argument passed to
						// the warning; in both branches the phrase stays as text.
						if (parser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
							Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
						} else {
							Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
						}
					} else {
						// The insert passes addSuggestionSpan as false, so no new suggestion span
						// is created over the icon; an icon info span is still added because
						// iconInfoDisplayer is non-null here.
						IconData iconData = icons.get(0);
						Log.i(TAG, "Autoreplacing phrase: " + phrase + " with icon: " + iconData.getFileName());
			
						 //Insert the icon (with the phrase name as intended):
						insertTeltevikIconToText(context, text, iconData, start, phrase.getName(), phrase.getPartToReplace(), suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, false);
					}
					// Each non-ignore marker is removed whether or not an icon was inserted for
					// it.
					text.removeSpan(span);
				}
			}
		}
		
		AnalyticsReporter.isInitialized();
	}
	
	/**
	 * Replaces the text under a suggestion span with an icon: it takes the start from the span,
	 * and the phrase name and part to replace from the span's phrase. The icon range is start plus
	 * the length of that part. No icon info span is added and no new suggestion span is created.
	 */
	static void insertTeltevikIconToText(Context context, Spannable spannable, TeltevikSuggestionSpan suggestionSpan,
		IconData iconData, ITeltevikDataParser parser, boolean isFromSmiliesButton) {
		
		String phraseName = suggestionSpan.getPhrase().getName();
		String replacementText = suggestionSpan.getPhrase().getPartToReplace();
		int[] startEnd = new int[] {
			spannable.getSpanStart(suggestionSpan),
			spannable.getSpanEnd(suggestionSpan)
		};
		int startOfReplacementText = startEnd[0];
		ISuggestionDisplayer suggestionDisplayer = suggestionSpan.getSuggestionDisplayer();
		
		insertTeltevikIconToText(context, spannable, iconData, startOfReplacementText, phraseName, replacementText, suggestionDisplayer, null, parser, isFromSmiliesButton, false);
	}
	
	/**
	 * The icon covers [startOfReplacementText, start + replacementText.length()); for example,
	 * start 4 with "smile" gives 4..9. All spans are set EXCLUSIVE_EXCLUSIVE, so text typed at
	 * either edge does not extend them.
	 */
	static void insertTeltevikIconToText(Context context, Spannable spannable, IconData iconData, int startOfReplacementText, String phraseName, String replacementText, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean isFromSmiliesButton, boolean addSuggestionSpan) {
		long startTime = System.currentTimeMillis();
		int end = startOfReplacementText + replacementText.length();
		
		//Add spans if necessary:
		if (suggestionDisplayer != null && addSuggestionSpan) {
			// A suggestion span is added only when the caller asks for one and a suggestion
			// displayer exists; decoding incoming text asks for one, auto-replacement and
			// suggestion replacement do not.
			Phrase phrase = new Phrase(phraseName, replacementText);
			TeltevikSuggestionSpan suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer);
			spannable.setSpan(suggestionSpan, startOfReplacementText, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (iconInfoDisplayer != null) {
			Phrase phrase = new Phrase(phraseName, replacementText);
			TeltevikIconInfoSpan iconInfoSpan = new TeltevikIconInfoSpan(phrase, iconData, iconInfoDisplayer);
			spannable.setSpan(iconInfoSpan, startOfReplacementText, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		//Remove old icon spans, edit text specific spans not adjacent to pasted replacement word:
		TeltevikWordMarkerSpan[] wordMarkerSpans = spannable.getSpans(startOfReplacementText, end, TeltevikWordMarkerSpan.class);
		TeltevikImageSpan[] imageSpans = spannable.getSpans(startOfReplacementText, end, TeltevikImageSpan.class);
		// Existing word markers and image spans returned for the range are removed unless
		// Utils.isSpanAdjacentToRange reports them as adjacent, so only the overlapping ones go
		// and the new image span does not stack on an old one.
		if (wordMarkerSpans != null && wordMarkerSpans.length > 0) {
			for (TeltevikWordMarkerSpan span : wordMarkerSpans) {
				if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)) {
					spannable.removeSpan(span);
				}
			}
		}
		if(imageSpans != null && imageSpans.length > 0){
			for(TeltevikImageSpan span : imageSpans){
				if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)) {
					spannable.removeSpan(span);
				}
			}
		}
		
		AnalyticsReporter.isInitialized();
		
		startTime = System.currentTimeMillis();
		Drawable d = null;
		AnalyticsReporter.isInitialized();
		
		startTime = System.currentTimeMillis();
		// The drawable size follows the displayer: edit-text dimensions whenever a suggestion
		// displayer exists, even if an icon info displayer is also given, and text-view dimensions
		// otherwise. With neither, nothing is inserted, but the overlapping spans above have
		// already been removed.
		if (suggestionDisplayer != null) {
			d = TeltevikDrawablesCache.getDrawable(iconData.getFileName(), TeltevikPrivateConfig.getInstance().getIconInEditTextWidth(), TeltevikPrivateConfig.getInstance().getIconInEditTextHeight(), false, "Text view or edit text");
		} else if (iconInfoDisplayer != null) {
			d = TeltevikDrawablesCache.getDrawable(iconData.getFileName(), TeltevikPrivateConfig.getInstance().getIconInTextViewWidth(), TeltevikPrivateConfig.getInstance().getIconInTextViewHeight(), false, "Text view or edit text");
		} else {
			Log.e(true, TAG, "Adding icon to text where both suggestion displayer and icon info displayer are null");
			return;
		}
		// A missing drawable ends the method without an image span; any suggestion or icon info
		// span set above stays on the text.
		if (d == null) {
			Log.e(true, TAG, "Icon does not exist on the device, so not inserting icon to text. Icon name: " + iconData.getFileName() + ". Phrase name: " + phraseName + "Map version: " + parser.getKeywordsVersion());
			return;
		}
		AnalyticsReporter.isInitialized();
		
		//Insert the icon:
		TeltevikImageSpan imageSpan = new TeltevikImageSpan(d, iconData.getCode(spannable.subSequence(startOfReplacementText, end).toString(), phraseName), isFromSmiliesButton);
		startTime = System.currentTimeMillis();
		spannable.setSpan(imageSpan, startOfReplacementText, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		AnalyticsReporter.isInitialized();
		
		// startTime was reset at the line before setSpan, so the reported time covers only setting
		// the image span.
		if(AnalyticsReporter.isInitialized()){
			AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Insert Icons", String.valueOf(spannable.length()), TAG, "num chars");
		}
	}
	
	private static String replaceTeltevikIconsWithTextEncodedAsCode(Spannable spannable) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int prevStart = 0;
		String origString = spannable.toString();
		TeltevikImageSpan[] imageSpans = spannable.getSpans(0, spannable.length(), TeltevikImageSpan.class);
		if (imageSpans == null || imageSpans.length == 0) {
			return origString;
		}
		
		// getSpans does not promise positional order, and subSequence(prevStart, start) needs
		// ascending starts, so the spans are sorted first.
		Arrays.sort(imageSpans, new SpanStartSorter(spannable));
		//Go over the spannable and enumerate icon parts:
		for (TeltevikImageSpan span : imageSpans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			String replacement = span.getIconCode();
			builder.append(spannable.subSequence(prevStart, start));
			prevStart = end;
			builder.append(replacement);
		}
		
		//Finalize the change:
		int end = spannable.length();
		if (prevStart < end) {
			// Appends the text after the last icon; nothing is appended when the last icon ends
			// the text.
			builder.append(spannable.subSequence(prevStart, end));
		}
		return builder.toString();
	}
	
	/**
	 * Leaves the visible text unchanged and records, for each image span in start order, its
	 * start, the text it covers, and the phrase name and icon id parsed from its icon code.
	 * encodeTeltevikMessage then appends these as a URL block; with no image spans the plain
	 * string is returned as is.
	 */
	private static String replaceTeltevikIconsWithTextEncodedInUrl(Spannable spannable) {
		String origString = spannable.toString();
		TeltevikImageSpan[] imageSpans = spannable.getSpans(0, spannable.length(), TeltevikImageSpan.class);
		if (imageSpans == null || imageSpans.length == 0) {
			return origString;
		}
		TeltevikDecoderResult decoderResult = new TeltevikDecoderResult(Editable.Factory.getInstance().newEditable(origString));
		
		Arrays.sort(imageSpans, new SpanStartSorter(spannable));
		
		//Go over the spannable and enumerate icon parts:
		for (TeltevikImageSpan span : imageSpans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			
			String iconCode = span.getIconCode();
			String phraseName = IconData.getPhraseNameFromCode(iconCode);
			String iconName = IconData.getIconIdFromCode(iconCode);
			String replacedString = spannable.subSequence(start, end).toString();
			decoderResult.addIcon(start, replacedString, phraseName, iconName);
		}
		
		//Finalize the change:
		return encodeTeltevikMessage(decoderResult);
	}

	private static boolean insertTeltevikIconsToTextEncodedAsCode(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer) {
		return false;
	}

	/**
	 * Decoding works on a copy of the editable. On the first error the editable's whole content is
	 * replaced by the result's message and no icons are inserted.
	 */
	@SuppressLint("NewApi")
	private static void insertTeltevikIconsToTextEncodedInUrl(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser parser, boolean isFromSmiliesButton) {
		TeltevikDecoderResult result = decodeTeltevikMessage(editable, null);
		if (result.getError() != null) {
			Log.e(true, TAG, result.getError().message, result.getError().exception);
			editable.replace(0, editable.length(), result.getMessage());
			return;
		}
		// Each recorded delete is an upgrade block that was removed from the decoder's copy after
		// the earlier deletes had been applied. Replaying them in the same order keeps the
		// editable's indices aligned with the icon starts the decoder recorded.
		if (result.getDeletes() != null && !result.getDeletes().isEmpty()) {
			for (Pair<Integer, Integer> delete : result.getDeletes()) {
				editable.delete(delete.first, delete.second);
			}
		}
		
		HashMap<String, IconData> icons = parser.getIconCodesToIconData();
		// Existing image spans lying wholly inside the icon's range are removed; if any span
		// reaches outside it, the range is skipped so a larger icon is not split.
		for (TeltevikDecoderIconData icon : result.getIcons()) {
			int startIndex = icon.startIndex;
			String replacementText = icon.replacementText;
			int endIndex = startIndex + replacementText.length();
			String iconId = icon.iconId;

			boolean set = true;
			TeltevikImageSpan[] imageSpans = editable.getSpans(startIndex, endIndex, TeltevikImageSpan.class);
			for (TeltevikImageSpan span : imageSpans) {
				if (editable.getSpanStart(span) < startIndex || editable.getSpanEnd(span) > endIndex) {
					set = false;
					break;
				} else {
					editable.removeSpan(span);
				}
			}
			if (!set) {
				continue;
			}

			// Icons are looked up by the code derived from the id. An id missing from the map is
			// still shown when its drawable exists on the device, using an IconData built from the
			// id alone.
			IconData iconData = icons.get(IconData.getCodeFromName(iconId));
			if (iconData == null) {
				Log.w(false, TAG, "received icon id which is not present in the map: " + iconId + " Map version: " + parser.getKeywordsVersion());
				//Check if the icon exists on the device:
				if(TeltevikDrawablesCache.doesDrawableExist(iconId)){
					Log.i(TAG, "The icon exists on the device, so it will be displayed (if the icon is still on the device when its time to display)");
					//The icon does exist on the device, but we only have it's name, so we will create the icon data
					iconData = new IconData(iconId);
				} else {
					Log.i(TAG, "The icon doesn't exist on the device, so not inserting an icon..");
					continue;
				}
			}
			// Decoded icons in an edit text also receive a suggestion span, because
			// addSuggestionSpan is true here.
			insertTeltevikIconToText(context, editable, iconData, startIndex, icon.phraseName, replacementText, suggestionDisplayer, iconInfoDisplayer, parser, isFromSmiliesButton, true);
		}
		AnalyticsReporter.isInitialized();
	}

	private static String encodeTeltevikMessage(TeltevikDecoderResult decoderResult) {
		String result = "";
		String origString = decoderResult.getMessage().toString();

		if (decoderResult.getIcons().isEmpty()) {
			return origString;
		}
		
		Uri uri = Uri.parse(TeltevikConfiguration.getUpgradeUrl());
		Uri.Builder b = uri.buildUpon();
		int index = 0;
		for (TeltevikDecoderIconData icon : decoderResult.getIcons()) {
			int start = icon.startIndex;
			String replacedString = icon.replacementText;
			int end = start + replacedString.length();
			int length = end - start;
			String indexString = Integer.toString(index);
			b.appendQueryParameter("si" + indexString, Integer.toString(start));
			b.appendQueryParameter("l" + indexString, Integer.toString(length));
			String phraseName = icon.phraseName;
			String iconName = icon.iconId;

			// The phrase name is sent only when it differs from the covered text, ignoring case;
			// the decoder rejects a pn equal to the text, so both sides must keep this same test.
			if (!phraseName.equalsIgnoreCase(replacedString)) {
				b.appendQueryParameter("pn" + indexString, phraseName);
			}
			b.appendQueryParameter("id" + indexString, iconName);
			index++;
		}
		b.appendQueryParameter("v", TeltevikServiceUtils.SDK_VERSION);
		// ml is the length of the text before the block, which lets the decoder find where this
		// message starts when several messages are joined.
		b.appendQueryParameter("ml", Integer.toString(origString.length()));
		result = origString + "\ufeff\ufeff" +
				TeltevikConfiguration.getUpgradeMessage() + b.build().toString() + "\ufeff\ufeff";
		
		return result;
	}
	
	/**
	 * The first call, with a null result, creates the result and switches to a copy of the
	 * message, so the caller's editable is untouched. Each call decodes one block: it finds the
	 * marker pair, lower-cases the block, extracts the URL, checks the version, deletes the block
	 * and reads the numbered icon entries. If a further block remains, it recurses with the same
	 * result and the same copy.
	 */
	private static TeltevikDecoderResult decodeTeltevikMessage(Editable message, TeltevikDecoderResult result) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		if (result == null) {
			result = new TeltevikDecoderResult(message);
			message = Editable.Factory.getInstance().newEditable(message);
		}
		String messageString = message.toString();
		int upgradeMessageLocation = messageString.indexOf("\ufeff\ufeff");
		if (upgradeMessageLocation < 0) {
			//nothing to do: not upgrade message which we understand, or nothing to fix
			return result;
		}
		// The closing pair is searched only after the opening one, so the opening markers cannot
		// be taken as the end.
		int upgradeMessageEnd = messageString.indexOf("\ufeff\ufeff", upgradeMessageLocation + "\ufeff\ufeff".length());
		if (upgradeMessageEnd < 0) {
			result.setError("received editable without end of upgrade message: " + message.toString());
			return result;
		}

		// The whole block is lower-cased with the US locale, so query values such as icon ids and
		// phrase names arrive in lower case. getQueryPartString lower-cases the parameter names to
		// match.
		String upgradeMessagePart = message.subSequence(upgradeMessageLocation, upgradeMessageEnd).toString().toLowerCase(Locale.US);
		int linkLocation = upgradeMessagePart.indexOf("http://");
		if (linkLocation < 0) {
			linkLocation = upgradeMessagePart.indexOf("https://");
			if (linkLocation < 0) {
				result.setError("received upgrade message with no url: " + message.toString());
				return result;
			}
		}
		Uri uri = Uri.parse(upgradeMessagePart.subSequence(linkLocation, upgradeMessagePart.length()).toString());
		
		String versionString = getQueryPartString(result, uri, "version", "v", true);
		if (result.getError() != null) {
			return result;
		}
		VersionComparisonResult versionResult = null;
		try {
			versionResult = Utils.compareVersionStrings(TeltevikServiceUtils.SDK_VERSION, versionString);
		} catch (IllegalArgumentException e) {
			result.setError("Error parsing version from received message: " + versionString, e);
			return result;
		}
		// A -1 from compareVersionStrings with depth 0 is reported as a major version above this
		// one. It returns before the block is deleted or any icon is read, so the text keeps the
		// block as it is; a minor difference only logs and decoding continues.
		if (versionResult.result == -1) {
			if (versionResult.depthOfChange == 0) {
				Log.i(TAG, "Detected message with major version above this version. This version: " + TeltevikServiceUtils.SDK_VERSION + ". Received version: " + versionString);
				GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Decode Text", "discovered major new version: " + versionString + ", current: " + TeltevikServiceUtils.SDK_VERSION, 0L);
				AnalyticsReporter.reportDiscoveredMajorNewVersion(versionString, TeltevikServiceUtils.SDK_VERSION);
				return result;
			} else {
				Log.v(TAG, "Detected message with minor version above this version. This version: " + TeltevikServiceUtils.SDK_VERSION + ". Received version: " + versionString);
			}
		}

		//Remove the upgrade message:
		int startDeleteIndex = upgradeMessageLocation;
		int endDeleteIndex = upgradeMessageEnd + "\ufeff\ufeff".length();
		// The block is removed from the copy and the deletion is recorded, so the caller can
		// replay it on its own editable.
		message.delete(startDeleteIndex, endDeleteIndex);
		result.addDelete(startDeleteIndex, endDeleteIndex);

		Integer messageLength = getQueryPartInt(result, uri, "message length", "ml", true, false);
		if (result.getError() != null) {
			return result;
		}
		// The text before the block must be at least ml characters long; message.length() is
		// measured after the block was removed.
		if (message.length() < messageLength || upgradeMessageLocation < messageLength) {
			result.setError("received url with illegal message length: " + uri.toString());
			return result;
		}

		//start convertion:
		int offset = upgradeMessageLocation - messageLength;
		int index = -1;
		while (true) {
			index++;
			
			String indexString = Integer.toString(index);
			// Entries are read as si0, si1, and so on, until the first missing index. si may be
			// zero, and its absence without an error ends the list.
			Integer start = getQueryPartInt(result, uri, "start index:" + indexString, "si" + indexString, false, true);
			if (start == null) {
				if (result.getError() != null) {
					return result;
				} else {
					AnalyticsReporter.isInitialized();
					String msgStr = message.toString();
					// Any marker pair still in the copy belongs to a following message, and its
					// icons are added to the same result.
					if (msgStr.contains("\ufeff\ufeff")) {
						//Another upgrade message is left in the text, decode it into the same result:
						decodeTeltevikMessage(message, result);
					}
					return result;
				}
			}

			start += offset;
			// Length and id are mandatory and the length must be positive; the phrase name is
			// optional.
			Integer length = getQueryPartInt(result, uri, "length:" + indexString, "l" + indexString, true, false);
			String iconId = getQueryPartString(result, uri, "icon id:" + indexString, "id" + indexString, true);
			String phraseName = getQueryPartString(result, uri, "phrase name:" + indexString, "pn" + indexString, false);
			if (result.getError() != null) {
				return result;
			}
			if (start < 0) {
				result.setError("start < 0: " + uri.toString());
				return result;
			}
			int end = start + length;

			if (end > message.length()) {
				result.setError("end > string length: " + uri.toString());
				return result;
			}
			if (start >= end) {
				result.setError("start >= end: " + uri.toString());
				return result;
			}
			String replacementText = null;
			replacementText = message.subSequence(start, end).toString();
			// A phrase name that is sent must differ from the covered text, and every phrase name
			// must contain that text, ignoring case; for example, pn "big smile" with text "smile"
			// passes.
			if (phraseName != null) {
				if (phraseName.equalsIgnoreCase(replacementText)) {
					result.setError("Other side sent phrase name although it equals replacement text: " + uri.toString());
					return result;
					}
			} else {
				phraseName = replacementText;
			}
			if (!phraseName.toLowerCase(Locale.US).contains(replacementText.toLowerCase(Locale.US))) {
				result.setError("Phrase name doesn't contain replacement text: PN: " + phraseName + " RT: " + replacementText + "URI: " + uri.toString());
				return result;
			}
			result.addIcon(start, replacementText, phraseName, iconId);
		}
	}

	/**
	 * Returns null when the part is missing or an error was already set. A non-number sets an
	 * error and returns -1, while a negative value, or a zero that is not allowed, sets an error
	 * but still returns the value, so callers must check getError rather than the return value.
	 */
	private static Integer getQueryPartInt(TeltevikDecoderResult decoderResult, Uri uri, String partName, String partCode, boolean mandatory, boolean allowZero) {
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
		if ((result < 0) || (result == 0 && !allowZero)) {
			decoderResult.setError("received url with illegal " + partName + ": " + uri.toString());
		}
		return result;
	}

	/**
	 * Parameter codes are lower-cased to match the lower-cased URL; a missing part is an error
	 * only when it is mandatory.
	 */
	private static String getQueryPartString(TeltevikDecoderResult decoderResult, Uri uri, String partName, String partCode, boolean mandatory) {
		String result = uri.getQueryParameter(partCode.toLowerCase(Locale.US));
		if (result == null && mandatory) {
			decoderResult.setError("received url without " + partName + " data: " + uri.toString());
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * Removes only the first marker-delimited block and returns the rest as plain text, without
	 * decoding icons. If there is no opening pair, or no closing pair after it, the source is
	 * returned unchanged.
	 */
	static String getOriginalString(Context context, String source) {
		Editable editable = Editable.Factory.getInstance().newEditable(source);
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		int upgradeMessageLocation = editable.toString().indexOf("\ufeff\ufeff");
		if (upgradeMessageLocation < 0) {
			//nothing to do: not upgrade message which we understand, or nothing to fix
			return source;
		}
		int upgradeMessageEnd = editable.toString().indexOf("\ufeff\ufeff", upgradeMessageLocation + "\ufeff\ufeff".length());
		if (upgradeMessageEnd < 0) {
			Log.e(true, TAG, "received message without end of upgrade message: " + editable.toString());
			return source;
		}
		editable.delete(upgradeMessageLocation, upgradeMessageEnd + "\ufeff\ufeff".length());
		
		return editable.toString();
	}
	
	/**
	 * Clears every icon info span, used when no icon info displayer is given.
	 */
	private static void removeAllTextViewSpecificSpans(Spannable spannable) {
		TeltevikIconInfoSpan[] spans = spannable.getSpans(0, spannable.length(), TeltevikIconInfoSpan.class);
		if (spans == null || spans.length == 0) {
			return;
		}
		
		for (TeltevikIconInfoSpan span : spans) {
			spannable.removeSpan(span);
		}
	}
	
	/**
	 * Suggestion spans are removed only when at least one word marker span is present; with no
	 * word markers, suggestion spans stay.
	 */
	private static void removeAllEditTextSpecificSpans(Spannable spannable) {
		TeltevikWordMarkerSpan[] wordMarkerSpans = spannable.getSpans(0, spannable.length(), TeltevikWordMarkerSpan.class);
		if (wordMarkerSpans != null && wordMarkerSpans.length != 0) {
			for (TeltevikWordMarkerSpan span : wordMarkerSpans) {
				spannable.removeSpan(span);
			}
			
			TeltevikSuggestionSpan[] suggestionSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
			if (suggestionSpans != null && suggestionSpans.length != 0) {
				for (TeltevikSuggestionSpan span : suggestionSpans) {
					spannable.removeSpan(span);
				}
			}
		}
	}
}
