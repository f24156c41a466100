/*
 * Checks a message's round trip through Teltevik.encodeMessage, decodeMessage and
 * getOriginalString, with the keywords parsed in setUp. Messages are built the way an edit text
 * holds them: each icon is its replacement unicode covered by an image span, plus a suggestion
 * span when a typed word is given. Tests compare the plain strings and a "start:id" listing of
 * image spans before and after. Two tests switch the encoding method on the shared config instance
 * and restore it in finally, so later tests see the Invisible method again.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Jobs 4, 5 and 6: encoding a message with icons, decoding it, and its original text. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikMessageCodingTest {
	private Application app;
	private JsonParser parser;
	/**
	 * decodeMessage needs a displayer, but these tests only inspect the spans it builds and never
	 * tap them, so this one does nothing.
	 */
	private final IIconInfoDisplayer displayer = new IIconInfoDisplayer() {
		@Override
		public void displayIconInfo(TeltevikInternalIconInfoSpan infoSpan, ITeltevikTextContainer textContainer) {
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		// The parse is posted to the main thread, so the looper is idled before the parser is
		// read; without this getDataParser could still be empty.
		TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(app, false, false);
		ShadowLooper.idleMainLooper();
		parser = TeltevikPhraseReplacementData.getDataParser();
	}

	/**
	 * Text as an edit text holds it: a String stays text; an IconData becomes its unicode covered by
	 * its image span (for its primary phrase); {icon, "Typed"} adds the suggestion span with what was typed.
	 */
	private SpannableStringBuilder message(Object... parts) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (Object part : parts) {
			if (part instanceof String) {
				text.append((String) part);
				continue;
			}
			// A bare IconData is wrapped in a one-element array so both forms share one path:
			// index 0 is the icon, and index 1, if present, is the typed text.
			Object[] iconAndTyped = part instanceof Object[] ? (Object[]) part : new Object[] { part };
			IconData icon = (IconData) iconAndTyped[0];
			int start = text.length();
			text.append(icon.getUnicodeToReplaceText());
			// A 1x1 bitmap is enough, since the tests check span positions and icon ids, not
			// drawing.
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			// The span covers exactly the unicode just appended. Exclusive ends keep text appended
			// next to it out of the span.
			text.setSpan(new TeltevikImageSpan(bitmap, icon.primaryPhrase, icon, false, false, app, 1, 1), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (iconAndTyped.length > 1) {
				text.setSpan(new TeltevikSuggestionSpan(icon.primaryPhrase, null, (String) iconAndTyped[1]), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return text;
	}

	private SpannableStringBuilder sample() {
		// Icon 1 carries the typed word "Apple". The offsets asserted later follow from each of
		// the first three icons taking two chars, e.g. 8 + 2 + ", an " (5) = 15 for icon 1.
		return message("Hi good ", parser.getIconById(7), ", an ", new Object[] { parser.getIconById(1), "Apple" },
				", a ", parser.getIconById(5), " and ", parser.getIconById(21), "!");
	}

	/** "start:id" of each image span, in order. */
	private static String icons(Spanned text) {
		ITeltevikImageSpan[] spans = text.getSpans(0, text.length(), ITeltevikImageSpan.class);
		// getSpans gives no order guarantee, so the spans are sorted with SpanStartSorter over
		// this text; this makes the listings of two texts comparable.
		Arrays.sort(spans, new SpanStartSorter(text));
		StringBuilder sb = new StringBuilder();
		for (ITeltevikImageSpan span : spans) {
			sb.append(text.getSpanStart(span)).append(':').append(span.getIcon().id).append(' ');
		}
		// trim drops the trailing space, and a text with no icons gives "".
		return sb.toString().trim();
	}

	@Test
	public void encodingHidesTheIconsInInvisibleCharsAroundTheWords() {
		String encoded = Teltevik.encodeMessage(sample());
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// Removing the delimiter and every decoder codepoint leaves what a reader sees without the
		// SDK.
		String visible = encoded.replace(config.delimiterString, "");
		for (String codepoint : config.decoderCodepointStrings) {
			visible = visible.replace(codepoint, "");
		}
		// The emoji stays itself; every other icon turns back into the words it stands for.
		assertEquals("Hi good morning, an Apple, a beer and \u2764!", visible);
		// Three delimiters for each of the three icons that are not emoji.
		assertEquals(9, encoded.length() - encoded.replace(config.delimiterString, "").length());
	}

	@Test
	public void decodingPutsTheSameIconsBackInTheSamePlacesWithTheirInfoSpans() {
		SpannableStringBuilder original = sample();
		// Encoding then decoding the same sample checks the whole round trip in one step.
		Editable decoded = Teltevik.decodeMessage(Teltevik.encodeMessage(original), displayer, null, false);

		// Equal strings alone would not prove the icons came back; the span listings also check
		// they sit at the same offsets.
		assertEquals(original.toString(), decoded.toString());
		assertEquals("8:7 15:1 21:5 28:21", icons(original));
		assertEquals(icons(original), icons(decoded));
		ITeltevikIconInfoSpan[] infoSpans = decoded.getSpans(0, decoded.length(), ITeltevikIconInfoSpan.class);
		assertEquals(4, infoSpans.length);
		for (ITeltevikIconInfoSpan info : infoSpans) {
			// Takes the image span inside this info span's range; index 0 is used because each
			// icon has one image span.
			ITeltevikImageSpan image = decoded.getSpans(decoded.getSpanStart(info), decoded.getSpanEnd(info), ITeltevikImageSpan.class)[0];
			assertEquals(decoded.getSpanStart(image), decoded.getSpanStart(info));
			// The icon with an external app gets the span that opens it; the others show their info.
			assertEquals(image.getIcon().id == 5, info instanceof TeltevikExternalIconInfoSpan);
		}
		// Offset 8 is icon 7. Its info span keeps the full phrase name "good morning", while
		// originalText holds only "morning", the word the icon replaced, since "good " stays in
		// the text.
		TeltevikInternalIconInfoSpan morning = decoded.getSpans(8, 9, TeltevikInternalIconInfoSpan.class)[0];
		assertEquals("good morning", morning.phrase.getName());
		assertEquals("morning", morning.originalText);
	}

	@Test
	public void theOriginalStringHasThePlainWords() {
		// Unlike encoding, which leaves icon 21 as its emoji, the original string gives "love" in
		// its place; icon 1 gives "Apple" as typed.
		assertEquals("Hi good morning, an Apple, a beer and love!", Teltevik.getOriginalString(app, sample()));
	}

	@Test
	public void nullAndEmptyInput() {
		// A null message encodes to null, while null decoding and a null original string give
		// empty text; a text without spans comes back unchanged.
		assertNull(Teltevik.encodeMessage(null));
		assertEquals("", Teltevik.encodeMessage(new SpannableStringBuilder()));
		assertEquals("", Teltevik.decodeMessage(null, displayer, null, false).toString());
		assertEquals("", Teltevik.decodeMessage("", displayer, null, false).toString());
		assertEquals("", Teltevik.getOriginalString(app, null));
		assertEquals("Hi", Teltevik.getOriginalString(app, new SpannableStringBuilder("Hi")));
	}

	@Test
	public void anEmojiWithTheVariantSelectorBecomesOneIconCoveringBoth() {
		Editable decoded = Teltevik.decodeMessage("I \u2764\uFE0F you", displayer, null, false);
		ITeltevikImageSpan[] spans = decoded.getSpans(0, decoded.length(), ITeltevikImageSpan.class);
		assertEquals(1, spans.length);
		assertTrue(spans[0].getIcon() instanceof EmojiWithVarientSelector);
		assertEquals(2, decoded.getSpanStart(spans[0]));
		assertEquals(4, decoded.getSpanEnd(spans[0]));
		// An emoji found in the text is its own original text.
		assertEquals("I \u2764\uFE0F you", Teltevik.getOriginalString(app, decoded));
	}

	@Test
	public void iconsTheKeywordsCannotPlaceWhollyStillComeBack() {
		// The phrase "good morning" does not fit before the text's start, and id 77 is in no keywords.
		IconData unknown = new IconData(77, "Unknown", false, null, false, null);
		// Icon 7 starts the text, so "good " of its phrase cannot stand before it. Icon 77 is
		// given a primary phrase by hand.
		unknown.primaryPhrase = new Phrase("zebra", unknown);
		SpannableStringBuilder original = message(parser.getIconById(7), " all, a ", unknown);
		String encoded = Teltevik.encodeMessage(original);
		// The icons must still travel inside the encoding, so the encoded string differs from the
		// plain one.
		assertNotEquals(original.toString(), encoded);

		Editable decoded = Teltevik.decodeMessage(encoded, displayer, null, false);
		assertEquals(original.toString(), decoded.toString());
		// Icon 7 takes offsets 0-1; " all, a " is 8 chars, so icon 77 starts at 2 + 8 = 10.
		assertEquals("0:7 10:77", icons(decoded));
		// Icon 7 yields only "morning", and icon 77 yields its primary phrase "zebra".
		assertEquals("morning all, a zebra", Teltevik.getOriginalString(app, decoded));
	}

	@Test
	public void theViralLinkIsSentAsItIsWritten() {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// The config is a shared instance; the finally block restores the default even when the
		// assertion fails.
		config.iconEncodingMethod = TeltevikPrivateConfig.IconEncodingMethod.ViralLink;
		try {
			String encoded = Teltevik.encodeMessage(sample());
			// The encoded string is passed as the assertion message, so a failure shows what was
			// sent.
			assertTrue(encoded, encoded.contains(config.viralMessage + config.viralUrl));
		} finally {
			config.iconEncodingMethod = TeltevikPrivateConfig.IconEncodingMethod.Invisible;
		}
	}

	@Test
	public void theViralLinkAsTheOnlyMethodStillDecodes() {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		config.iconEncodingMethod = TeltevikPrivateConfig.IconEncodingMethod.ViralLink;
		// With this flag on, decoding must recognise the viral-link form by itself.
		config.useOnlyConfiguredEncodingMethodForDecoding = true;
		try {
			SpannableStringBuilder original = sample();
			Editable decoded = Teltevik.decodeMessage(Teltevik.encodeMessage(original), displayer, null, false);
			assertEquals(original.toString(), decoded.toString());
			assertEquals(icons(original), icons(decoded));
		} finally {
			config.iconEncodingMethod = TeltevikPrivateConfig.IconEncodingMethod.Invisible;
			config.useOnlyConfiguredEncodingMethodForDecoding = false;
		}
	}
}
