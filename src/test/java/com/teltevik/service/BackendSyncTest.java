/*
 * Runs a full backend sync under Robolectric against a StandInServer process. Teltevik.init
 * schedules the sync alarm, firing it makes its receiver start TeltevikIntentService, and the test
 * runs that intent's work directly. It then checks that the stored config and keywords match the
 * server's files byte for byte, that versions and ETags were saved, and that the parsed keywords
 * can encode and decode an icon. A second sync must get 304 answers and leave the files untouched.
 * A third, with the server stopped, must leave the data, the sync state and the last-success time
 * as they were.
 */
package com.teltevik.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.teltevik.ITeltevikImageSpan;
import com.teltevik.IconData;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikImageSpan;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.ConfigHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Job 3: the alarm's work syncs config and keywords with the backend (the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {

	@Test
	public void theAlarmSyncsConfigAndKeywordsThenA304OrADownServerLeavesThem() throws Exception {
		// The server runs as a separate process; the finally block stops it even if an assertion
		// fails.
		StandInServer server = new StandInServer();
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Teltevik.init(app);
			// The base URL is set before the alarm's work runs, so the sync requests go to the
			// local process.
			TeltevikPrivateConfig.getInstance().baseApiUrl = server.url();

			// The alarm Teltevik.init scheduled goes off; its receiver sends the work to the service.
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			// Matching the configured sync interval shows that this is the sync alarm and not
			// another one.
			assertEquals(TeltevikPrivateConfig.getInstance().syncAlarmScheduleInterval, alarm.getIntervalMs());
			// Clearing first leaves only services started by this alarm to search through.
			shadowOf(app).clearStartedServices();
			alarms.fireAlarm(alarm);
			ShadowLooper.idleMainLooper();
			Intent work = null;
			// Keeps the last started intent aimed at TeltevikIntentService and skips any other
			// service started in the same window; if none matches, work stays null and the next
			// line throws.
			for (Intent started : shadowOf(app).getAllStartedServices()) {
				work = TeltevikIntentService.class.getName().equals(started.getComponent().getClassName()) ? started : work;
			}
			assertNull(work.getAction());
			TeltevikIntentService service = Robolectric.buildService(TeltevikIntentService.class, work).create().get();
			// onHandleIntent is called on the test thread, so the whole sync finishes before the
			// assertions below.
			service.onHandleIntent(work);

			File config = new File(TeltevikStorageManager.getConfigFilePath(app));
			File keywords = new File(TeltevikStorageManager.getInstance(app).getKeywordsDir(), "keywords");
			byte[] serverConfig = Files.readAllBytes(new File(server.data, "configuration.json").toPath());
			byte[] serverKeywords = Files.readAllBytes(new File(server.data, "keywords.json").toPath());
			assertArrayEquals(serverConfig, Files.readAllBytes(config.toPath()));
			assertArrayEquals(serverKeywords, Files.readAllBytes(keywords.toPath()));
			// Versions and the ETags the server sent.
			String state = syncState(app);
			// Expected form: config version, keywords version, then the two ETags in quotes, such
			// as 1.1 1.1 "a1" "b2"; the regex needs word characters inside each pair of quotes.
			assertTrue(state, state.matches("1\\.1 1\\.1 \"\\w+\" \"\\w+\""));
			// versionName can only hold this value if it was read from the downloaded config.
			assertEquals("stand-in server", TeltevikPrivateConfig.getInstance().versionName);
			assertTrue(TeltevikServiceUtils.getLastSuccessfulUpdate(app) > 0);

			// Parsing loads the new keywords into the phrase data so assertTeaDecodes can find
			// "tea"; idling runs the work it posts to the main looper.
			TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(app, false, false);
			ShadowLooper.idleMainLooper();
			assertTeaDecodes(app);

			// A second sync sends the stored ETags: the server answers 304 and nothing is written.
			long configTime = config.lastModified();
			long keywordsTime = keywords.lastModified();
			service.onHandleIntent(new Intent(app, TeltevikIntentService.class));
			// The server logs each request with its status, so both resources must have been
			// answered 304.
			assertTrue(server.log(), server.log().contains("GET /configuration -> 304") && server.log().contains("GET /keywords -> 304"));
			assertEquals(state, syncState(app));
			assertEquals(configTime, config.lastModified());
			assertEquals(keywordsTime, keywords.lastModified());

			// With the server down the sync fails and the current data stays.
			long lastSuccess = TeltevikServiceUtils.getLastSuccessfulUpdate(app);
			// Killing the process makes the next sync's connection fail.
			server.stop();
			service.onHandleIntent(new Intent(app, TeltevikIntentService.class));
			assertEquals(state, syncState(app));
			assertArrayEquals(serverConfig, Files.readAllBytes(config.toPath()));
			assertArrayEquals(serverKeywords, Files.readAllBytes(keywords.toPath()));
			// A failed sync must not advance the last-success time.
			assertEquals(lastSuccess, TeltevikServiceUtils.getLastSuccessfulUpdate(app));
			assertEquals("1.1", TeltevikPrivateConfig.getInstance().version);
			assertTeaDecodes(app);
		} finally {
			server.stop();
		}
	}

	/**
	 * Joins the four values with spaces, so a single string comparison checks versions and ETags
	 * together.
	 */
	private static String syncState(Context context) {
		return ConfigHelper.getInstance().getConfigVersion(context) + " " + KeywordsHelper.getInstance().getKeywordsVersion(context) + " "
				+ ConfigHelper.getInstance().getConfigEtag(context) + " " + KeywordsHelper.getInstance().getKeywordsEtag(context);
	}

	/** "tea" is a phrase only the server's keywords hold: its icon goes through encoding and back. */
	private static void assertTeaDecodes(Application app) {
		assertEquals("1.1", TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion());
		IconData tea = TeltevikPhraseReplacementData.getDataParser().getPhraseByName("tea").icons[0];
		// "Hot " is four characters long, so the span from 4 to the end covers exactly the icon's
		// text.
		SpannableStringBuilder text = new SpannableStringBuilder("Hot " + tea.getUnicodeToReplaceText());
		// A 1x1 bitmap is enough, because only the span's icon data is checked after the round
		// trip.
		text.setSpan(new TeltevikImageSpan(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), tea.primaryPhrase, tea, false, false, app, 1, 1),
				4, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Encoding then decoding must give back one span whose id and family match the server's
		// entry for "tea".
		Editable decoded = Teltevik.decodeMessage(Teltevik.encodeMessage(text), null, null, false);
		ITeltevikImageSpan[] icons = decoded.getSpans(0, decoded.length(), ITeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(11, icons[0].getIcon().id);
		assertEquals("Drinks", icons[0].getIcon().family);
	}
}
