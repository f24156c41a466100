/*
 * Robolectric tests of the base rules the background jobs rely on, each building its own input
 * with no shared fixture. One test reads the process-wide config singleton and checks that a
 * failed parse leaves it unchanged. The parse helper builds a config from a JSON string the same
 * way one is built from a raw resource stream.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.text.SpannableString;
import android.text.Spanned;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.Installation;
import com.teltevik.data.ObjectSerializer;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the jobs rest on: versions, config parsing, the per-install id, serialized prefs. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

	private static TeltevikPrivateConfig parse(String json) throws Exception {
		// The string is encoded as UTF-8 and goes through createNewInstance, the same path a
		// resource stream takes. The result is null for malformed JSON, as the broken-config test
		// shows.
		return TeltevikPrivateConfig.createNewInstance(new ByteArrayInputStream(json.getBytes("UTF-8")));
	}

	@Test
	public void versionsCompareByNumberAndBadOnesThrow() {
		// Parts compare as numbers, so 10 beats 9. A missing trailing part equals zero, so "1.2"
		// ties "1.2.0". A non-numeric part throws IllegalArgumentException.
		assertEquals(1, Utils.compareVersionStrings("1.10", "1.9").result);
		assertEquals(0, Utils.compareVersionStrings("1.2", "1.2.0").result);
		assertEquals(-1, Utils.compareVersionStrings("0.0", "1.0").result);
		assertFalse(Utils.isVersionLegal(null));
		try {
			Utils.compareVersionStrings("1.x", "1.0");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void configJsonSetsItsFieldsAndTheRestKeepDefaults() throws Exception {
		TeltevikPrivateConfig config = parse("{\"version\":\"2.1\",\"suggestionMode\":\"AutoReplacePhrases\","
				+ "\"autoreplacePattern\":\"\\\\bhi\\\\b\",\"creditsStoreInitialCredits\":7}");
		assertEquals("2.1", config.version);
		assertEquals(TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases, config.suggestionMode);
		assertTrue(config.autoreplacePattern.matcher("oh hi there").find());
		assertEquals(7, config.creditsStoreInitialCredits);
		// Fields absent from the JSON must equal those of a freshly constructed config.
		TeltevikPrivateConfig defaults = new TeltevikPrivateConfig();
		assertEquals(defaults.baseApiUrl, config.baseApiUrl);
		assertTrue(Arrays.equals(defaults.decoderCodepointStrings, config.decoderCodepointStrings));
	}

	@Test
	public void brokenConfigJsonKeepsTheLoadedConfig() throws Exception {
		TeltevikPrivateConfig before = TeltevikPrivateConfig.getInstance();
		// Truncated JSON gives null rather than an exception.
		TeltevikPrivateConfig broken = parse("{\"version\": ");
		assertNull(broken);
		// A null config passed to setNewInstance leaves the current singleton in place, so a
		// failed parse cannot replace the loaded config.
		TeltevikPrivateConfig.setNewInstance(broken);
		assertSame(before, TeltevikPrivateConfig.getInstance());
	}

	@Test
	public void bundledConfigPointsAtTheStandInServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier("teltevik_config", "raw", app.getPackageName());
		// The raw resource is looked up by name. If it is absent, getIdentifier returns 0 and
		// opening the resource throws.
		TeltevikPrivateConfig config = TeltevikPrivateConfig.createNewInstance(app.getResources().openRawResource(id));
		assertEquals("http://127.0.0.1:8765/", config.baseApiUrl);
		// The icon URL is the base URL, then "icons/", then the icon id and ".png"; here the id is
		// 7.
		assertEquals("http://127.0.0.1:8765/icons/7.png", config.getIconUrl(new IconData(7, "Faces", false, null, false, null)));
		assertTrue(config.analyticsUrl.startsWith("http://127.0.0.1:8765/"));
		assertTrue(config.errorHandlerUrl.startsWith("http://127.0.0.1:8765/"));
	}

	@Test
	public void installationIdIsKeptInAFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String id = Installation.id(app);
		assertEquals(36, id.length());
		// A second call must return the same 36-character id rather than a new one.
		assertEquals(id, Installation.id(app));
		// The file in the app's files directory holds exactly the id, with nothing added.
		assertEquals(id, new String(Files.readAllBytes(new File(app.getFilesDir(), "TELTEVIK_INSTALLATION").toPath()), "UTF-8"));
	}

	@Test
	public void serializedListComesBack() throws Exception {
		ArrayList<String> words = new ArrayList<String>(Arrays.asList("good morning", "pizza"));
		// A serialize and deserialize round trip must give back an equal list.
		assertEquals(words, ObjectSerializer.deserialize(ObjectSerializer.serialize(words)));
	}

	@Test
	public void spanTouchingTheRangeOnlyAtAnEdgeIsAdjacent() {
		SpannableString text = new SpannableString("good morning");
		Object span = new Object();
		text.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The span covers [0,4). A range starting at 4 only touches its end, so it counts as
		// adjacent; a range starting at 3 overlaps character 3, so it does not.
		assertTrue(Utils.isSpanAdjacentToRange(text, 4, 12, span));
		assertFalse(Utils.isSpanAdjacentToRange(text, 3, 12, span));
	}

	@Test
	public void failingJobDoesNotThrow() {
		// The test passes only if run() returns normally, so the exception thrown by innerRun must
		// be caught inside run.
		new NonThrowingRunnable("test", "run", "") {
			@Override
			public void innerRun() {
				throw new IllegalStateException("boom");
			}
		}.run();
	}
}
