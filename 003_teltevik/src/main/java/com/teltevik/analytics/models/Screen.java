/*
 * A screen event of type "screen" that holds the screen name under "name" and its properties.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Screen extends BasePayload {

	public Screen(String screenName, EventProperties properties, Calendar timestamp, Context context) {
		super("screen", timestamp, context);
		put("name", screenName);
		put("properties", properties);
	}
}
