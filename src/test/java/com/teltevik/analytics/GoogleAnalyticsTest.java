/*
 * Sends one user-config event, one screen view and one timing through the analytics reporter, then
 * polls the tracker until the timing hit shows up. Each round copies the hit list under the
 * tracker's lock, so the later asserts read a stable snapshot. It then checks each hit's values,
 * checks that the event and the timing carry the same custom dimensions, and checks that the
 * dispatch period was taken from the private config.
 */
package com.teltevik.analytics;

import static com.teltevik.analytics.AnalyticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import teltevik.com.google.analytics.tracking.android.GAServiceManager;
import teltevik.com.google.analytics.tracking.android.GoogleAnalytics;
import teltevik.com.google.analytics.tracking.android.Tracker;

/** Job 18: Google Analytics gets events, views and timings with the SDK's custom dimensions. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

	@Test
	public void eventViewAndTimingCarryTheCustomDimensions() throws Exception {
		android.app.Application app = AnalyticsTestSupport.startSdk();
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		Tracker tracker = GoogleAnalytics.getInstance(app).getTracker(config.googleAnalyticsId);

		AnalyticsReporter.reportUserConfigChanged("contextualIconSuggestionsEnabled", true, false);
		AnalyticsReporter.reportIconsOnDemandScreenView("Faces", 0, "Smiles", 1, 2);
		AnalyticsReporter.ReportTimingNoCalc(Verbosity.Info, 120, "Performance", "Open popup", "3", "GoogleAnalyticsTest", "icons");
		List<Tracker.Hit> hits = new ArrayList<Tracker.Hit>();
		// The timing is polled for because it was reported last; the asserts below expect the
		// event and the view to be in the snapshot by then.
		waitFor(() -> {
			synchronized (tracker) {
				hits.clear();
				hits.addAll(tracker.hits);
			}
			return hits.stream().anyMatch(hit -> hit.type.equals("timing") && hit.values.get(2).equals("Open popup"));
		});

		Tracker.Hit event = hits.stream().filter(hit -> hit.values.contains("contextualIconSuggestionsEnabled")).findFirst().get();
		assertEquals("User config Changed", event.values.get(0));
		assertEquals("Old value: true. New value: false", event.values.get(2));
		assertTrue(hits.stream().anyMatch(hit -> hit.type.equals("view") && hit.values.get(0).equals("TeltevikEmoticonsButton--Faces--Smiles--2")));
		Tracker.Hit timing = hits.stream().filter(hit -> hit.type.equals("timing") && hit.values.get(2).equals("Open popup")).findFirst().get();
		// The duration arrives as a long, so the expected value must be 120L for assertEquals to
		// match the boxed value.
		assertEquals(120L, timing.values.get(1));
		for (Tracker.Hit hit : new Tracker.Hit[] { event, timing }) {
			assertTrue(hit.customDimensions.get(1).startsWith("2.2.27X"));
			assertEquals("2.2.27", hit.customDimensions.get(2));
			// Dimension 6 joins the config's version and version name with an x; for example,
			// version 12 and name 1.4 give 12x1.4.
			assertEquals(config.version + "x" + config.versionName, hit.customDimensions.get(6));
			assertEquals(config.appId, hit.customDimensions.get(7));
		}
		assertEquals(config.gaDispatchPeriod, GAServiceManager.getInstance().dispatchPeriod);
	}
}
