// A stand-in for the Google Analytics v2 Android SDK's Tracker: every hit is recorded in "hits"
// together with the custom dimensions set at that time; nothing is sent anywhere.
package teltevik.com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** One recorded hit: its type ("event", "view", "timing", "exception"), values and dimensions. */
	public static class Hit {
		public final String type;
		public final List<Object> values;
		public final Map<Integer, String> customDimensions;

		Hit(String type, Map<Integer, String> customDimensions, Object... values) {
			this.type = type;
			this.values = Arrays.asList(values);
			this.customDimensions = new HashMap<Integer, String>(customDimensions);
		}
	}

	public final String trackingId;
	public final List<Hit> hits = new ArrayList<Hit>();
	public final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
	public boolean startSession;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void setCustomDimension(int index, String value) {
		customDimensions.put(index, value);
	}

	public synchronized void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public synchronized void sendEvent(String category, String action, String label, Long value) {
		hits.add(new Hit("event", customDimensions, category, action, label, value));
	}

	public synchronized void sendView(String appScreen) {
		hits.add(new Hit("view", customDimensions, appScreen));
	}

	public synchronized void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		hits.add(new Hit("timing", customDimensions, category, intervalInMilliseconds, name, label));
	}

	public synchronized void sendException(String description, Boolean fatal) {
		hits.add(new Hit("exception", customDimensions, description, fatal));
	}
}
