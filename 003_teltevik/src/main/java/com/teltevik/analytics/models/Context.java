package com.teltevik.analytics.models;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The context sent with a payload or a batch.
 */
public class Context extends EasyJSONObject {

	public Context() {
	}

	public Context(JSONObject json) {
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			put(key, json.opt(key));
		}
	}
}
