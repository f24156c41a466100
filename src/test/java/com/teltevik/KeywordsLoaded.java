/*
 * Starts the SDK, then blocks until the phrase data parser holds keywords, so tests can use
 * phrases and icons right after setup.
 */
package com.teltevik;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.teltevik.data.JsonParser;
import com.teltevik.data.TeltevikPhraseReplacementData;

/** Starts the SDK and waits until the example app's keywords are loaded. */
public final class KeywordsLoaded {
	private KeywordsLoaded() {
	}

	public static JsonParser afterInit(Context context) throws InterruptedException {
		Teltevik.init(context);
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 50 ms until the parser has data or 20 seconds pass. Idling the main looper
		// each round runs work posted to the main thread, which the test looper does not run on
		// its own.
		while (TeltevikPhraseReplacementData.getDataParser().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
		assertFalse(parser.isEmpty());
		return parser;
	}
}
