package com.teltevik.analytics;

import static com.teltevik.analytics.AnalyticsTestSupport.takeEnqueued;
import static com.teltevik.analytics.AnalyticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bugsnag.android.Bugsnag;
import com.teltevik.Log;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.models.Traits;
import com.teltevik.data.Installation;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules under jobs 17-19: verbosity gates, message text and ids left out when the config says so,
 * identify by traits alone, and the database's size limit. One method, since the SDK is started once a process.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

	@Test
	public void verbosityGatesMessageTextAndTheDatabaseLimit() throws Exception {
		Application app = AnalyticsTestSupport.startSdk();
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		List<Intent> sent = new ArrayList<Intent>();

		// Gates: Info events stay home when the threshold is Warning, errors still go; Bugsnag only past its own threshold.
		config.analyticsEventsVerbosity = Verbosity.Warning;
		config.errorHandlingVerbosity = Verbosity.Off;
		AnalyticsReporter.reportUserConfigChanged("contextualIconSuggestionsEnabled", true, false);
		AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.tapped, UUID.randomUUID(), null, null, false, null,
				false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1, null, null);
		Log.e(true, "AnalyticsRulesTest", "gated error", null);
		waitFor(() -> takeEnqueued(app, sent).stream().anyMatch(event -> event.contains("gated error")));
		assertFalse(takeEnqueued(app, sent).stream().anyMatch(event -> event.contains("contextualIconSuggestionsEnabled") || event.contains("tapped")));

		// Message text and id are left out while the config says so, and sent once it allows them.
		config.analyticsEventsVerbosity = Verbosity.Info;
		config.doNotSendMessagesInAnalytics = true;
		config.doNotSendMessageIdInAnalytics = true;
		UUID hiddenId = UUID.randomUUID();
		AnalyticsReporter.reportMessageSentEvent(hiddenId, "a private message");
		waitFor(() -> takeEnqueued(app, sent).stream().anyMatch(event -> event.contains("Sent Message")));
		config.doNotSendMessagesInAnalytics = false;
		config.doNotSendMessageIdInAnalytics = false;
		UUID shownId = UUID.randomUUID();
		AnalyticsReporter.reportMessageSentEvent(shownId, "a public message");
		waitFor(() -> takeEnqueued(app, sent).stream().anyMatch(event -> event.contains("a public message")));
		String all = String.join("\n", takeEnqueued(app, sent));
		assertFalse(all.contains("a private message") || all.contains(hiddenId.toString()));
		assertTrue(all.contains(shownId.toString()));
		synchronized (Bugsnag.class) {
			assertFalse(Bugsnag.notifications.stream().anyMatch(notification -> String.valueOf(notification.metaData).contains("gated error")));
		}

		// Traits alone identify this installation.
		Traits traits = new Traits();
		traits.put("plan", "free");
		TeltevikAnalyticsReporter.identify(traits);
		waitFor(() -> takeEnqueued(app, sent).stream().anyMatch(event -> event.contains("\"userId\":\"" + Installation.id(app) + "\"")));

		// The database takes no more payloads than analyticsMaxEventsInDb.
		PayloadDatabase database = PayloadDatabase.getInstance(app);
		PayloadDatabaseThread thread = new PayloadDatabaseThread(database);
		thread.start();
		config.analyticsMaxEventsInDb = (int) database.getRowCount() + 2;
		List<Boolean> added = new CopyOnWriteArrayList<Boolean>();
		for (int i = 0; i < 3; i++) {
			thread.enqueue("{\"n\":" + i + "}", new IPayloadDatabaseLayer.EnqueueCallback() {
				@Override
				public void onEnqueue(boolean success, long rowCount) {
					added.add(success);
				}
			});
		}
		waitFor(() -> added.size() == 3);
		assertEquals(List.of(true, true, false), added);
		assertEquals(config.analyticsMaxEventsInDb, database.getRowCount());
		thread.quit();
	}
}
