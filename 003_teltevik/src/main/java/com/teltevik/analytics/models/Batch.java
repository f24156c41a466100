package com.teltevik.analytics.models;

import org.json.JSONArray;

import java.util.List;

/**
 * The body of one request to the analytics server: the payloads under "batch" and the context
 * shared by all of them. toString() gives the JSON text that is sent.
 */
public class Batch extends EasyJSONObject {

	public Batch(List<BasePayload> payloads) {
		put("batch", new JSONArray(payloads));
	}

	public void setContext(Context context) {
		put("context", context);
	}
}
