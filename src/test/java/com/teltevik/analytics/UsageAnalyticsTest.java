/*
 * Drives the analytics service by hand against a local HTTP server. Three events (a config change,
 * a phrase event and a logged error) are reported, and their Enqueue intents are delivered until
 * all three are in the SQLite table. Flush intents are then sent while the server answers first
 * 500 and then 200. Stored rows must survive a refused batch and disappear only after an accepted
 * one; finally, with data use restricted, a flush must send nothing and keep the new row.
 */
package com.teltevik.analytics;

import static com.teltevik.analytics.AnalyticsTestSupport.deliverUntil;
import static com.teltevik.analytics.AnalyticsTestSupport.stored;
import static com.teltevik.analytics.AnalyticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.UUID;

/** Job 17: reported events are stored by the analytics service and sent in a batch to the analytics server. */
@RunWith(RobolectricTestRunner.class)
public class UsageAnalyticsTest {

	/**
	 * These three fragments identify the three events both in stored payloads and in request
	 * bodies.
	 */
	private static final String CONFIG = "\"propertyName\":\"contextualIconSuggestionsEnabled\"";
	private static final String PHRASE = "\"action\":\"tapped\"";
	private static final String ERROR = "the file could not be opened";

	@Test
	public void eventsAreStoredThenSentInABatchAndRemovedOnlyOnceTheServerAccepts() throws Exception {
		try (AnalyticsTestSupport.Server server = new AnalyticsTestSupport.Server()) {
			// Set before anything is reported, so any batch sent before the switch to 200 below is
			// refused.
			server.status = 500;
			Application app = AnalyticsTestSupport.startSdk();
			// Points uploads at the local server; this is the config object the SDK reads, so the
			// change must come after startSdk has loaded it.
			TeltevikPrivateConfig.getInstance().analyticsUrl = server.url("/analytics");
			ServiceController<TeltevikAnalyticsService> service = Robolectric.buildService(TeltevikAnalyticsService.class).create();

			AnalyticsReporter.reportUserConfigChanged("contextualIconSuggestionsEnabled", true, false);
			AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.tapped, UUID.randomUUID(), null, null, false, null,
					false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1, null, null);
			Log.e(true, "UsageAnalyticsTest", ERROR, new IllegalStateException("disk"));
			deliverUntil(app, service, () -> stored(app).contains(CONFIG) && stored(app).contains(PHRASE) && stored(app).contains(ERROR));
			assertTrue(stored(app).contains("\"type\":\"error\""));

			// Refused: the batch reached the server and the events stay stored.
			Intent flush = new Intent(app, TeltevikAnalyticsService.class).setAction("Flush");
			service.withIntent(flush).startCommand(0, 2);
			waitFor(() -> server.bodies.stream().anyMatch(body -> body.contains(ERROR)));
			// Gives the service time to handle the 500 answer before the rows are checked, so a
			// wrong deletion would show up.
			Thread.sleep(500);
			assertTrue(stored(app).contains(CONFIG) && stored(app).contains(PHRASE) && stored(app).contains(ERROR));

			// Accepted: one POST to the analytics URL holds all three, and they leave the database.
			server.status = 200;
			long deadline = System.currentTimeMillis() + 20000;
			// Flush is resent every half second until the error row leaves the table or 20 seconds
			// pass; the two asserts below then tell which happened.
			while (stored(app).contains(ERROR) && System.currentTimeMillis() < deadline) {
				service.withIntent(flush).startCommand(0, 3);
				Thread.sleep(500);
			}
			assertTrue(server.bodies.stream().anyMatch(body -> body.startsWith("200 POST /analytics {\"batch\":[")
					&& body.contains(CONFIG) && body.contains(PHRASE) && body.contains(ERROR)));
			assertTrue(!stored(app).contains(CONFIG) && !stored(app).contains(PHRASE) && !stored(app).contains(ERROR));

			// With data use restricted, off Wi-Fi, nothing is sent until the restricted interval has passed.
			TeltevikPrivateConfig.getInstance().restrictDataUsage = true;
			AnalyticsReporter.reportUserConfigChanged("contextualIconSuggestionsEnabled", false, true);
			deliverUntil(app, service, () -> stored(app).contains(CONFIG));
			// Counts the requests so far; the count must not change after the flush below.
			int posts = server.bodies.size();
			service.withIntent(flush).startCommand(0, 4);
			Thread.sleep(1000);
			assertEquals(posts, server.bodies.size());
			assertTrue(stored(app).contains(CONFIG));
			service.destroy();
		}
	}
}
