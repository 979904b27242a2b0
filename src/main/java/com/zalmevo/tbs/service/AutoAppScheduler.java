/*
 * Computes and arms the auto-app start and end alarms from the preferences in PrefStore. For the
 * stored start time and the stored end time, scheduleNextEvent finds the next moment that falls on
 * an enabled repeat day. It then schedules that moment through AlarmScheduler, or cancels the
 * alarm when no such moment exists. Each auto-app receiver calls it again after firing, so
 * occurrences are chained one at a time.
 */
package com.zalmevo.tbs.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.zalmevo.tbs.receiver.AutoAppEndReceiver;
import com.zalmevo.tbs.receiver.AutoAppStartReceiver;
import com.zalmevo.tbs.util.PrefStore;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoAppScheduler {

	public static final String START_ACTION = "com.zalmevo.tbs.AutoAppManager.START";
	public static final String END_ACTION = "com.zalmevo.tbs.AutoAppManager.END";
	private final AlarmScheduler alarmScheduler;
	private final Context context;

	public AutoAppScheduler(Context context) {
		this.context = context;
		alarmScheduler = new AlarmScheduler(this.context);
	}

	// next time at timeOfDay that falls on an enabled repeat day,
	// or null if auto app is off or no such time within the coming week
	private Calendar nextAlarmTime(Pair<Integer, Integer> timeOfDay) {
		if (!PrefStore.isAutoAppEnable(context)) {
			return null;
		}

		// Days are matched against Calendar.DAY_OF_WEEK values, so the stored list must use the
		// same numbering, where Sunday is 1.
		List<Integer> validDay = PrefStore.getAutoAppRepeat(context);
		if (validDay.isEmpty()) {
			return null;
		}

		Calendar cur = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, timeOfDay.first);
		next.set(Calendar.MINUTE, timeOfDay.second);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);

		// check if this day is valid
		for (int i = 0; i < 8; i++) {
			if (validDay.contains(next.get(Calendar.DAY_OF_WEEK)) && next.getTimeInMillis() > cur.getTimeInMillis()) {
				return next;
			}
			next.setTimeInMillis(next.getTimeInMillis() + TimeUnit.DAYS.toMillis(1L));
		}

		// no valid time in week
		return null;
	}

	private PendingIntent createPendingIntent(String action, Class receiverClass, int id) {
		Intent intent = new Intent(context, receiverClass);
		intent.setAction(action);
		// FLAG_CANCEL_CURRENT discards an earlier PendingIntent with the same id, so the fixed ids
		// 1001 and 1002 each keep a single slot, one for start and one for end.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void scheduleNextEvent() {
		Calendar startCal = nextAlarmTime(PrefStore.getAutoStartTime(context));
		Calendar endCal = nextAlarmTime(PrefStore.getAutoEndTime(context));

		PendingIntent startIntent = createPendingIntent(START_ACTION, AutoAppStartReceiver.class, 1001);
		if (startCal != null) {
			alarmScheduler.scheduleTask(startIntent, startCal.getTimeInMillis());
		} else {
			alarmScheduler.cancelTask(startIntent);
		}

		PendingIntent endIntent = createPendingIntent(END_ACTION, AutoAppEndReceiver.class, 1002);
		if (endCal != null) {
			alarmScheduler.scheduleTask(endIntent, endCal.getTimeInMillis());
		} else {
			alarmScheduler.cancelTask(endIntent);
		}
	}

	public void cancelScheduleEvent() {
	}
}
