package com.teltevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the scheduled alarm and sends the sync work to the service.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new TeltevikAlarmListener().sendWakefulWork(context, true);
	}
}
