/*
 * Holds one sent-message report. run() passes the message id and text to a new MessageSentTask and
 * executes it.
 */
package com.teltevik.analytics;

class MessageSentRunnable implements Runnable {
	private final long messageId;
	private final String text;

	MessageSentRunnable(long messageId, String text) {
		super();
		this.messageId = messageId;
		this.text = text;
	}

	@Override
	public void run() {
		new MessageSentTask(this, messageId, text).execute();
	}

}
