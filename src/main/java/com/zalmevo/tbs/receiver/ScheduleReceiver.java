/*
 * Runs when a programme alarm goes off. It looks up the alarm row by the id in the intent and
 * shows a notification with the row's title and channel. On API 23 and above it then arms the same
 * alarm again a week later, since an idle-allowed alarm fires only once. The PendingIntent is
 * rebuilt with the same action, receiver and request code that BootCompleteReceiver uses, so it
 * replaces the pending one.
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
import com.zalmevo.tbs.util.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleReceiver extends BroadcastReceiver {
	private static final String logTag = ScheduleReceiver.class.getSimpleName();
	private AlarmManager alarmManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.zalmevo.tbs.schedule.action")) {
			Log.d(logTag, "Alarm Called!");
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			String alarmId = intent.getStringExtra("alarmId");
			Log.d(logTag, "alarmId : " + alarmId);

			String title = "";
			String hour = "";
			String minute = "";
			String channel = "";

			AlarmDao alarmDao = new AlarmDao(context).openDatabase();
			// The query filters on ALARM_ID, and only the first matching row is read.
			JSONArray alarmData = alarmDao.selectAlarmData("ALARM_ID", alarmId);
			if (alarmData != null && alarmData.length() > 0) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject = alarmData.getJSONObject(0);
					title = jsonObject.getString("ALARM_TITLE");
					hour = jsonObject.getString("ALARM_HOUR");
					minute = jsonObject.getString("ALARM_MINUTE");
					channel = jsonObject.getString("ALARM_CHANNEL");
				} catch (JSONException e) {
					Log.e(logTag, "JSONException Occur");
				}

				NotificationHelper.getInstance(context).showScheduleAlarmNotification(title, channel);
			} else {
				Log.e(logTag, "alarm data not exists or id incorrect");
			}

			// API 23+: re-arm the alarm one week later
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
				Calendar calendar = Calendar.getInstance(tz);
				// The time is set on today's date in Seoul. For example, an alarm firing at 21:00
				// on a Monday gives 21:00:00.000 that Monday, and adding seven days below gives
				// the next Monday at 21:00.
				calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
				calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				long nextSetAlarm = calendar.getTimeInMillis();

				Intent intentAlarm = new Intent(context.getApplicationContext(), ScheduleReceiver.class);
				intentAlarm.putExtra("alarmId", alarmId);
				intentAlarm.setAction("com.zalmevo.tbs.schedule.action");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
						Integer.parseInt(alarmId), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSetAlarm + AlarmManager.INTERVAL_DAY * 7, pendingIntent);
			}

			// The database is closed on every path through the action branch, including when no
			// row matched.
			alarmDao.closeDatabase();
		}
	}
}
