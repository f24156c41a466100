package com.teltevik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Schedules the alarms that wake the sync service (see WakefulIntentService.scheduleAlarms).
 */
public interface AlarmListener {

	void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);
}
