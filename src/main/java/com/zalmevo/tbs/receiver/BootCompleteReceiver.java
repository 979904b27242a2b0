/*
 * After the device boots, re-arms one weekly alarm for each stored programme alarm, because
 * AlarmManager alarms do not survive a reboot. Each row from AlarmDao gives an id, an hour and a
 * minute. The time is placed in Seoul time on the weekday of the stored programme date and wrapped
 * in a PendingIntent for ScheduleReceiver, keyed by the alarm id. Because the key matches,
 * ScheduleReceiver's later re-arming replaces this same alarm. Whatever intent arrives, the
 * receiver also reschedules the auto-app start and end alarms.
 */
package com.zalmevo.tbs.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.service.AutoAppScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

public class BootCompleteReceiver extends BroadcastReceiver {
	private static final String logTag = BootCompleteReceiver.class.getSimpleName();
	private AlarmManager alarmManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the boot action rebuilds programme alarms; any other action reaches just the
		// auto-app rescheduling at the end.
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Log.e(logTag, "tbs boot complete");

			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			AlarmDao alarmDao = new AlarmDao(context).openDatabase();

			JSONArray alarmList = alarmDao.selectAlarmData();
			if (alarmList != null && alarmList.length() > 0) {
				String alarmId = "";
				String hour = "";
				String minute = "";
				for (int i = 0; i < alarmList.length(); i++) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject = alarmList.getJSONObject(i);
						alarmId = jsonObject.getString("ALARM_ID");
						hour = jsonObject.getString("ALARM_HOUR");
						minute = jsonObject.getString("ALARM_MINUTE");
					} catch (JSONException e) {
						Log.e(logTag, "JSONException Occur");
					}
					// Fixed to Asia/Seoul. The calendar starts at now, so hour "7" and minute "30"
					// give 07:30:00.000 Seoul time on the latest day, up to today, that has the
					// weekday of the stored programme date (ALARM_DATE).
					TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
					Calendar calendar = Calendar.getInstance(tz);
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
					calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					// AlarmSchedule is built from the same row, and only the weekday of its start
					// date is used. The loop below steps back at most six days to reach that
					// weekday.
					int weekday = new AlarmSchedule(jsonObject).getStartDate().get(Calendar.DAY_OF_WEEK);
					while (calendar.get(Calendar.DAY_OF_WEEK) != weekday) calendar.add(Calendar.DATE, -1);
					long nextSetAlarm = calendar.getTimeInMillis();

					Intent intentAlarm = new Intent(context, ScheduleReceiver.class);
					intentAlarm.putExtra("alarmId", alarmId);
					intentAlarm.setAction("com.zalmevo.tbs.schedule.action");
					// The alarm id is also the request code, so each programme gets its own
					// PendingIntent, and setting it again updates the alarm instead of adding a
					// second one. An id that is not a number makes parseInt throw
					// NumberFormatException here.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context, Integer.parseInt(alarmId),
							intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						// A time already past is pushed a full week ahead, to that weekday's next slot.
						if (nextSetAlarm < System.currentTimeMillis())
							alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
									nextSetAlarm + AlarmManager.INTERVAL_DAY * 7, pendingIntent);
						else
							alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
									nextSetAlarm, pendingIntent);
					} else {
						// Before API 23 the alarm repeats weekly on its own, which is why
						// ScheduleReceiver re-arms only on API 23 and above.
						if (nextSetAlarm < System.currentTimeMillis())
							alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSetAlarm + AlarmManager.INTERVAL_DAY * 7,
									AlarmManager.INTERVAL_DAY * 7, pendingIntent);
						else
							alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSetAlarm,
									AlarmManager.INTERVAL_DAY * 7, pendingIntent);
					}
				}
			} else {
				Log.e(logTag, "alarm data not exists or id incorrect");
			}

			alarmDao.closeDatabase();
		}
		new AutoAppScheduler(context).scheduleNextEvent();
	}
}
