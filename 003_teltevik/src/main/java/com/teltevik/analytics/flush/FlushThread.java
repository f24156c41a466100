/*
 * Sends stored analytics payloads and error payloads to the server, and deletes them from the
 * database once sent. Each flush asks the database thread for the next chunk and turns it into a
 * request body: a Batch from the factory for normal events, or the raw string for error events.
 * performRequest posts the network call onto this thread's handler. On success, the database is
 * asked to remove the id range minId..maxId. Normal flushes send one chunk per call, while error
 * flushes repeat until no payload is left.
 */
package com.teltevik.analytics.flush;

import com.teltevik.Log;
import com.teltevik.analytics.TeltevikAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.request.BasicRequester;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.List;

/**
 * This is a thread that's responsible for flushing records to the server and removing the flushed entries from the
 * database
 */
public class FlushThread extends LooperThreadWithHandler {

    /**
     * Serves as both the looper thread's name, passed to super, and the log tag.
     */
    private static final String TAG = "TeltevikAnalyticsFlushThread";
    /**
     * Does the actual network sends, always from inside a runnable posted to this thread's
     * handler.
     */
    private BasicRequester requester;
    /**
     * Supplies chunks of stored payloads with their id range and deletes that range after a
     * successful send.
     */
    private PayloadDatabaseThread databaseLayer;
    private  BatchFactory batchFactory;

    /**
     * Wraps a chunk of payloads for sending; the Batch's toString() output is used as the request
     * body.
     */
    public interface BatchFactory {
        public Batch create(List<BasePayload> payloads);
    }

    public FlushThread(BasicRequester requester, BatchFactory batchFactory, PayloadDatabaseThread databaseLayer) {
        super(TAG);
        this.requester = requester;
        this.batchFactory = batchFactory;
        this.databaseLayer = databaseLayer;
    }

    /**
     * Receives false if the send or the delete failed, and true if the chunk was removed or
     * nothing was waiting.
     */
    public interface FlushCallback {
        void onFlushCompleted(boolean successful);
    }

    /*
     * Normal events
     */
    public void flushTeltevikEvents(final FlushCallback callback) {
        // minId and maxId bound the rows behind this chunk, so exactly that range is deleted after
        // the send succeeds.
        databaseLayer.nextPayload(new IPayloadDatabaseLayer.PayloadCallback() {
            @Override
            public void onPayload(final long minId, final long maxId, List<BasePayload> payloads) {

                // An empty chunk means nothing is waiting, which is reported as a successful flush
                // with no request made.
                if (payloads.size() > 0) {
                    // Taken before the batch is built, so the measured time covers serialization,
                    // the wait in the handler queue and the network call.
                    final long start = System.currentTimeMillis();
                    Batch batch = batchFactory.create(payloads);
                    // false selects requester.sendAnalytics with the currently configured
                    // analytics cloud.
                    performRequest(batch.toString(), false, new RequestCallback() {
                        @Override
                        public void onRequestCompleted(boolean successful) {
                            // The rows stay in the database on failure, so a later flush picks up
                            // and resends the same chunk.
                            if (!successful) {
                                if (callback != null) {
                                    callback.onFlushCompleted(false);
                                }
                            } else {
                                long totalTime = (System.currentTimeMillis() - start);
                                TeltevikAnalyticsReporter.getStatistics().updateRequestTime(totalTime);
                                // Deletion happens only after the server accepted the batch; if
                                // the delete then fails, the rows remain and are sent again on the
                                // next flush.
                                databaseLayer.removePayloads(minId, maxId, new IPayloadDatabaseLayer.RemoveCallback() {
                                    @Override
                                    public void onRemoved(int removedRows) {
                                        AnalyticsStatistics statistics = TeltevikAnalyticsReporter.getStatistics();
                                        // -1 is handled as a database error and 0 as an empty
                                        // range; both paths log the id range and report false to
                                        // the caller.
                                        if (removedRows == -1) {
                                            for (int i = 0; i < removedRows; i++) {
                                                statistics.updateFailed(1);
                                            }
                                            Log.eToGaOnly(true, TAG, "Failed to remove payload from the database. MinId-MaxId" + minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                            return;
                                        } else if (removedRows == 0) {
                                            for (int i = 0; i < removedRows; i++) {
                                                statistics.updateFailed(1);
                                            }
                                            Log.eToGaOnly(true, TAG, "Didn't end up removing anything from the database. MinId-MaxId" + minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                            return;
                                        }
                                        // Each removed row counts as one successful event, e.g. 25
                                        // removed rows give 25 calls of updateSuccessful(1).
                                        for (int i = 0; i < removedRows; i++) {
                                            statistics.updateSuccessful(1);
                                        }
                                        // Only this one chunk is flushed; the caller has to call
                                        // flushTeltevikEvents again to drain more rows.
                                        if (callback != null) {
                                            callback.onFlushCompleted(true);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFlushCompleted(true);
                    }
                }
            }
        });

    }

    /*
     * Error events
     */
    public void flushErrorEvents(final FlushCallback callback) {
        // Error payloads arrive as a single ready-made string with their id range and bypass the
        // batch factory.
        databaseLayer.nextErrorPayload(new IPayloadDatabaseLayer.ErrorPayloadCallback() {
            @Override
            public void onPayload(final long minId, final long maxId, final String payload) {

                // A null payload means the error table has nothing left, which ends the repeat
                // loop with a successful result.
                if (payload != null) {
                    final long start = System.currentTimeMillis();
                    // true routes the string to requester.sendToErrorHandler instead of the
                    // analytics endpoint.
                    performRequest(payload, true, new RequestCallback() {
                        @Override
                        public void onRequestCompleted(boolean successful) {
                            if (!successful) {
                                if (callback != null) {
                                    callback.onFlushCompleted(false);
                                }
                            } else {
                                long totalTime = (System.currentTimeMillis() - start);
                                TeltevikAnalyticsReporter.getStatistics().updateRequestTime(totalTime);
                                databaseLayer.removeErrorPayloads(minId, maxId, new IPayloadDatabaseLayer.RemoveCallback() {
                                    @Override
                                    public void onRemoved(int removedRows) {
                                        AnalyticsStatistics statistics = TeltevikAnalyticsReporter.getStatistics();
                                        if (removedRows == -1) {
                                            for (int i = 0; i < removedRows; i++) {
                                                statistics.updateFailed(1);
                                            }
                                            Log.eToGaOnly(true, TAG, "Failed to remove payload from the error database. MinId-MaxId" + minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                            return;
                                        } else if (removedRows == 0) {
                                            for (int i = 0; i < removedRows; i++) {
                                                statistics.updateFailed(1);
                                            }
                                            Log.eToGaOnly(true, TAG, "Didn't end up removing anything from the error database. MinId-MaxId" + minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                            return;
                                        }
                                        for (int i = 0; i < removedRows; i++) {
                                            statistics.updateSuccessful(1);
                                        }
                                        // Fetches and sends the next error payload with the same
                                        // callback, so the caller hears back only once, when the
                                        // table is empty or a step fails.
                                        flushErrorEvents(callback);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFlushCompleted(true);
                    }
                }
            }
        });
    }

    public interface RequestCallback {
        void onRequestCompleted(boolean successful);
    }

    /**
     * Runs the send inside a runnable on this thread's handler, then reports the result through
     * the callback from that same runnable.
     */
    private void performRequest(final String content, final boolean isErrorHandler, final RequestCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "report result of request", "ErrorHandler: " + isErrorHandler, true) {
            @Override
            public void innerRun() {
                // Starts as false so that a throw from the config lookup or the requester is
                // reported to the callback as a failed request.
                boolean successful = false;
                // Declared outside the try so that the catch block can include it in its log
                // message; it stays null if the config lookup throws.
                TeltevikPrivateConfig.AnalyticsCloud analyticsCloud = null;
                try {

                    // Read on every request, so a change to the configured analytics cloud applies
                    // to the next send.
                    analyticsCloud = TeltevikPrivateConfig.getInstance().analyticsCloud;
                    if (isErrorHandler) {
                        successful = requester.sendToErrorHandler(content);
                    } else {
                        successful = requester.sendAnalytics(content, analyticsCloud);
                    }
                    if (successful) {
                        // A failed send is only logged as a warning here; the caller decides what
                        // happens to the rows.
                        Log.v(TAG, "Successfully sent a batch to the server. ErrorHandler: " + isErrorHandler + ". Analytics cloud: " + analyticsCloud);
                    } else {
                        Log.w(false, TAG, "Could not send batch to the server. ErrorHandler: " + isErrorHandler + ". Analytics cloud: " + analyticsCloud);
                    }
                } catch (Throwable ex) {
                    // Catching Throwable keeps a failing requester from escaping the runnable;
                    // successful stays false, so the caller still gets a result.
                    Log.eToGaOnly(true, TAG, "Caught Exception in perform request on the flush thread. ErrorHandler: " + isErrorHandler + ". Analytics cloud:" + analyticsCloud, ex);
                } finally {
                    // The inner try keeps an exception thrown by the callback, including the
                    // database calls it starts, from escaping the finally block.
                    try {
                        if (callback != null) {
                            // Runs on this flush thread, so the follow-up removePayloads or
                            // removeErrorPayloads request is issued from here.
                            callback.onRequestCompleted(successful);
                        }
                    } catch (Throwable ex) {
                        Log.eToGaOnly(true, TAG, "Caught Exception while calling the request completed callback following call. ErrorHandler: " + isErrorHandler, ex);
                    }
                }
            }
        });
    }
}
