package com.teltevik.volley;

/**
 * The error an image request ends with: Volley's error, carried as the cause.
 */
public class VolleyError extends com.android.volley.VolleyError {

	public VolleyError(Throwable cause) {
		super(cause);
	}
}
