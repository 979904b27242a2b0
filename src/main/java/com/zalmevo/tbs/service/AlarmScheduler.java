/*
 * Wraps the system AlarmManager to fire or cancel a PendingIntent at a wall-clock time, using the
 * most precise alarm call the device's API level offers.
 */
package com.zalmevo.tbs.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AlarmScheduler {
	private AlarmManager alarmManager;

	public AlarmScheduler(Context context) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public void cancelTask(PendingIntent ops) {
		Log.d("SchedulingManager", "Cancel schedule: " + ops.toString());
		alarmManager.cancel(ops);
	}

	/**
	 * timeInMillis is epoch milliseconds, and RTC_WAKEUP wakes the device. From M the alarm also
	 * fires in Doze; from KitKat up to M, setExact avoids the inexact batching that plain set()
	 * gets from KitKat on.
	 */
	public void scheduleTask(PendingIntent ops, long timeInMillis) {
		Log.d("SchedulingManager", "Schedule: " + ops.toString() + " --> at: " + timeInMillis);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, ops);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, ops);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, ops);
		}
	}
}
