/*
 * Runs a background service that queues analytics payloads and error payloads in a local database
 * and sends them in batches. Incoming intents are routed by action to two enqueue paths or to a
 * direct flush, and each insert callback starts a flush once the reported row count reaches the
 * configured maximum. A timer-driven runnable also flushes on each tick that finds rows, and stops
 * the service after enough empty ticks in a row. flush() is synchronized and uses two busy flags,
 * so only one server flush and one error flush are in progress at once.
 */
package com.teltevik.analytics.service;

import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.flush.FlushThread;
import com.teltevik.analytics.flush.FlushTimer;
import com.teltevik.analytics.info.InfoManager;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.models.Context;
import com.teltevik.analytics.request.BasicRequester;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TeltevikAnalyticsService extends ContinuosIntentService {

	private static final String TAG = TeltevikAnalyticsService.class.getSimpleName();
	
	public static final String ACTION_ENQUEUE = "Enqueue";
	public static final String ACTION_ENQUEUE_AIRBREAK = "Enqueue_Airebreak";
	public static final String ACTION_FLUSH = "Flush";
	public static final String SERIALIZED_EVENT_KEY = "event";	
	
	/**
	 * Opened by onCreate and closed in onDestroy, after the threads that use it have been asked to
	 * quit.
	 */
	private PayloadDatabase mDatabase;
	private PayloadDatabaseThread mDatabaseLayer;
	private FlushTimer mFlushTimer;
	private FlushThread mFlushLayer;
	private boolean mInitialized;
	private InfoManager mInfoManager;
	private Runnable mFlushClock;
	private FlushThread.BatchFactory mBatchFactory;
	/**
	 * Static, so every batch built by the factory gets the same device context, which is rebuilt
	 * on each full initialization.
	 */
	private static Context mGlobalStaticContext;
	private AnalyticsStatistics mStatistics;
	/**
	 * Set just before a flush is handed to the flush thread and cleared in its completion
	 * callback, which blocks overlapping flushes of the same kind.
	 */
	private boolean mIsFlushingToTeltevikServer;
	private boolean mIsFlushingAirbreak;	

	public TeltevikAnalyticsService() {
		super(TeltevikAnalyticsService.class.getSimpleName());
	}

	public TeltevikAnalyticsService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		setIntentRedelivery(true);
		
		try {
			
			// Config is set up before the mInitialized check, so it runs on every onCreate, even
			// when the rest is skipped.
			if(!TeltevikPrivateConfig.isInit(true)) {
				TeltevikPrivateConfig.init(this.getApplicationContext(), true);
			}
			
			if(mInitialized){
				return;
			}
			
			mFlushClock = new Runnable() {
				// Counts consecutive ticks on which both the event table and the error table were
				// empty.
				private int mNumberOfEmptyDbFlushes = 0;
				
				@Override
				public void run() {
					try {
						if(mDatabase.getRowCount() == 0 && mDatabase.getErrorsRowCount() == 0) {
							mNumberOfEmptyDbFlushes ++;
						}
						else {
							mNumberOfEmptyDbFlushes = 0;
						}
						
						// With a limit of 3, empty ticks 1 to 3 do nothing and the fourth empty
						// tick (4 > 3) stops the service, while any tick with rows resets the
						// count to 0.
						if(mNumberOfEmptyDbFlushes > TeltevikPrivateConfig.getInstance().getEmptyAnalyticsFlushIntervalsBeforeKillingService()) {
							Log.v(TAG, "Stopping Analytics Service due to lack of activity");
							stopSelf();
							return;
						}
						
						// A zero count means rows were found on this tick, so flushing happens
						// only when there is data.
						if(mNumberOfEmptyDbFlushes == 0) {
							flush();
						}
					}
					catch (Exception ex) {
						Log.eToGaOnly(true, TAG, "Caught exception in flush runnable", ex);
					}
				}
			};
			
			mBatchFactory = new FlushThread.BatchFactory() {
				@Override
				public Batch create(List<BasePayload> payloads) {
					Batch batch = new Batch(payloads);
					batch.setContext(mGlobalStaticContext);
					return batch;
				}
			};
			
			mIsFlushingToTeltevikServer = false;
			mIsFlushingAirbreak = false;
			mStatistics = new AnalyticsStatistics();
			mInfoManager = new InfoManager();
			// Must be set before the flush thread starts, because the batch factory reads it for
			// each batch.
			mGlobalStaticContext = new Context(mInfoManager.build(this));
			mDatabase = PayloadDatabase.getInstance(this);
			
			BasicRequester requester = new BasicRequester(this);
			
			mDatabaseLayer = new PayloadDatabaseThread(mDatabase);  
			mDatabaseLayer.start();
	
			mFlushLayer = new FlushThread(requester, mBatchFactory, mDatabaseLayer);
			
			mFlushTimer = new FlushTimer(mFlushClock);
			
			// The flag is set before the threads start, and an exception earlier in the block
			// leaves it false.
			mInitialized = true;
			mFlushTimer.start();
			mFlushLayer.start();
		}
		catch (Exception e) {
			Log.eToGaOnly(true, TAG, "Caught Exception While creating Analytics service", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try{
			// The timer quits first so the clock cannot ask for a new flush while the flush and
			// database threads are shutting down.
			mFlushTimer.quit();
			mFlushLayer.quit();
			mDatabaseLayer.quit();
			mDatabase.close();
			mInitialized = false;
		}
		catch (Exception ex) {
			Log.eToGaOnly(true, TAG, "Caught Exception while destroying the Analytics service", ex);
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
			final String action = intent.getAction();
			
			// An intent with no action is ignored.
			if(action == null) {
				return;
			}
			
			// Actions are compared without regard to case, and the payload is always read from the
			// SERIALIZED_EVENT_KEY extra.
			if(action.equalsIgnoreCase(ACTION_ENQUEUE)) {
				// Payload
				String jsonText = intent.getStringExtra(SERIALIZED_EVENT_KEY);
				enqueue(jsonText);
			}
			else if(action.equalsIgnoreCase(ACTION_ENQUEUE_AIRBREAK)) {
				String xmlText = intent.getStringExtra(SERIALIZED_EVENT_KEY);
				enqueueAirbreak(xmlText);
			}
			else if(action.equalsIgnoreCase(ACTION_FLUSH)) {
				flush();
			}
			else {
				Log.e(true, TAG, "Unknown Action: " + intent.getAction());
			}
		}
		catch (Exception ex) {
			Log.eToGaOnly(true, TAG, "Caught Exception in onHandleIntent", ex);
		}
	}
	
	private void enqueue(String payload) {
		
		// An attempt is counted before the insert, whether or not it succeeds.
		mStatistics.updateInsertAttempts(1.0);
		final long start = System.currentTimeMillis();
		
		mDatabaseLayer.enqueue(payload, new IPayloadDatabaseLayer.EnqueueCallback() {
			
			@Override
			public void onEnqueue(boolean success, long rowCount) {
				final long stop = System.currentTimeMillis();
				// The elapsed time runs from the call to the callback, so it includes any wait on
				// the database thread's queue.
				long timeElapsed = stop - start;
				mStatistics.updateInsertTime(timeElapsed);
				
				// The success flag is not checked, so only the reported row count matters: with a
				// maximum of 50, a callback reporting 50 rows starts a flush.
				if(rowCount >= TeltevikPrivateConfig.getInstance().getAnalyticsMaxEventsBeforeFlush()) {
					flush();
				}
			}
		});
	}
	
	private void enqueueAirbreak(String payload) {
		
		mStatistics.updateInsertAttempts(1.0);
		final long start = System.currentTimeMillis();
		
		mDatabaseLayer.enqueueAirbreak(payload, new IPayloadDatabaseLayer.EnqueueCallback() {
			
			@Override
			public void onEnqueue(boolean success, long rowCount) {
				final long stop = System.currentTimeMillis();
				long timeElapsed = stop - start;
				mStatistics.updateInsertTime(timeElapsed);
				
				if(rowCount >= TeltevikPrivateConfig.getInstance().getAnalyticsMaxEventsBeforeFlush()) {
					flush();
				}
			}
		});
	}
	
	/**
	 * Synchronized because the timer, the insert callbacks and the flush action can all call it.
	 */
	private synchronized void flush() {
		
		// A data restriction only skips the server flush, while the error flush below still runs.
		if(!TeltevikServiceUtils.shouldPerformFlush(this)) {
			Log.v(TAG, "Not flushing since data usage is restricted");
		}
		else if(mIsFlushingToTeltevikServer) {
			Log.v(TAG, "Not flushing to Teltevik server since a previous flush is already running");
		}
		else {
			mIsFlushingToTeltevikServer = true;
			// Each branch that starts a flush counts its own attempt, so one call can add two.
			mStatistics.updateFlushAttempts(1.0);
			final long start = System.currentTimeMillis();
			final CountDownLatch latch = new CountDownLatch(1);
			
			mFlushLayer.flushTeltevikEvents(new FlushThread.FlushCallback() {
				
				@Override
				public void onFlushCompleted(boolean success) {
					// The flag stays true until the flush thread calls back, so every flush
					// attempt before then is skipped.
					mIsFlushingToTeltevikServer = false;
					latch.countDown();
					if(success) {
						final long stop = System.currentTimeMillis();
						long timeElapsed = stop - start;
						mStatistics.updateFlushTime(timeElapsed);
						// Only a successful server flush stores its finish time as the last
						// successful analytics flush.
						TeltevikServiceUtils.setLastSuccessAnalyticsFlush(TeltevikAnalyticsService.this, stop);
					}					
				}
			});
		}
		
		if(mIsFlushingAirbreak) {
			Log.v(TAG, "Not flushing Airbreak events since a previous flush is already running");
		}
		else {
			// The error queue has its own flag, so it can flush while a server flush is still
			// running.
			mIsFlushingAirbreak = true;
			mStatistics.updateFlushAttempts(1.0);
			final long start = System.currentTimeMillis();
			final CountDownLatch latch = new CountDownLatch(1);
			
			mFlushLayer.flushErrorEvents(new FlushThread.FlushCallback() {
				
				@Override
				public void onFlushCompleted(boolean success) {
					mIsFlushingAirbreak = false;
					latch.countDown();
					if(success) {
						final long stop = System.currentTimeMillis();
						long timeElapsed = stop - start;
						// The error flush records timing only and does not update the last-success
						// timestamp.
						mStatistics.updateFlushTime(timeElapsed);
					}					
				}
			});
		}
	}
}
