/*
 * An error event of type "error" that carries a severity string and the event properties.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Error extends BasePayload {

	public Error(String severity, EventProperties properties, Calendar timestamp, Context context) {
		super("error", timestamp, context);
		put("severity", severity);
		put("properties", properties);
	}
}
