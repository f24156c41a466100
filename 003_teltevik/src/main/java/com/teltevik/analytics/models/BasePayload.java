package com.teltevik.analytics.models;

import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One analytics event as JSON. Its "type" field tells what kind it is, so the stored text is the
 * whole payload and is read back as is.
 */
public class BasePayload extends EasyJSONObject {

	public BasePayload(String type, Calendar timestamp, Context context) {
		if (timestamp == null) {
			timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		put("type", type);
		put("timestamp", format.format(timestamp.getTime()));
		put("requestId", UUID.randomUUID().toString());
		put("context", context);
	}

	public BasePayload(String json) throws JSONException {
		super(json);
	}
}
