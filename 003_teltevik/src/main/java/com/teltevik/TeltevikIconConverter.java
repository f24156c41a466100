package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.PhraseWithPartToReplace;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class TeltevikIconConverter {
	private static final String TAG = "TeltevikIconConverter";

	private static final int INDEX_NOT_FOUND = -1;

	/**
	 * Encodes the given text, replacing the text covered by each Teltevik
	 * image span with its encoded representation.
	 * 
	 * @param message
	 *            Text object containing Teltevik content.
	 * @param context
	 *            The context.
	 * @param addMarkers
	 *            If true, key phrases are autoreplaced with icons (when
	 *            configured) before encoding.
	 * @param enforceIconEncodingMethod
	 *            will override the default encoding method if one will be
	 *            supplied. If null will be ignored.
	 * @param forceDoNotReplacePhraseWithEmoji
	 *            Will force not to replace the String location with the emoji
	 *            unicode even if cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode
	 *            is true. This is useful when doing a subsequent decode/encode
	 *            so that the text will not lose info.
	 * 
	 * @return The encoded message.
	 */
	static String encodeMessage(Spannable message, Context context,
			boolean addMarkers,
			TeltevikPrivateConfig.IconEncodingMethod enforceIconEncodingMethod,
			boolean forceDoNotReplacePhraseWithEmoji) {
		long start = System.currentTimeMillis();

		String encodedString = null;
		Log.d(TAG, "Start encode");
		// The text is copied into a new Editable before autoreplacing, so the caller's spannable
		// is not changed and addSpans can cast it.
		if (addMarkers) {
			message = Editable.Factory.getInstance().newEditable(message);
			if (TeltevikPrivateConfig.getInstance().autoReplaceKeyPhrasesOnEncode) {
				Log.d(TAG, "Start autoreplace phrases on encode");
				autoreplaceTextWithIcons(message, context, null, false);
				Log.d(TAG, "End autoreplace phrases on encode");
			}
		}
		// An enforced method takes precedence over the configured one. A method that is neither
		// Invisible nor ViralLink only logs, and null is returned.
		TeltevikPrivateConfig.IconEncodingMethod encodingMethod = enforceIconEncodingMethod;
		if (encodingMethod == null) {
			encodingMethod = TeltevikPrivateConfig.getInstance().iconEncodingMethod;
		}
		if (encodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible) {
			encodedString = replaceTeltevikIconsWithTextEncodedAsInvisible(
					message, forceDoNotReplacePhraseWithEmoji);
		} else if (encodingMethod == TeltevikPrivateConfig.IconEncodingMethod.ViralLink) {
			encodedString = replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(context, message, forceDoNotReplacePhraseWithEmoji);
		} else {
			Log.e(true, TAG,"received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
		}

		if (AnalyticsReporter.isInitialized()) {
			AnalyticsReporter.ReportTiming(
					TeltevikConfiguration.Verbosity.Statistical,
					start,
					"Performance",
					"Encode Message - "
							+ TeltevikPrivateConfig.getInstance().iconEncodingMethod,
					String.valueOf(message.length()),
					"TeltevikIconConverter", "num chars");
		}

		Log.d(TAG, "End encode");

		return encodedString;
	}

	static void autoreplaceTextWithIcons(Spannable text, Context context,
			IIconInfoDisplayer iconInfoDisplayer,
			boolean useSmallIcons) {

		Pattern autoreplacePattern = TeltevikPrivateConfig.getInstance().autoreplacePattern;
		if (autoreplacePattern == null) {
			return;
		}

		HashSet<String> ignorePhrases = TeltevikPrivateConfig.getInstance().autoreplaceIgnorePhrases;
		JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
		TeltevikMarkerInserter.addSuggestionMarkersToText(text, autoreplacePattern,
				ignorePhrases,
				parser);

		// Span positions are read on each pass, so earlier replacements that change the text
		// length do not invalidate later ones.
		TeltevikSuggestionSpanForAutoreplace[] suggestionSpans = text
				.getSpans(0, text.length(),
						TeltevikSuggestionSpanForAutoreplace.class);

		if (suggestionSpans != null && suggestionSpans.length > 0) {

			for (TeltevikSuggestionSpanForAutoreplace suggestionSpan : suggestionSpans) {
				int replacementStart = text.getSpanStart(suggestionSpan);

				Phrase phrase = suggestionSpan.phrase;

				IconData[] potentialIcons = phrase.icons;
				ArrayList<IconData> icons = new ArrayList<IconData>();
				// Only icons of the configured default family qualify, and the first match is
				// used. A phrase with none is skipped, and the warning is reported only when the
				// map version is not "0.0".
				for (IconData ic : potentialIcons) {
					if (ic.family.equals(TeltevikPrivateConfig.getInstance().autoReplaceEmoticonsInTextViewDefaultIconsFamily)) {
						icons.add(ic);
					}
				}

				if (icons == null || icons.isEmpty()) {
					if (parser.getKeywordsVersion().equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION)) {
						Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
					} else {
						Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
					}

					continue;
				} 

				IconData icon = icons.get(0);

				Log.i(TAG, "Autoreplacing phrase: " + phrase + " with icon: " + icon.getFileName());

				insertTeltevikIconToText(context,
						text,
						icon,
						replacementStart,
						phrase,
						null,
						iconInfoDisplayer,
						null,
						parser,
						false,
						false,
						useSmallIcons,
						false,
						false);
				// The suggestion span is kept when there is no icon info displayer.
				if (iconInfoDisplayer != null) {
					text.removeSpan(suggestionSpan);
				}
			}

		} 
	}

	/**
	 * This utility method decodes the Teltevik encoded text in the selected
	 * editable and replaces the encoded characters with images which
	 * represent the string.
	 * 
	 * @param context
	 *            object used in order to talk with the OS.
	 * @param text
	 *            containing the Teltevik encoded data.
	 * @param enforceIconDecodingMethod
	 *            the decoding method to use. This will override the default
	 *            method which may be defined in the host app. Can be null(will
	 *            then be ignored).
	 * @param useSmallIcons
	 * 			  True to force small icons.
	 */
	static void decodeMessage(final Context context,	final Editable text,
			final ISuggestionDisplayer suggestionDisplayer,
			final IIconInfoDisplayer iconInfoDisplayer,
			final ITeltevikTextContainer textContainer,
			final JsonParser parser,
			final TeltevikPrivateConfig.IconEncodingMethod enforceIconDecodingMethod,
			final boolean useSmallIcons) {

		// Null or empty text is left untouched.
		if (TextUtils.isEmpty(text)) {
			return;
		}

		// Span kinds belonging to a displayer that is not given are stripped before decoding.
		if (suggestionDisplayer == null) {
			removeAllEditTextSpecificSpans(text);
		}

		if (iconInfoDisplayer == null) {
			removeAllTextViewSpecificSpans(text);
		}

		TeltevikDecoderResult result = null;

		// With an empty parser nothing is decoded now. A listener decodes again once a non-empty
		// parser is set, holding the application context rather than the given one.
		if (parser.isEmpty()) {

			final Context appContext = context.getApplicationContext();
			TeltevikPhraseReplacementData.addOnNonEmptyParserSetListener(new TeltevikPhraseReplacementData.IOnNonEmptyParserSetListener() {

				@Override
				public void onNonEmptyParserSet(JsonParser newParser) {
					if (textContainer == null) {
						Log.e(true, TAG, "Text container is null");
					} else {
						// Text watchers are removed around the repeat decode, so the edits it
						// makes to the text do not reach them.
						textContainer.removeTextWatchers();
					}

					decodeMessage(appContext, text, suggestionDisplayer, iconInfoDisplayer, textContainer, newParser, enforceIconDecodingMethod, useSmallIcons);

					if (textContainer != null) {
						textContainer.addBackTheTextWatchers();
					}

				}

			});
			Log.d(TAG, "Parser is empty, will decode again when there is a non empty one");
			return;
		}

		if (enforceIconDecodingMethod != null) {
			if (enforceIconDecodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible ||
					enforceIconDecodingMethod == TeltevikPrivateConfig.IconEncodingMethod.ViralLink) {
				result =
						insertTeltevikIconsToTextEncodedAsInvisible(
								context, text, suggestionDisplayer,
								iconInfoDisplayer, textContainer, parser,
								useSmallIcons);
			} else {
				Log.e(true, TAG,"received illegal encoding method: " + enforceIconDecodingMethod);
			}
		} else if (TeltevikPrivateConfig.getInstance().useOnlyConfiguredEncodingMethodForDecoding) {
			if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible ||
					TeltevikPrivateConfig.getInstance().iconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.ViralLink) {
				result =
						insertTeltevikIconsToTextEncodedAsInvisible(
								context, text, suggestionDisplayer,
								iconInfoDisplayer, textContainer, parser,
								useSmallIcons);
			} else {
				Log.e(true, TAG,"received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
			}
		} else {
			result =
					insertTeltevikIconsToTextEncodedAsInvisible(
							context, text, suggestionDisplayer,
							iconInfoDisplayer, textContainer, parser,
							useSmallIcons);
		}		

		if (result == null || result.getError() != null) {
			Log.w(false, TAG, "Could not decode message: " + text + ". Parser version: " + parser.getKeywordsVersion() + ". Because: " + (result != null && result.getError() != null ? result.getError().message : "result is null"));
		}

	}

	/**
	 * Replaces the {@link TeltevikSuggestionSpan} with an
	 * {@link TeltevikImageSpan} which represents the icon given.
	 * 
	 * @param context
	 *            The context object.
	 * @param editableText
	 *            The text located within the edit text.
	 * @param suggestionSpan
	 *            {@link TeltevikSuggestionSpan} which is located within
	 *            editableText
	 * @param icon
	 *            The icon to insert.
	 * @param textContainer
	 *            The container with which the icons where set in this edit
	 *            text. Holds the list of image loaded spans.
	 * @param parser
	 *            The data structure to get keywords and icon mapping from.
	 * @param isFromSmiliesButton
	 *            True if this substitution is now being made by a user button
	 *            press to show icons, false otherwise.
	 * @param useSmallIcons
	 * 			  True to force small icons.
	 */
	static void insertTeltevikIconToText(Context context,
			Spannable editableText,
			TeltevikSuggestionSpan suggestionSpan,
			IconData icon,
			ITeltevikTextContainer textContainer,
			JsonParser parser,
			boolean isFromSmiliesButton,
			boolean useSmallIcons) {
		// Only the start of the suggestion span is used. The end is recomputed from the phrase's
		// part to replace inside the overload.
		final int startOfReplacementText = editableText.getSpanStart(suggestionSpan);

		ISuggestionDisplayer suggestionDisplayer = suggestionSpan.suggestionDisplayer;
		insertTeltevikIconToText(context, editableText, icon, startOfReplacementText,
				suggestionSpan.phrase,
				suggestionDisplayer, null, textContainer, parser, isFromSmiliesButton, false, useSmallIcons, false, false);
	}



	/**
	 * Inserts an {@link TeltevikImageSpan} representing the given icon at the
	 * given location of the text.
	 * 
	 * @param context
	 *            The context object.
	 * @param editableText
	 *            The text located within the edit text.
	 * @param icon
	 *            The icon to insert.
	 * @param startOfReplacementText
	 * 			  The start index of the location to replace
	 * @param phrase
	 * 			  The phrase whose part to replace is covered by the icon
	 * @param suggestionDisplayer
	 * 			  The object which will display the suggestion to the user for choosing another icon
	 * @param iconInfoDisplayer
	 * 			  The object which will show info on the icon. Can be null
	 * @param textContainer
	 *            The container with which the icons where set in this edit
	 *            text. Holds the list of image loaded spans.
	 * @param parser
	 *            The data structure to get keywords and icon mapping from.
	 * @param isFromSmiliesButton
	 *            True if this substitution is now being made by a user button
	 *            press to show icons, false otherwise.
	 * @param addSuggestionSpan
	 * 			  A suggestion span is added only if this is true and a suggestion displayer is given.
	 * @param useSmallIcons
	 * 			  True to force using small icons
	 * @param expectUnicode
	 * 			  Expect the editable text to have the Unicode in place of the original text. The text is
	 * 			  then not replaced and the original text is taken from the phrase's part to replace.
	 *   @param isFromAppButton
	 *            True if this substitution is now being made by a user button
	 *            press in the host app which calls the Teltevik library method, false otherwise.
	 * 
	 * @return How many characters were added to the text.
	 */
	public static int insertTeltevikIconToText(Context context,
			Spannable editableText,
			IconData icon,
			int startOfReplacementText,
			Phrase phrase,
			ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer,
			ITeltevikTextContainer textContainer,
			JsonParser parser,
			boolean isFromSmiliesButton,
			boolean addSuggestionSpan,
			boolean useSmallIcons,
			boolean expectUnicode,
			boolean isFromAppButton) {

		// With expectUnicode the text already holds the icon's unicode, so the covered range is
		// the unicode's length and the original text comes from the phrase. Otherwise the range is
		// the phrase's part to replace, read from the text itself.
		int end = 0;
		int lengthDifference = 0;
		String originalText = null;
		if (expectUnicode) {
			end = startOfReplacementText + icon.getUnicodeToReplaceText().length();
			originalText = phrase.getPartToReplace();
		} else {
			end = startOfReplacementText + phrase.getLengthOfPartToReplace();
			originalText = editableText.subSequence(startOfReplacementText, end).toString();
		}

		TeltevikSuggestionSpan suggestionSpan = null;
		ITeltevikIconInfoSpan infoSpan = null;

		if (suggestionDisplayer != null && addSuggestionSpan) {
			suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer, originalText);
		}
		if (iconInfoDisplayer != null) {
			if (icon.hasExternalData()) {
				infoSpan = new TeltevikExternalIconInfoSpan(icon, context);
			} else {
				infoSpan = new TeltevikInternalIconInfoSpan(phrase, icon, iconInfoDisplayer, originalText);
			}
		}

		// Word marker and image spans inside the range are dropped so the new icon does not stack
		// on old ones. Spans that only touch the range at an edge are kept.
		TeltevikWordMarkerSpan[] markerSpans = editableText.getSpans(startOfReplacementText, end, TeltevikWordMarkerSpan.class);
		ITeltevikImageSpan[] imageSpans = editableText.getSpans(startOfReplacementText, end, ITeltevikImageSpan.class);

		if (markerSpans != null && markerSpans.length > 0) {
			for (TeltevikWordMarkerSpan span : markerSpans) {
				if (!Utils.isSpanAdjacentToRange(editableText, startOfReplacementText, end, span)) {
					editableText.removeSpan(span);
				}
			}
		}

		if (imageSpans != null && imageSpans.length > 0) {
			for (ITeltevikImageSpan span : imageSpans) {
				if (!Utils.isSpanAdjacentToRange(editableText, startOfReplacementText, end, span)) {
					editableText.removeSpan(span);
				}
			}
		}

		TeltevikImageSpan imageSpan = null; 
		int maxWidth = 0;
		int maxHeight = 0;

		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

		// Forced small icons take precedence over the displayer-based sizes. An edit text
		// displayer takes precedence over a text view displayer.
		if (useSmallIcons || config.useSmallIcon(icon)) {
			maxWidth = TeltevikPrivateConfig.getInstance().smallIconTextWidth;
			maxHeight = TeltevikPrivateConfig.getInstance().smallIconTextHeight;
		} else {
			if (suggestionDisplayer != null) {
				maxWidth = TeltevikPrivateConfig.getInstance().iconInEditTextWidth;
				maxHeight = TeltevikPrivateConfig.getInstance().iconInEditTextHeight;
			} else if (iconInfoDisplayer != null) {
				maxWidth = TeltevikPrivateConfig.getInstance().iconInTextViewWidth;
				maxHeight = TeltevikPrivateConfig.getInstance().iconInTextViewHeight;
			} else {
				// No displayer: a 1x1 placeholder image span from a system drawable
				Bitmap tmpBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_call);
				imageSpan = new TeltevikImageSpan(tmpBitmap, phrase, icon, isFromSmiliesButton, isFromAppButton, context, 1, 1);
				// With no displayer the span never has to look right, only to carry the phrase and
				// icon, so no cached or network image is fetched.
				lengthDifference = addSpans(editableText, startOfReplacementText, end, suggestionSpan, infoSpan, imageSpan, !expectUnicode);
				return lengthDifference;
			}

		}

		String url = config.getIconUrl(icon);
		Bitmap cachedBitmap = Volley.getImageLoader().getCached(
				url,
				config.getMaxWidthForCache(
						icon),
						config.getMaxHeightForCache(icon), icon.getFileName());
		if (cachedBitmap != null) {
			Log.v(TAG, "Creating image span from cached image to: " + icon.getFileName());

			// An animated span is made only for a text view showing icons with external data,
			// because it needs that view's text.
			if (iconInfoDisplayer instanceof TeltevikTextView && icon.hasExternalData()) {
				imageSpan = new TeltevikAnimatedImageSpan(
						cachedBitmap,
						phrase,
						icon,
						isFromSmiliesButton,
						isFromAppButton,
						context,
						maxWidth,
						maxHeight,
						((TeltevikTextView)iconInfoDisplayer).getText());
			} else {
				imageSpan = new TeltevikImageSpan(
						cachedBitmap,
						phrase, icon, isFromSmiliesButton,
						isFromAppButton,
						context,
						maxWidth,
						maxHeight);
			}

			// The return value is the change in text length, which callers add to their running
			// offsets.
			lengthDifference = addSpans(editableText, startOfReplacementText, end, suggestionSpan, infoSpan, imageSpan, !expectUnicode);
		} else {
			Log.v(TAG, "Getting image from network: " + icon.getFileName());

			// On a cache miss a loading span holds the place until the image arrives. It is
			// registered with the edit text's container so it can be tracked there.
			TeltevikLoadingImageSpan loadingSpan = new TeltevikLoadingImageSpan(maxWidth, maxHeight, context, phrase, icon, isFromSmiliesButton, isFromAppButton);
			loadingSpan.setImageUrl(url, Volley.getImageLoader(), config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon));
			lengthDifference = addSpans(editableText, startOfReplacementText, end, suggestionSpan, infoSpan, loadingSpan, !expectUnicode);

			if (suggestionDisplayer == null && suggestionSpan != null) {
				suggestionDisplayer = suggestionSpan.suggestionDisplayer;
			}

			if (suggestionDisplayer != null) {
				TeltevikEditText editText = (TeltevikEditText)suggestionDisplayer;
				if (editText != null) {
					textContainer = editText.getTextContainer();
					textContainer.getLoadingImageSpansContainer().addLoadingImageSpan(loadingSpan);
				} 
			}
		}

		return lengthDifference;
	}

	/**
	 * Adds the given spans to edittext
	 * @param editableText
	 * @param startOfReplacementText
	 * @param end
	 * @param suggestionSpan
	 * @param infoSpan
	 * @param imageSpan
	 * 
	 * @return How many characters where added to the text. Depending on whether the text was replaced with Unicode.
	 */
	private static int addSpans(Spannable editableText, int startOfReplacementText, int end, TeltevikSuggestionSpan suggestionSpan,
			ITeltevikIconInfoSpan infoSpan,
			ITeltevikImageSpan imageSpan,
			boolean replaceTextWithUnicode) {
		int lengthDifference = 0;
		// The cast to Editable means callers must pass an Editable whenever the text is to be
		// replaced. For example, a 5-char part replaced by a 2-char unicode gives a difference of
		// -3, and the spans then cover only the 2 new chars.
		if (replaceTextWithUnicode) {
			String replacementUnicode = imageSpan.getIcon().getUnicodeToReplaceText();
			((Editable)editableText).replace(startOfReplacementText, end, replacementUnicode);
			int origLength = end - startOfReplacementText;
			lengthDifference = replacementUnicode.length() - origLength;
			end = startOfReplacementText + replacementUnicode.length();
		}
		if (suggestionSpan != null) {
			editableText.setSpan(suggestionSpan, startOfReplacementText, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (infoSpan != null) {
			editableText.setSpan(infoSpan, startOfReplacementText, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// All spans share the same range and are exclusive at both ends, so text typed right next
		// to an icon does not become part of it.
		editableText.setSpan(imageSpan, startOfReplacementText, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return lengthDifference;
	}

	/**
	 * Encodes the message with the invisible encoding method.
	 * 
	 * @param message
	 *            Text object containing Teltevik content.
	 * 
	 * @return The encoded message.
	 */
	private static String replaceTeltevikIconsWithTextEncodedAsInvisible(
			Spannable message,
			boolean forceDoNotReplacePhraseWithEmoji) {
		TeltevikDecoderResult decoderResult = encodeInternal(message);
		return encodeTeltevikMessageV2(decoderResult, forceDoNotReplacePhraseWithEmoji, false);
	}

	private static ITeltevikImageSpan[] getAllTeltevikContentInMessage(Spannable message) {
		return message.getSpans(0, message.length(), ITeltevikImageSpan.class);
	}

	private static boolean doesMessageContainTeltevikContent(Spannable message) {
		ITeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(message);
		if (imageSpans != null && imageSpans.length > 0) {
			return true;
		}

		return false;
	}

	private static String replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(
			Context context,
			Spannable message,
			boolean forceDoNotReplacePhraseWithEmoji) {
		//If we didn't have any Teltevik span in message we won't put the viral link
		if (!doesMessageContainTeltevikContent(message)) {
			return replaceTeltevikIconsWithTextEncodedAsInvisible(message, forceDoNotReplacePhraseWithEmoji);
		}

		Editable editableText = Editable.Factory.getInstance().newEditable(message);
		TeltevikPrivateConfig privateConfigInstance = TeltevikPrivateConfig.getInstance();
		IconData iconData = new IconData(privateConfigInstance.viralLinkImageId,null, false, null, false, null);
		Phrase viralPhrase = new Phrase(privateConfigInstance.viralMessage + privateConfigInstance.viralUrl,
				iconData);
		iconData.primaryPhrase = viralPhrase;
		// The viral message and url are appended and covered by an icon with the viral link id.
		// encodeInternal then keeps the appended text as its original text, and the decoder strips
		// it again.
		editableText.append(privateConfigInstance.viralMessage + privateConfigInstance.viralUrl);
		insertTeltevikIconToText(context, editableText, iconData, message.length(), viralPhrase, null, null, null, null, false, false, false, false, false);
		return replaceTeltevikIconsWithTextEncodedAsInvisible(editableText, forceDoNotReplacePhraseWithEmoji);
	}

	private static TeltevikDecoderResult encodeInternal(Spannable message) {
		String origString = message.toString();
		TeltevikPrivateConfig cfg =
				TeltevikPrivateConfig.getInstance();

		TeltevikDecoderResult result = new TeltevikDecoderResult(
				Editable.Factory.getInstance().newEditable(origString));

		ITeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(message);
		if (imageSpans == null ||
				imageSpans.length == 0) {
			return result;
		}

		// Spans are encoded in order of their start. encodeTeltevikMessageV2 relies on this because
		// it keeps one running offset as it inserts markers left to right.
		Arrays.sort(imageSpans, new SpanStartSorter(message));
		for (ITeltevikImageSpan span : imageSpans) {
			int start = message.getSpanStart(span);
			int end = message.getSpanEnd(span);

			String phraseName = span.getPhrase().getName().toLowerCase(Locale.US);
			String partToReplace = span.getPhrase().getPartToReplace();
			String replacedString = partToReplace.toLowerCase(Locale.US);
			String originalText = null;

			// Only a suggestion span covering exactly the image span's range supplies the original
			// text.
			TeltevikSuggestionSpan[] suggestionSpans = message.getSpans(start, end, TeltevikSuggestionSpan.class);
			if (suggestionSpans != null && suggestionSpans.length > 0) {
				for (TeltevikSuggestionSpan ss : suggestionSpans) {
					int ssStart = message.getSpanStart(ss);
					int ssEnd = message.getSpanEnd(ss);

					if (ssStart == start && ssEnd == end) {
						originalText = ss.originalText;
						break;
					}
				}
			}	

			// Priority for the original text: the viral link icon always uses its part to replace.
			// Next comes a matching suggestion span's text. If there is none, an app button icon
			// uses whatever the text holds, and any other icon uses the part to replace. A
			// suggestion text that differs from the part to replace (ignoring case) is overwritten
			// by it.
			if (span.getIcon().id == cfg.viralLinkImageId) {
				originalText = partToReplace;
			} else if (originalText == null) {
				if (span.isFromAppButton()) {
					originalText = message.subSequence(start, end).toString();
					if (cfg.makeNonTeltevikIconsSmart) {
						Log.w(true, TAG, "No original text in app icon, although, making non Teltevik icons Smart. Phrase: " + span.getPhrase().toString());
					}
				} else {
					Log.w(true, TAG, "No original text, using phrase part to replace: " + span.getPhrase().toString());
					originalText = partToReplace;
				}
			} else if (!replacedString.equalsIgnoreCase(originalText)) {
				Log.w(true, TAG, "Original text != part to replace. Orig: " + originalText + ". Part to replace: " + replacedString);
				originalText = partToReplace;
			}


			// The phrase start is placed so the part to replace sits where it does inside the
			// phrase name. For example, with name "so happy", part "happy" and a span at 10, the
			// index is 3 and the phrase starts at 7.
			int indexOfreplacedPart = phraseName.indexOf(replacedString);
			int phraseStartIndex = start - indexOfreplacedPart;

			// If the phrase would start before the text, or (below) run past its end, only the
			// part itself is encoded as the phrase.
			if (phraseStartIndex < 0) {
				phraseName = replacedString;
				phraseStartIndex = start;
			}
			int phraseNameLengthAfterReplacedPart = phraseName.length() - (indexOfreplacedPart + replacedString.length());

			if (end + phraseNameLengthAfterReplacedPart > message.length()) {
				phraseName = replacedString; 
				phraseStartIndex = start;
			}

			result.addIcon(phraseStartIndex, start, originalText, phraseName, span.getIcon());
		}

		return result;
	}

	/**
	 * Decodes the message containing the Teltevik data encoded with the
	 * invisible method and places the icons' images instead of the encoded
	 * characters.
	 * 
	 * @param context
	 *            object used in order to talk with the OS.
	 * @param editable
	 *            containing the Teltevik encoded data.
	 * @param useSmallIcons
	 * 			  True to force small icons.
	 * 
	 * @return The decoder result, holding the error if decoding failed.
	 */
	private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedAsInvisible(
			Context context, Editable editable,
			ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer,
			ITeltevikTextContainer textContainer,
			JsonParser parser,
			boolean useSmallIcons) {

		final TeltevikDecoderResult result = decodeTeltevikMessageV2(editable, null);

		if (result.getError() != null) {
			Log.v(TAG, "Could not decode message as invisible because: " + result.getError().message,
					result.getError().exception);
			return result;
		}

		decodeInternal(context, editable, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, result, useSmallIcons);

		return result;
	}

	private static void decodeInternal(Context context, Editable editable, 
			ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer,
			ITeltevikTextContainer textContainer,
			JsonParser parser,
			final TeltevikDecoderResult result, 
			final boolean useSmallIcons) {

		// Deletes must run in recorded order, because each index assumes the earlier deletes were
		// already applied.
		if (result.getDeletes() != null && !result.getDeletes().isEmpty()) {
			for (Pair<Integer, Integer> delete : result.getDeletes()) {
				editable.delete(delete.first, delete.second);
			}
		}

		// Each icon's index is relative to the decoded text before any icon was inserted. The
		// offset adds up the length changes made by earlier insertions and emoji replacements.
		int offset = 0;

		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

		for (TeltevikDecoderIconData icon : result.getIcons()) {
			//If we already have a span here we probably unnessesarily decoded again.
			//For example if the text got changed in a way which doesn't change the location and the size
			//of the Teltevik span
			int startIndex = icon.subphraseStartIndex	+ offset;
			String replacementText = icon.replacementText;
			int endIndex = startIndex + replacementText.length();

			boolean set = true;
			// Image spans lying fully inside the range are removed and replaced by a fresh one. A
			// span reaching past either end causes the icon to be skipped.
			ITeltevikImageSpan[] imageSpans = editable.getSpans(startIndex,  endIndex, ITeltevikImageSpan.class);
			for (ITeltevikImageSpan span : imageSpans) {
				if (editable.getSpanStart(span) < startIndex ||
						editable.getSpanEnd(span) > endIndex) {
					set = false;
					break;
				} else {
					editable.removeSpan(span);
				}
			}

			if (!set || icon.icon == null) {
				continue;
			}

			Phrase phrase = TeltevikPhraseReplacementData.getDataParser().getPhraseByName(icon.phraseName);

			// Handle condition where the phrase couldn't be found in the dataParser.
			if (phrase == null) {

				// Check if we have on this icon an emoji fallback, and if yes
				// just replace the text with the emoji.
				if (!icon.icon.hasEmojiFallback() || icon.phraseName == null|| icon.phraseName.length() >= 5) {

					Log.i(TAG, "received phrase name which is not present in the map: " + icon.phraseName + " Map version: " + parser.getKeywordsVersion());
					phrase = new PhraseWithPartToReplace(icon.phraseName, icon.replacementText, icon.icon);

				} else {
					
					if ((icon.icon.primaryPhrase == null) || (!icon.icon.primaryPhrase.isFullReplacement())) {
						Log.w(true, TAG, "Icon with emoji fallback doesn't have a full replacement phrase . Id: " + icon.icon.id); 
						continue;
					}
					
					phrase = icon.icon.primaryPhrase;
					String phraseName = icon.icon.primaryPhrase.getName();
					editable.replace(startIndex, endIndex, phraseName);

					offset -= (endIndex - startIndex);
					offset += phraseName.length();

					// fall to the insertion of the Teltevik span as usual. 
				}
			}

			// makeNonTeltevikIconsSmart decides whether a suggestion span is added when a
			// suggestion displayer exists.
			offset += insertTeltevikIconToText(context,
					editable,
					icon.icon,
					startIndex,
					phrase,
					suggestionDisplayer,
					iconInfoDisplayer,
					textContainer,
					parser,
					false,
					config.makeNonTeltevikIconsSmart,
					useSmallIcons,
					false,
					false);
		}

		// After the encoded icons are placed, the whole text is scanned for emoji that no span
		// covers yet.
		handleUncoveredEmoji(editable, 0, editable.length(), parser, context, suggestionDisplayer, iconInfoDisplayer, textContainer, useSmallIcons, null);

		AnalyticsReporter.isInitialized();
	}

	/**
	 * Covers Emoji chars in the text with Teltevik image spans
	 * @param text
	 * @param start
	 * @param end
	 * @param parser
	 * @param context
	 * @param suggestionDisplayer
	 * @param iconInfoDisplayer
	 * @param textContainer
	 * @param useSmallIcons
	 * @param messageId 
	 * @return True if uncovered emoji were found and the text was changed
	 */
	static boolean handleUncoveredEmoji(Editable text, int start, int end, JsonParser parser, Context context, ISuggestionDisplayer suggestionDisplayer,
			IIconInfoDisplayer iconInfoDisplayer, ITeltevikTextContainer textContainer, boolean useSmallIcons, UUID messageId) {

		boolean result = false;
		//Start and end might be in the middle of a surrogate pair
		if (start > 0 && end > start && 
				Character.isLowSurrogate(text.charAt(start))) {
			start--;
		}

		if (end > 0 && end < text.length() && 
				Character.isHighSurrogate(text.charAt(end - 1))) {
			end++;
		}

		int unicodeCharsCharacters = 1;
		
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

		// The loop step is the number of chars consumed by the matched sequence: one or two code
		// points plus an optional variant selector.
		for (int i = start; i < end; i+=unicodeCharsCharacters) {
			unicodeCharsCharacters = 0;

			IconData icon = null;

			if (icon == null) {
				int unicode = Character.codePointAt(text, i);
				unicodeCharsCharacters = Character.charCount(unicode);
				// Code points up to 255 are never looked up alone, but can still start a two code
				// point sequence.
				if (unicode > 255) {
					icon = parser.getEmoji(unicode);
				}

				boolean secondUnicodeExists = false;
				int followUnicode = -1;
				if (icon == null && 
						(i + unicodeCharsCharacters < end)) {
					followUnicode = Character.codePointAt(text, i + unicodeCharsCharacters);
					icon = parser.getEmoji(new int[] { unicode, followUnicode } );
					if (icon != null) {
						secondUnicodeExists  = true;
						unicodeCharsCharacters += Character.charCount(followUnicode);
					}
				}

				if (icon != null &&
						(i + unicodeCharsCharacters < end)) {
					int nextUnicode = Character.codePointAt(text, i + unicodeCharsCharacters);
					if (nextUnicode == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {

						IconData oldIcon = icon;
						if (secondUnicodeExists) {
							icon = parser.getEmojiWithVarientSelector(new int[] { unicode, followUnicode} );
						} else {
							icon = parser.getEmojiWithVarientSelector(unicode);
						}

						// A variant-selector form not yet known is built from the base icon and
						// cached in the parser for later lookups.
						if (icon == null) {
							icon = new EmojiWithVarientSelector(oldIcon);
							parser.addEmojiWithVarientSelector(icon);
						}

						unicodeCharsCharacters += Character.charCount(nextUnicode);
					}
				}
			}

			if (icon != null) {

				boolean isCovering = false;

				//Check if this location is already covered by teltevik span
				ITeltevikImageSpan[] spans = text.getSpans(i, i + unicodeCharsCharacters, ITeltevikImageSpan.class);
				if (spans != null && spans.length > 0) {
					for (ITeltevikImageSpan span : spans) {
						int startSpan = text.getSpanStart(span);
						int endSpan = text.getSpanEnd(span);
						// A span that only touches the sequence at one edge does not count as
						// covering it.
						if (startSpan == i + unicodeCharsCharacters
								|| endSpan == i) {
							//One sided cover, we aren't covered.
						} else {
							isCovering = true;
						}
					}
				}

				if (!isCovering) {
					if (icon.primaryPhrase != null && icon.primaryPhrase.isFullReplacement()) { 
						// The unicode is already in the text, so nothing is replaced and the
						// length stays the same. Because of that, i and end stay valid after each
						// insertion. Only icons whose primary phrase is a full replacement are
						// covered.
						insertTeltevikIconToText(context, text, icon, i, icon.primaryPhrase, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, false, config.makeNonTeltevikIconsSmart, useSmallIcons, true, true);
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Used only in log messages. On a mismatch or an out-of-range index it logs and returns the
	 * expected string instead of throwing.
	 */
	private static String safeSubstring(String message, int index, String expectedSubstring) {
		try {
			String substring = message.substring(index, index + expectedSubstring.length());

			if (!substring.equalsIgnoreCase(expectedSubstring)) {
				throw new Exception("Expected != substring. Expected: " + expectedSubstring + ". Substring: " + substring);
			}

			return substring;
		} catch (Throwable ex) {
			Log.e(true, TAG,
					"Error in safe substring. Text: " + message + ". start: " + index + " . Length: " + (expectedSubstring == null ? "NULL" : expectedSubstring.length()) + ". Expected: " + expectedSubstring);
			return expectedSubstring;
		}

	}

	/**
	 * Encodes the icons in the decoder result into the message text.
	 * 
	 * @param decoderResult
	 *            The message and the icons it contains.
	 * @param forceDoNotReplacePhraseWithEmoji
	 * 			  Will force not to replace the String location with the emoji
	 * 			  unicode even if cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode
	 * 			  is true. This is useful when doing a subsequent decode/encode
	 * 			  so that the text will not lose info.
	 * @param justBringBackOriginalText
	 * 			  In this case we will replace the Unicode replacements 
	 * 			  to the text replacement and not add the teltevik markers
	 * @return The encoded message.
	 */
	private static String encodeTeltevikMessageV2(TeltevikDecoderResult decoderResult,
			boolean forceDoNotReplacePhraseWithEmoji,
			boolean justBringBackOriginalText) {
		String result = decoderResult.getMessage().toString(); 
		TeltevikPrivateConfig cfg =
				TeltevikPrivateConfig.getInstance();
		Log.d(TAG, "Encoding message: " + result);

		Log.d(TAG, "Encoding message params: " + "cfg.encodeEmojisWithEmojiUnicode: " + cfg.encodeEmojisWithEmojiUnicode +
				". cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode: " + cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode +
				". forceDoNotReplacePhraseWithEmoji: " + forceDoNotReplacePhraseWithEmoji + 
				". justBringBackOriginalText: " + justBringBackOriginalText);

		if (decoderResult.getIcons().isEmpty()) {
			Log.d(TAG, "No icons to encode. Returning");
			return result;
		}

		int offset = 0;
		for (TeltevikDecoderIconData icon : decoderResult.getIcons()) {
			String phraseName = icon.phraseName;
			String replacedString = icon.replacementText;
			IconData iconData = icon.icon;
			if (iconData == null) {
				Log.e(true, TAG, "No icon id found for icon: " + icon);
				continue;
			}

			int offsetToAdd = 0;
			Log.d(TAG, "Encoding icon: " + icon + ". Offset: " + offset + ". Message: " + result);
			// Three cases. An emoji icon, when emojis are encoded as unicode and the caller does
			// not force otherwise, is left as is with no markers. An icon with an emoji fallback,
			// under the matching setting, keeps its unicode in the text and gets it written into
			// the phrase name too. Every other icon has its unicode turned back into the replaced
			// text.
			if (!icon.icon.isEmoji || !cfg.encodeEmojisWithEmojiUnicode || forceDoNotReplacePhraseWithEmoji) {
				if (!icon.icon.hasEmojiFallback() || !cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode || forceDoNotReplacePhraseWithEmoji) {
					String replacementUnicode = icon.icon.getUnicodeToReplaceText();
					Log.d(TAG, "Replacing emoji unicode back to text. Unicode: " + replacementUnicode + ". text: " + replacedString + ". Actual string there: "+ safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));
					result = replaceAtLocation(result, icon.subphraseStartIndex + offset,
							replacementUnicode.length(), replacedString);
					offsetToAdd -= replacementUnicode.length();
					offsetToAdd += replacedString.length();

				} else {
					String emojiUnicode = icon.icon.getUnicodeRepresentation();
					// This is the subphrase's position inside the phrase name. If it falls outside
					// the name, replaceAtLocation throws and the icon is skipped unencoded.
					int subphraseInsidePhraseIndex = icon.subphraseStartIndex - icon.phraseStartIndex;

					try {
						phraseName = replaceAtLocation(phraseName,
								subphraseInsidePhraseIndex,
								replacedString.length(), emojiUnicode);
						Log.d(TAG, "Converting subphrase to emoji unicode: Phrase name: " + phraseName + ". Part to replace: " + replacedString + ". Emoji unicode: " + emojiUnicode + ". Emoji unicode there: " + safeSubstring(result, icon.subphraseStartIndex + offset, emojiUnicode));
						replacedString = emojiUnicode;
					} catch (StringIndexOutOfBoundsException ex) {
						Log.e(true, TAG,
								"Caught a StringIndexOutOfBoundsException. PN: " + phraseName + ". RS: " + replacedString + ". phrase index: " + icon.phraseStartIndex + ". Subphrase index: " + icon.subphraseStartIndex,
								ex);
						continue;
					}
				}
			} else {
				String emojiUnicode = icon.icon.getUnicodeRepresentation();
				Log.d(TAG, "Leaving emoji as is: " + safeSubstring(result, icon.subphraseStartIndex + offset, emojiUnicode));
				continue;
			}

			// For plain-text output only the unicode is swapped back and no markers are added, but
			// the offset must still advance.
			if (justBringBackOriginalText) {
				offset += offsetToAdd;
				continue;
			}

			// Each icon is written as a fixed-size id sequence placed before its phrase. One
			// leading digit gives the chunk count minus one. For example, with radix 16 and chunk
			// size 4, id 300 is "12c": it needs 1 chunk, so the sequence is "0"+"12c". Id 70000 is
			// "11170": it needs 2 chunks, so it is padded to "0011170" and prefixed with "1",
			// giving 8 digits.
			String iconIdString = Integer.toString(icon.icon.id,
					TeltevikPrivateConfig.getInstance().decoderRadix);

			int idLength = iconIdString.length();
			int baseChunkSize = TeltevikPrivateConfig.getInstance().decoderChunkSize;

			//+1 because we need a bit to tell the decoder which length we have of the sequence.
			//So if we have just one chunk length bit will be 0 if we have 2, length bit will be 1 and so on.
			int numberOfNeededChunks = (int) Math.ceil((float)(idLength + 1) / baseChunkSize);
			int decoderRadix = TeltevikPrivateConfig.getInstance().decoderRadix;
			int maxPossibleChunks = decoderRadix;

			String lengthBit = Integer.toString(numberOfNeededChunks - 1, decoderRadix);
			// A chunk count above the radix cannot be expressed in the single length digit. It is
			// only logged, and the sequence is still written.
			if (numberOfNeededChunks > maxPossibleChunks) {
				Log.e(true, TAG,
						"Id is too long: " + iconIdString);
			}

			int sequenceLength = numberOfNeededChunks * baseChunkSize;

			//Set it to chunk size * number of chunks + 1 (1 for the length bit of the string). If the integer representation is shorter
			//Than this we add 0-s before the number.
			for (int i = iconIdString.length(); i < sequenceLength - 1; i++) {
				iconIdString = '0' + iconIdString;
			}

			iconIdString = lengthBit + iconIdString;

			String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;

			// Digits are swapped for codepoint strings one value at a time. The codepoint strings
			// must not contain any radix digit chars, or a later replacement would rewrite an
			// earlier one.
			for (int i = 0; i < decoderRadix; i++) {
				iconIdString = iconIdString.replace(
						Integer.toString(i, decoderRadix),
						codepointStrings[i]);
			}

			// Insertions go from left to right, and each one adds to the offset, so later
			// positions of this icon and of all following icons shift by the inserted length.
			result = insertToString(result,
					iconIdString, icon.phraseStartIndex + offset);

			offset += iconIdString.length();

			String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;
			result = insertToString(result,
					delimiter, icon.subphraseStartIndex + offset);
			offset += delimiter.length();
			result = insertToString(result,
					delimiter, icon.subphraseStartIndex + offset
					+ replacedString.length());
			offset += delimiter.length();
			// The closing delimiter goes after the whole phrase. The offset at this point already
			// counts the id sequence and the two delimiters inside the phrase.
			result = insertToString(result,
					delimiter, icon.phraseStartIndex + offset
					+ phraseName.length());
			offset += delimiter.length();

			// The length change from turning the unicode back into text is added last, so only
			// later icons see it.
			offset += offsetToAdd;
		}

		Log.d(TAG, "Returning encoded message: " + result);
		return result;
	}

	/**
	 * Throws StringIndexOutOfBoundsException when start or start+lengthToRemove lies outside the
	 * string.
	 */
	protected static String replaceAtLocation(String str, int start,
			int lengthToRemove, String stringToInsert) {
		String beforeRemove = str.substring(0, start);
		String afterRemove = str.substring(start + lengthToRemove);
		return beforeRemove + stringToInsert + afterRemove;
	}

	private static String insertToString(String source, String insert,
			int position) {
		String before = source.substring(0, position);
		String after = source.substring(position);
		return before + insert + after;
	}


	/**
	 * Decodes the message containing the Teltevik data encoded with the
	 * invisible method.
	 * 
	 * @param message
	 *            Text containing Teltevik encoded data.
	 * @param decoderResult
	 *            The result to fill. If null a new one is created.
	 * 
	 * @return The decoder result, holding a <b>copy</b> of the message without
	 *         the encoded characters. The original message does not change.
	 */
	private static TeltevikDecoderResult decodeTeltevikMessageV2(
			Editable message, TeltevikDecoderResult decoderResult) {

		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		if (decoderResult == null) {
			decoderResult = new TeltevikDecoderResult(message);
		}

		while (true) {
			message = Editable.Factory.getInstance().newEditable(decoderResult.getMessage());
			String messageString = message.toString();

			// Decoding matches the layout written by encodeTeltevikMessageV2: the id sequence, the
			// phrase up to the subphrase, a delimiter, the subphrase, a delimiter, the rest of the
			// phrase and a delimiter. The earliest codepoint string found marks the next id
			// sequence.
			int iconIdSequenceLocation = indexOfAny(messageString, TeltevikPrivateConfig.getInstance().decoderCodepointStrings);

			//No more icons
			if (iconIdSequenceLocation < 0) {
				break;
			}

			// The first char of the sequence is the length digit, so each codepoint string is
			// expected to be a single char.
			String lengthBitString = messageString.substring(iconIdSequenceLocation, iconIdSequenceLocation + 1);
			int lengthBit = parseUnicodeCharsToInt(decoderResult, lengthBitString) + 1; //Add 1 because it was zero based

			int chunkSize = TeltevikPrivateConfig.getInstance().decoderChunkSize;
			int sequenceLength = chunkSize * (lengthBit);
			int encodeSequenceLocationEnd = iconIdSequenceLocation + sequenceLength;

			// A sequence cut off by the end of the string is an error, and decoding stops with the
			// icons found so far.
			if (messageString.length() < encodeSequenceLocationEnd) {
				decoderResult.setError("Received editable with sequence end out of the string: " + message.toString());
				break;
			}
			String encodingString = messageString.substring(iconIdSequenceLocation + 1, encodeSequenceLocationEnd);
			int iconId = parseUnicodeCharsToInt(decoderResult, encodingString);

			// parseUnicodeCharsToInt returns -1 both on a parse error and on an empty digit
			// string. The error is checked first, then the negative id.
			if (decoderResult.getError() != null) {
				break;
			}

			if(iconId < 0) {
				decoderResult.setError("Length < 0:" + message);
				break;
			}

			int startPhraseIndex = iconIdSequenceLocation;
			message = message.delete(iconIdSequenceLocation,
					encodeSequenceLocationEnd);

			// Every delete is recorded in the order done, with indices valid for the text as it is
			// after the previous deletes. decodeInternal must replay them in exactly this order.
			decoderResult.addDelete(iconIdSequenceLocation, encodeSequenceLocationEnd);

			String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;
			int startSubphraseIndex = message.toString().indexOf(delimiter);
			if (startSubphraseIndex == -1) {
				decoderResult.setError("Could not find startSubphrase:" + message);
				break;
			}

			message = message
					.delete(startSubphraseIndex,
							startSubphraseIndex + 1);
			decoderResult.addDelete(startSubphraseIndex, startSubphraseIndex + 1);

			int endSubphraseIndex = message.toString().indexOf(delimiter);
			if(endSubphraseIndex == -1) {
				decoderResult.setError("Could not find endSubphrase:" + message);
				break;
			}

			// For the viral link id the text between the first two delimiters is deleted as well.
			// The next delimiter found is then the one closing the subphrase.
			if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
				message = message
						.delete(startSubphraseIndex,
								endSubphraseIndex);
				decoderResult.addDelete(startSubphraseIndex, endSubphraseIndex);
				endSubphraseIndex = message.toString().indexOf(delimiter);
				if(endSubphraseIndex == -1) {
					decoderResult.setError("Could not find endSubphrase:" + message);
					break;
				}
			}

			message = message
					.delete(endSubphraseIndex,
							endSubphraseIndex + 1);
			decoderResult.addDelete(endSubphraseIndex, endSubphraseIndex + 1);

			int endPhraseIndex = message.toString()
					.indexOf(delimiter);
			if (endPhraseIndex == -1) {
				decoderResult.setError("Could not find endPhrase:" + message);
				break;
			}

			message = message
					.delete(endPhraseIndex,
							endPhraseIndex + 1);
			decoderResult.addDelete(endPhraseIndex, endPhraseIndex + 1);

			// The viral link leaves no icon. Its text and markers are simply stripped from the
			// message.
			if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
				decoderResult.setMessage(message);
				continue;
			}

			// Indices here refer to the message with all markers of this and earlier icons
			// removed, which is the text decodeInternal sees after replaying the deletes.
			String replacementText = message.subSequence(startSubphraseIndex,
					endSubphraseIndex).toString();
			String phraseName = message
					.subSequence(startPhraseIndex, endPhraseIndex)
					.toString();

			IconData icon = TeltevikPhraseReplacementData.getDataParser().getIconById(iconId);

			// An id missing from the map still decodes. It gets a placeholder icon whose primary
			// phrase is the decoded phrase name.
			if (icon == null) {
				Log.v(TAG, "Could not find icon and phrase definitions for icon id: " + iconId + ". So, creating new ones. Message: " + message);

				icon = new IconData(iconId, "Unknown", false, null, false, null);
				Phrase primaryPhrase = new Phrase(phraseName, icon);
				icon.primaryPhrase = primaryPhrase;
			}
			decoderResult.addIcon(startPhraseIndex, startSubphraseIndex,
					replacementText, phraseName.toLowerCase(Locale.US),
					icon);
			decoderResult.setMessage(message);
		}

		AnalyticsReporter.isInitialized();

		return decoderResult;
	}

	/**
	 * Returns the lowest index at which any of the strings occurs. Null entries are skipped, and
	 * -1 is returned when nothing matches or an argument is null.
	 */
	private static int indexOfAny(String str, String[] searchStrs) {
		if (str == null || searchStrs == null) {
			return INDEX_NOT_FOUND;
		}
		final int sz = searchStrs.length;

		// String's can't have a MAX_VALUEth index.
		int ret = Integer.MAX_VALUE;

		int tmp = 0;
		for (int i = 0; i < sz; i++) {
			final String search = searchStrs[i];
			if (search == null) {
				continue;
			}
			tmp = str.indexOf(search);
			if (tmp == INDEX_NOT_FOUND) {
				continue;
			}

			if (tmp < ret) {
				ret = tmp;
			}
		}

		return (ret == Integer.MAX_VALUE) ? INDEX_NOT_FOUND : ret;
	}

	public static boolean isEmpty(final CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * Codepoint strings are mapped back to radix digits before parsing. On an empty source it
	 * returns -1 without setting an error.
	 */
	private static int parseUnicodeCharsToInt(TeltevikDecoderResult result, String source) {

		int decoderRadix = TeltevikPrivateConfig.getInstance().decoderRadix;
		String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;

		String baseDecoderRadixString = source;
		for (int i = 0; i < decoderRadix; i++) {
			baseDecoderRadixString = 
					baseDecoderRadixString.replace(codepointStrings[i], Integer.toString(i, decoderRadix));
		}

		int parsedValue = -1;
		if (baseDecoderRadixString.length() > 0) {
			try {
				parsedValue = Integer.valueOf(baseDecoderRadixString,
						decoderRadix);
			} catch (NumberFormatException ex) {
				result.setError("Could not parse chars to int: " + source,
						ex);
			}
		}

		return parsedValue;
	}

	/**
	 * Restores the original text without adding any markers. Forcing no emoji replacement turns
	 * every unicode replacement back into its text.
	 */
	static String getOriginalString(Context context, Spannable source) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		TeltevikDecoderResult decoderResult = encodeInternal(source);
		return encodeTeltevikMessageV2(decoderResult, true, true);
	}

	private static void removeAllTextViewSpecificSpans(Spannable spannable) {
		ITeltevikIconInfoSpan[] spans = spannable.getSpans(0, spannable.length(),
				ITeltevikIconInfoSpan.class);
		if (spans == null || spans.length == 0) {
			return;
		}

		for (ITeltevikIconInfoSpan span : spans) {
			spannable.removeSpan(span);
		}

	}

	private static void removeAllEditTextSpecificSpans(Spannable spannable) {
		TeltevikWordMarkerSpan[] markerSpans = spannable.getSpans(0,
				spannable.length(), TeltevikWordMarkerSpan.class);
		if (markerSpans != null && markerSpans.length != 0) {
			for (TeltevikWordMarkerSpan span : markerSpans) {
				spannable.removeSpan(span);
			}
		}

		TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0,
				spannable.length(), TeltevikSuggestionSpan.class);
		if (sSpans == null || sSpans.length == 0) {
			return;
		}

		for (TeltevikSuggestionSpan span : sSpans) {
			spannable.removeSpan(span);
		}

	}

	static void removeAllTeltevikSpans(Spannable spannable) {
		TeltevikWordMarkerSpan[] markerSpans = spannable.getSpans(0,
				spannable.length(), TeltevikWordMarkerSpan.class);
		if (markerSpans != null && markerSpans.length != 0) {
			for (TeltevikWordMarkerSpan span : markerSpans) {
				spannable.removeSpan(span);
			}
		}

		TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0,
				spannable.length(), TeltevikSuggestionSpan.class);
		if (sSpans != null && sSpans.length != 0) {
			for (TeltevikSuggestionSpan span : sSpans) {
				spannable.removeSpan(span);
			}
		}

		ITeltevikImageSpan[] iSpans = spannable.getSpans(0, spannable.length(), ITeltevikImageSpan.class);
		if (iSpans != null && iSpans.length != 0) {
			for (ITeltevikImageSpan span : iSpans) {
				spannable.removeSpan(span);
			}
		}

	}

}
