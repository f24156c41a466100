package com.teltevik;

/**
 * Why a message could not be decoded, with the exception behind it if there was one.
 */
public class TeltevikDecoderError {
	public String message;
	public Exception exception;

	public TeltevikDecoderError(String message, Exception e) {
		this.message = message;
		this.exception = e;
	}
}
