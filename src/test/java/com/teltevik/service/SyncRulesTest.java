package com.teltevik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.teltevik.KeywordsLoaded;
import com.teltevik.TeltevikEditText;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.task.DownloadJSONFileTask;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The rules the sync rests on: when a sync is due, which downloaded files are taken, and the wake lock its work holds. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	private static final long FIFTEEN_DAYS = 15L * 24 * 60 * 60 * 1000;

	@Test
	public void aSyncStartsOnlyForAnActiveUserOnceTheIntervalForItsConnectionHasPassed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		KeywordsLoaded.afterInit(app);
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		long now = System.currentTimeMillis();
		long interval = config.syncAlarmScheduleInterval;
		long restricted = config.syncAlarmScheduleIntervalRestricted;
		long fifteenDaysAgo = now - FIFTEEN_DAYS;

		// Idle for 15 days: no sync, unless forced; a message sent makes the user active again.
		assertFalse(syncStarts(app, false, fifteenDaysAgo, false, false, false));
		assertEquals(true, syncStarts(app, false, fifteenDaysAgo, false, false, true));
		assertEquals(true, syncStarts(app, true, fifteenDaysAgo, false, false, false));
		assertEquals(true, syncStarts(app, true, 0, false, false, false));
		assertFalse(syncStarts(app, true, now - interval + 60000, false, false, false));
		assertEquals(true, syncStarts(app, true, now - interval - 1000, false, false, false));
		// Data use restricted: off Wi-Fi the longer interval applies, on Wi-Fi the usual one.
		assertFalse(syncStarts(app, true, now - interval - 1000, true, false, false));
		assertEquals(true, syncStarts(app, true, now - restricted - 1000, true, false, false));
		assertEquals(true, syncStarts(app, true, now - interval - 1000, true, true, false));
		// A device without Wi-Fi has no Wi-Fi network: the longer interval applies.
		assertEquals(true, syncStarts(app, true, now - restricted - 1000, true, null, false));
	}

	/** The user was last active 15 days ago, unless a message is sent from a TeltevikEditText now; a null wifi is a device without Wi-Fi. */
	private static boolean syncStarts(Application app, boolean sendAMessage, long lastSync, boolean restrictData, Boolean wifi, boolean force) {
		TeltevikPrivateConfig.getInstance().restrictDataUsage = restrictData;
		TeltevikPrivateConfig.getInstance().forceUpdate = force;
		NetworkInfo.State state = Boolean.TRUE.equals(wifi) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				wifi == null ? null : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
		TeltevikServiceUtils.setLastUserActivityTime(app, System.currentTimeMillis() - FIFTEEN_DAYS);
		TeltevikServiceUtils.setLastSuccessfulUpdate(app, lastSync);
		if (sendAMessage) {
			long sent = System.currentTimeMillis();
			TeltevikEditText editText = new TeltevikEditText(app);
			editText.setText("hello there");
			editText.setText("");
			assertTrue(TeltevikServiceUtils.getLastUserActivityTime(app) >= sent);
		}
		shadowOf(app).clearStartedServices();
		new TeltevikAlarmListener().sendWakefulWork(app, false);
		// An analytics event may start its own service in this window too: look through all of them.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER.equals(started.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aDownloadOfTheVersionHeldOrWithoutAVersionIsNotTaken() throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			File dir = new File(app.getCacheDir(), "downloads");
			// The check succeeds, but neither the file nor its ETag is taken.
			assertEquals("true false 1.1 ", download(app, server.url() + "keywords", dir, "1.1"));
			// Not JSON with a version (an icon image): the check fails.
			assertEquals("false false 1.0 ", download(app, server.url() + "icons/11.png", dir, "1.0"));
			assertFalse(new File(dir, "file").exists());
		} finally {
			server.stop();
		}
	}

	private static String download(Context context, String url, File dir, String version) throws Exception {
		Map<String, Object> result = new DownloadJSONFileTask(context, url, dir.getPath(), "file", version, "").execute().get();
		return result.get(DownloadJSONFileTask.STATUS_KEY) + " " + result.get(DownloadJSONFileTask.NEED_TO_UPDATE_KEY) + " "
				+ result.get(DownloadJSONFileTask.VERSION_KEY) + " " + result.get(DownloadJSONFileTask.ETAG_KEY);
	}

	/** Work that waits for the test before it ends. */
	public static class WaitingWork extends WakefulIntentService {
		static final Semaphore started = new Semaphore(0);
		static final Semaphore finish = new Semaphore(0);

		public WaitingWork() {
			super("WaitingWork");
		}

		@Override
		protected void doWakefulWork(Intent intent) {
			started.release();
			finish.acquireUninterruptibly();
		}
	}

	@Test
	public void workStartedWhileOtherWorkRunsKeepsTheCpuAwakeUntilItEnds() throws Exception {
		WaitingWork service = Robolectric.buildService(WaitingWork.class).create().get();
		service.onStartCommand(new Intent(), 0, 1);
		assertTrue(WaitingWork.started.tryAcquire(20, TimeUnit.SECONDS));
		service.onStartCommand(new Intent(), 0, 2);
		PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakefulIntentService.class, "lockStatic");

		// The first work ends; the second runs and still holds the lock.
		WaitingWork.finish.release();
		assertTrue(WaitingWork.started.tryAcquire(20, TimeUnit.SECONDS));
		assertTrue(lock.isHeld());
		WaitingWork.finish.release();
		long deadline = System.currentTimeMillis() + 20000;
		while (lock.isHeld() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertFalse(lock.isHeld());
	}
}
