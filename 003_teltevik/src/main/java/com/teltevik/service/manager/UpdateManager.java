/*
 * Starts periodic syncing by giving the alarm listener to WakefulIntentService so that it
 * schedules the repeating alarm.
 */
package com.teltevik.service.manager;

import android.content.Context;

import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.WakefulIntentService;

/**
 * Starts the scheduled syncs with the backend.
 */
public class UpdateManager {

	public static void startUpdates(Context context) {
		WakefulIntentService.scheduleAlarms(new TeltevikAlarmListener(), context);
	}
}
