/*
 * Stores a payload as its JSON text and reads it back as a BasePayload. Text that is not valid
 * JSON is logged, and null is returned for it.
 */
package com.teltevik.analytics.db;

import com.teltevik.Log;
import com.teltevik.analytics.models.BasePayload;

import org.json.JSONException;

public class JsonPayloadSerializer implements IPayloadSerializer {

	private static final String TAG = "TeltevikJsonPayloadSerializer";

	@Override
	public String serialize(BasePayload payload) {
		return payload.toString();
	}

	@Override
	public BasePayload deseralize(String text) {
		try {
			return new BasePayload(text);
		} catch (JSONException e) {
			Log.eToGaOnly(true, TAG, "Could not read a stored payload", e);
			return null;
		}
	}
}
