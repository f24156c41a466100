package com.teltevik.analytics.flush;

import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the flush clock every analyticsFlushInterval ms, from one interval after start until quit.
 */
public class FlushTimer {

	private final Runnable mClock;
	private Timer mTimer;

	public FlushTimer(Runnable clock) {
		mClock = clock;
	}

	public void start() {
		long interval = TeltevikPrivateConfig.getInstance().analyticsFlushInterval;
		mTimer = new Timer("TeltevikAnalyticsFlushTimer", true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mClock.run();
			}
		}, interval, interval);
	}

	public void quit() {
		mTimer.cancel();
	}
}
