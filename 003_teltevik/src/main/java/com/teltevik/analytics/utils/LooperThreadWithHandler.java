package com.teltevik.analytics.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A thread that runs a looper; work is posted to it through {@link #handler()}.
 */
public class LooperThreadWithHandler extends Thread {

	private Handler handler;

	public LooperThreadWithHandler(String name) {
		super(name);
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (this) {
			handler = new Handler();
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * Waits until the thread has started its looper.
	 */
	public synchronized Handler handler() {
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return handler;
	}

	/**
	 * Stops the looper; work still queued is dropped.
	 */
	public void quit() {
		handler().getLooper().quit();
	}
}
