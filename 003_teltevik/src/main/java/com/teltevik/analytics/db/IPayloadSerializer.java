package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

/**
 * Turns a payload into the text stored in the database, and that text back into a payload.
 */
public interface IPayloadSerializer {

	String serialize(BasePayload payload);

	/**
	 * @return the payload, or null when the text is not one.
	 */
	BasePayload deseralize(String text);
}
