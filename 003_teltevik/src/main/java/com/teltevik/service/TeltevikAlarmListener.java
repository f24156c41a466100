/*
 * Schedules a repeating, inexact wake-up alarm at the configured interval, and on each wake checks
 * the sync policy in TeltevikServiceUtils before passing work to WakefulIntentService. When no
 * sync is due it only logs the reason.
 */
package com.teltevik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Wakes the sync service every syncAlarmScheduleInterval, and starts it when the sync policy of
 * TeltevikServiceUtils says a sync is due.
 */
public class TeltevikAlarmListener implements AlarmListener {

	private static final String TAG = "TeltevikAlarmListener";

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
		long interval = TeltevikPrivateConfig.getInstance().syncAlarmScheduleInterval;
		// The first alarm fires one interval from now. The elapsed-realtime clock keeps counting
		// while the device sleeps and wakes it, and an inexact alarm lets the system batch it.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
	}

	public void sendWakefulWork(Context context, boolean fromAlarm) {
		if (TeltevikServiceUtils.shouldPerformSync(context)) {
			// fromAlarm is only passed on to the service and into the log line.
			WakefulIntentService.sendWakefulWork(context, TeltevikIntentService.class, fromAlarm);
		} else {
			Log.i(TAG, "No sync needed now. From alarm=" + fromAlarm);
		}
	}
}
