/*
 * Callback interfaces for the payload queue: enqueue outcome with count added, payload batches or
 * raw error payloads bounded by first and last ids, and removal counts.
 */
package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

import java.util.List;

/**
 * Callbacks used when enqueueing, reading and removing {@link BasePayload} objects.
 */
public interface IPayloadDatabaseLayer {
	
	
	public interface EnqueueCallback {
		void onEnqueue(boolean success, long added);
	}
	
	public interface PayloadCallback {
		void onPayload(long firstPayloadId, long lastPayloadId, List<BasePayload> payloads);
	}
	
	public interface ErrorPayloadCallback { 
		void onPayload(long firstPayloadId, long lastPayloadId, String payload);
	}
	
	public interface RemoveCallback {
		void onRemoved(int removed);
	}
}
