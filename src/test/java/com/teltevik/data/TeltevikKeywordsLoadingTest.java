package com.teltevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.teltevik.IconData;
import com.teltevik.Teltevik;
import com.teltevik.Utils;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

/** Job 2: the keywords come from the app's raw file, a downloaded file or what is loaded: the newest by "version". */
@RunWith(RobolectricTestRunner.class)
public class TeltevikKeywordsLoadingTest {
	private Application app;
	private String bundledJson;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier("teltevik_keywords", "raw", app.getPackageName()));
		bundledJson = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private JsonParser sync() {
		TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(app, false, false);
		ShadowLooper.idleMainLooper();
		return TeltevikPhraseReplacementData.getDataParser();
	}

	/** Writes a downloaded keywords file: the bundled data under another version, its text changed as given. */
	private void download(String version, String from, String to) throws Exception {
		File file = new File(TeltevikStorageManager.getInstance(app).getKeywordsDir(), "keywords");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bundledJson.replace("\"version\": \"1.0\"", "\"version\": \"" + version + "\"").replace(from, to).getBytes("UTF-8"));
		out.close();
	}

	/** A version above any loaded so far, whatever order the tests run in. */
	private static String nextVersion(JsonParser parser, int step) {
		return (Integer.parseInt(parser.getKeywordsVersion().split("\\.")[0]) + step) + ".0";
	}

	@Test
	public void bundledKeywordsLoadAndOnlyANewerDownloadReplacesThem() throws Exception {
		JsonParser parser = sync();
		assertFalse(parser.isEmpty());
		Phrase goodMorning = parser.getPhraseByName("good morning");
		assertFalse(goodMorning.isFullReplacement());
		assertEquals("morning", goodMorning.getPartToReplace());
		assertEquals(5, goodMorning.getIndexOfPartToReplaceInPhrase());
		assertEquals(7, goodMorning.icons[0].id);
		assertTrue(parser.getIconById(6).isLocked());
		assertEquals("com.example.beerapp", parser.getIconById(5).getExternalActivityPackage());
		assertEquals("https://www.example.com/pizza", parser.getIconById(3).getExternalWebsite());
		IconData heart = parser.getEmoji(0x2764);
		assertEquals(21, heart.id);
		assertEquals("love", heart.primaryPhrase.getName());
		assertEquals("teltevik_ebp_food_and_drinks_button", parser.getSuperCategoryTabIconName("Food"));
		assertEquals(3, parser.getIconsByFamilyInSuperCategory("Smileys").get("Faces").length);

		String newer = nextVersion(parser, 2);
		download(newer, "\"wink\"", "\"winking\"");
		parser = sync();
		assertEquals(newer, parser.getKeywordsVersion());
		assertNotNull(parser.getPhraseByName("winking"));

		// An older download does not replace what is loaded.
		download(nextVersion(parser, -1), "\"winking\"", "\"blink\"");
		assertEquals(newer, sync().getKeywordsVersion());
		assertNotNull(TeltevikPhraseReplacementData.getDataParser().getPhraseByName("winking"));
		// Syncs that keep what is loaded leave the downloaded file closed.
		sync();
		assertEquals(0, openDescriptors(new File(TeltevikStorageManager.getInstance(app).getKeywordsDir(), "keywords")));
	}

	/** How many of this process's open file descriptors point at the file. */
	private static int openDescriptors(File file) throws Exception {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()) ? 1 : 0;
			} catch (IOException closedMeanwhile) {
				// not counted
			}
		}
		return count;
	}

	@Test
	public void aNewerFileThatFailsToParseKeepsTheDataButTakesItsVersion() throws Exception {
		JsonParser loaded = sync();
		String newer = nextVersion(loaded, 1);
		// A locked icon that no family holds makes both parse attempts fail.
		download(newer, "\"lockedIcons\": [6]", "\"lockedIcons\": [6, 99]");
		JsonParser parser = sync();
		assertEquals(newer, parser.getKeywordsVersion());
		assertSame(loaded, parser);
	}

	@Test
	public void aFileThatGsonRejectsLoadsThroughOrgJson() throws Exception {
		String newer = nextVersion(sync(), 1);
		// Gson refuses a repeated key; org.json takes the last one.
		download(newer, "\"apple\": { \"\": [1] },", "\"apple\": { \"\": [1] }, \"apple\": { \"\": [2] },");
		JsonParser parser = sync();
		assertEquals(newer, parser.getKeywordsVersion());
		assertEquals(2, parser.getPhraseByName("apple").icons[0].id);
		assertEquals("morning", parser.getPhraseByName("good morning").getPartToReplace());
		assertEquals(21, parser.getEmoji(0x2764).id);
	}

	@Test
	public void keywordsRecordedOnExternalStorageThatIsNotReadableAtStartAreFetchedAgain() {
		String onExternal = TeltevikServiceUtils.KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE;
		SharedPreferences prefs = app.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		KeywordsHelper.getInstance().setKeywordsVersion(app, "3.0", "\"abc\"");
		prefs.edit().putBoolean(onExternal, true).commit();
		// The config keeps files internal (the default), and the card is not mounted at this start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TeltevikStorageManager.forceInit(app);
		assertEquals("0.0", KeywordsHelper.getInstance().getKeywordsVersion(app));
		assertFalse(prefs.contains(onExternal));
	}
}
