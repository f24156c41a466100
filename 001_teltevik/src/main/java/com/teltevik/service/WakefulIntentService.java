package com.teltevik.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Used for wake locking the cpu whenever we need to perform some work on our service.
 */
abstract public class WakefulIntentService extends IntentService {

	private static final String TAG = "WakefulIntentService";
	/**
	 * One lock for the whole process, shared by all senders and service instances. It is created
	 * lazily in getLock.
	 */
	private static volatile PowerManager.WakeLock lockStatic = null;

	/**
	 * @param name
	 *            Service name
	 */
	public WakefulIntentService(String name) {
		super(name);
		// If the process dies while an intent is being handled, the system redelivers that intent.
		setIntentRedelivery(true);
	}

	/**
	 * Part of the Service lifecycle
	 * 
	 * @see android.app.Service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			PowerManager.WakeLock lock = getLock(this.getApplicationContext());
			// Acquires for every intent, also while an earlier one holds the lock. Each acquire
			// here is matched by the release in onHandleIntent.
			lock.acquire();
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught Exception in onStartCommand", ex);
		}

		super.onStartCommand(intent, flags, startId);

		// Keeps redelivery on for every start, matching setIntentRedelivery above.
		return (START_REDELIVER_INTENT);
	}

	/**
	 * Part of the Service lifecycle
	 * 
	 * @see android.app.Service
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		try {

			// The config must be initialised before any intent is handled, since doWakefulWork
			// reads TeltevikPrivateConfig.getInstance. Failures are only logged so the service
			// still starts.
			if (!TeltevikPrivateConfig.isInit(true)) {
				TeltevikPrivateConfig.init(getApplicationContext(), true);
			}
		} catch (Exception e) {
			Log.e(true, TAG, "Error creating service", e);
		}
	}

	/**
	 * Part of the IntentService lifecycle
	 * 
	 * @see android.app.IntentService
	 */
	@Override
	final protected void onHandleIntent(Intent intent) {
		// Final so subclasses cannot bypass the release in finally. IntentService calls this on
		// its single worker thread, one intent at a time.
		try {
			doWakefulWork(intent);
		} catch (Exception e) {
			Log.e(true, TAG, "Error handling intent", e);
		} finally {
			PowerManager.WakeLock lock = getLock(this.getApplicationContext());

			// Releasing a reference-counted lock that is not held throws a RuntimeException, hence
			// the check.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	/**
	 * This method is called from onHandleIntent in the correct wake state and
	 * thread. The implementing class just needs to implement the work, if any,
	 * that it needs to do.
	 */
	abstract protected void doWakefulWork(Intent intent);

	/**
	 * Synchronized so concurrent first callers create a single lock.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					TAG);
			// Every acquire needs its own release. The CPU stays awake until the count returns to
			// zero.
			lockStatic.setReferenceCounted(true);
		}

		return (lockStatic);
	}

	/**
	 * Sends the work of an intent to a WakefulIntentService Service
	 * 
	 * @param context
	 *            The context
	 * @param intent
	 *            Intent with work for the WakefulIntentService
	 * 
	 */
	public static void sendWakefulWork(Context context, Intent intent) {
		// Keeps the CPU awake only until startService returns. onStartCommand takes its own hold
		// for the actual work.
		getLock(context.getApplicationContext()).acquire();

		try {
			context.startService(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(context.getApplicationContext());
			if (lock.isHeld()) {
				lock.release();
			}

		}
	}

	/**
	 * Sends the work to a WakefulIntentService Service
	 * 
	 * @param context
	 *            The context
	 * @param classService
	 *            class of the service to be delivered
	 * @param fromAlarm
	 *            True if this method is called from the AlarmManager, false if
	 *            it is called from the application.
	 */
	public static void sendWakefulWork(Context context, Class<?> classService, boolean fromAlarm) {
		Log.i(TAG, "Starting request. From alarm=" + fromAlarm);
		Intent intent = new Intent(context, classService);

		// Mark requests from the app so the service can tell them apart from
		// the scheduled alarms
		if (!fromAlarm) {
			intent.setAction(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER);
		}

		sendWakefulWork(context, intent);
	}

	/**
	 * Creates a PendingIntent for the AlarmReceiver and lets the listener
	 * schedule the alarms with it.
	 * 
	 * @param listener
	 *            Supplied AlarmListener
	 * @param context
	 *            The context
	 */
	public static void scheduleAlarms(AlarmListener listener, Context context) {

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(context, AlarmReceiver.class);
		// Request code 0 with no flags yields the same PendingIntent for AlarmReceiver on repeated
		// calls.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		Log.i(TAG, "Scheduling alarm");
		listener.scheduleAlarms(mgr, pi, context);
	}

}
