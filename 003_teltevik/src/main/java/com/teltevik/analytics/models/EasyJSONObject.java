package com.teltevik.analytics.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;

/**
 * A JSONObject whose put never throws. Null becomes JSON null, an array becomes a JSON array of its
 * elements' text, and any other object that JSON does not know becomes its toString().
 */
public class EasyJSONObject extends JSONObject {

	private static final String TAG = "TeltevikEasyJSONObject";

	public EasyJSONObject() {
	}

	public EasyJSONObject(String json) throws JSONException {
		super(json);
	}

	@Override
	public JSONObject put(String key, Object value) {
		if (value == null) {
			value = JSONObject.NULL;
		} else if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(String.valueOf(Array.get(value, i)));
			}
			value = array;
		} else if (!(value instanceof JSONObject || value instanceof JSONArray || value instanceof Number
				|| value instanceof Boolean || value instanceof String)) {
			value = value.toString();
		}
		try {
			return super.put(key, value);
		} catch (JSONException e) {
			com.teltevik.Log.w(false, TAG, "Could not put " + key, e);
			return this;
		}
	}

	@Override
	public JSONObject put(String key, boolean value) {
		return put(key, (Object) value);
	}

	@Override
	public JSONObject put(String key, int value) {
		return put(key, (Object) value);
	}

	@Override
	public JSONObject put(String key, long value) {
		return put(key, (Object) value);
	}

	@Override
	public JSONObject put(String key, double value) {
		return put(key, (Object) value);
	}
}
