/*
 * Wraps each PayloadDatabase call in a NonThrowingRunnable posted to this looper thread's handler,
 * so inserts, reads and deletes run in posting order away from the caller's thread. Events and
 * error payloads live in separate tables, and each has its own enqueue, fetch and remove methods.
 * A fetch hands out an id range, which the caller later passes back to remove the rows it sent.
 * handler() blocks until run() has created the handler, so any of these methods waits until the
 * thread has been started.
 */
package com.teltevik.analytics.db;

import android.util.Pair;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs every access to the {@link PayloadDatabase} on its own thread, one at a time, and answers
 * through the callbacks of {@link IPayloadDatabaseLayer} on that thread.
 */
public class PayloadDatabaseThread extends LooperThreadWithHandler implements IPayloadDatabaseLayer {

	private static final String TAG = "TeltevikPayloadDatabaseThread";

	private final PayloadDatabase database;

	public PayloadDatabaseThread(PayloadDatabase database) {
		super(TAG);
		this.database = database;
	}

	public void enqueue(final String payload, final EnqueueCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "enqueue", "") {
			@Override
			public void innerRun() {
				// The callback gets the table's row count after the attempt, even when the insert
				// failed, so it can see how much is queued; a null callback is allowed.
				boolean success = database.addPayload(payload);
				if (callback != null) {
					callback.onEnqueue(success, database.getRowCount());
				}
			}
		});
	}

	public void enqueueAirbreak(final String payload, final EnqueueCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "enqueueAirbreak", "") {
			@Override
			public void innerRun() {
				boolean success = database.addErrorPayload(payload);
				if (callback != null) {
					callback.onEnqueue(success, database.getErrorsRowCount());
				}
			}
		});
	}

	/**
	 * Gives the oldest payloads, at most analyticsMaxEventsBeforeFlush of them, with the ids of the
	 * first and last (-1 when there are none).
	 */
	public void nextPayload(final PayloadCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "nextPayload", "") {
			@Override
			public void innerRun() {
				List<Pair<Long, BasePayload>> events = database.getEvents(TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush);
				List<BasePayload> payloads = new LinkedList<BasePayload>();
				// With no events, both ids stay -1 and the callback gets an empty list.
				long minId = -1;
				long maxId = -1;
				for (Pair<Long, BasePayload> event : events) {
					// minId is the id of the first event listed and maxId that of the last, so
					// events with ids 5, 6 and 7 give the range 5 to 7.
					if (minId == -1) {
						minId = event.first;
					}
					maxId = event.first;
					payloads.add(event.second);
				}
				callback.onPayload(minId, maxId, payloads);
			}
		});
	}

	/**
	 * Gives the oldest error payload, or null when there is none.
	 */
	public void nextErrorPayload(final ErrorPayloadCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "nextErrorPayload", "") {
			@Override
			public void innerRun() {
				// Error payloads are handed out one at a time. Both ids are that row's id, ready
				// to pass to removeErrorPayloads.
				List<Pair<Long, String>> events = database.getErrorEvents(1);
				if (events.isEmpty()) {
					callback.onPayload(-1, -1, null);
				} else {
					Pair<Long, String> event = events.get(0);
					callback.onPayload(event.first, event.first, event.second);
				}
			}
		});
	}

	public void removePayloads(final long minId, final long maxId, final RemoveCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "removePayloads", "") {
			@Override
			public void innerRun() {
				callback.onRemoved(database.removeEvents(minId, maxId));
			}
		});
	}

	public void removeErrorPayloads(final long minId, final long maxId, final RemoveCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "removeErrorPayloads", "") {
			@Override
			public void innerRun() {
				callback.onRemoved(database.removeErrorEvents(minId, maxId));
			}
		});
	}
}
