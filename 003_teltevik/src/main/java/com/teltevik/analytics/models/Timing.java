/*
 * A timing event of type "timing" that holds a long interval value and the event properties.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Timing extends BasePayload {

	public Timing(long interval, EventProperties properties, Calendar timestamp, Context context) {
		super("timing", timestamp, context);
		put("interval", interval);
		put("properties", properties);
	}
}
