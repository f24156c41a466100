package com.teltevik;

/**
 * Thrown when the SDK is used before Teltevik.init has finished.
 */
public class TeltevikNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TeltevikNotInitializedException() {
		super("Teltevik is not initialized. Call Teltevik.init(context) first");
	}
}
