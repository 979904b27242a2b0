/*
 * Tests alarm scheduling. Alarms stored through AlarmDao for the days around today, in Seoul time,
 * must be armed on their own weekday after a boot broadcast. A delivered schedule action must post
 * notification 100 and arm the alarm again. AutoAppScheduler must set alarms 1001 and 1002 for the
 * auto start and end from PrefStore settings. alarm and assertNextSeoul, from ProgramAlarmsTest,
 * read the armed alarm for an id and check its weekday, hour and minute in Seoul.
 */
package com.zalmevo.tbs.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.AutoAppScheduler;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.zalmevo.tbs.fragment.ProgramAlarmsTest.alarm;
import static com.zalmevo.tbs.fragment.ProgramAlarmsTest.assertNextSeoul;

/** The rules the alarms rest on: the weekday an alarm is armed again on, and the next auto start and end. */
@RunWith(HostRunner.class)
public class AlarmRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    /** The phone with its services. */
    @Before
    public void phone() throws Exception {
        Host.phone();
    }

    /**
     * Moves now by whole days in the Asia/Seoul zone, keeping the time of day.
     */
    private static Calendar seoulDay(int fromToday) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        day.add(Calendar.DATE, fromToday);
        return day;
    }

    private void store(int alarmId, Calendar day, String hour, String minute) throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // The date is formatted in the calendar's zone, so ALARM_DATE is the Seoul date even when
        // the JVM's default zone is on a different day.
        date.setTimeZone(day.getTimeZone());
        new AlarmDao(app).openDatabase().insertAlarmData(new JSONObject().put("ALARM_ID", alarmId).put("ALARM_BROAD_ID", "FM_DAY")
                .put("ALARM_TITLE", "Afternoon Cafe").put("ALARM_HOUR", hour).put("ALARM_MINUTE", minute)
                .put("ALARM_CHANNEL", "FM_CHANNEL").put("ALARM_DATE", date.format(day.getTime())));
    }

    private void deliver(String alarmId) {
        // An explicit intent to ScheduleReceiver carrying the id as a string; idling the main
        // looper lets the receiver run before the checks.
        app.sendBroadcast(new Intent("com.zalmevo.tbs.schedule.action").setClass(app, ScheduleReceiver.class).putExtra("alarmId", alarmId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterABootEachStoredAlarmIsArmedOnItsProgrammesWeekday() throws Exception {
        // Ids 5000 to 5006 for days -3 to +3 cover each weekday exactly once, all at 12:34.
        for (int day = -3; day <= 3; day++) store(5003 + day, seoulDay(day), "12", "34");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int day = -3; day <= 3; day++) {
            assertNextSeoul(alarm(alarmManager, 5003 + day).triggerAtTime, seoulDay(day).get(Calendar.DAY_OF_WEEK), 12, 34);
        }
    }

    @Test
    public void aFiredAlarmShowsItsProgrammeAndIsArmedAgainAWeekLater() throws Exception {
        // the alarm fires at its programme's time, today
        Calendar now = seoulDay(0);
        // The current Seoul hour and minute, so the stored alarm is due right now.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        store(5000, now, String.valueOf(hour), String.valueOf(minute));
        deliver("5000");
        // The alarm's notification is expected under id 100, its text beginning with the stored
        // title.
        Notification notification = shadowOf(notificationManager).getNotification(100);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Afternoon Cafe"));
        // The next firing must fall on the same weekday at the same time.
        assertNextSeoul(alarm(alarmManager, 5000).triggerAtTime, now.get(Calendar.DAY_OF_WEEK), hour, minute);
    }

    @Test
    public void autoStartAndEndFallOnTheNextEnabledDayAtTheSetMinute() {
        // This part works in the JVM's default zone, not in Seoul time.
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DATE, 2);
        inTwoDays.set(Calendar.SECOND, 0);
        inTwoDays.set(Calendar.MILLISECOND, 0);
        PrefStore.setAutoAppEnable(app, true);
        PrefStore.setAutoAppRepeat(app, List.of(inTwoDays.get(Calendar.DAY_OF_WEEK)));
        PrefStore.setAutoStartTime(app, 7, 30);
        // The end time, 6:15, is earlier in the day than the start, 7:30, yet both must fall on
        // the same enabled day two days on.
        PrefStore.setAutoEndTime(app, 6, 15);
        new AutoAppScheduler(app).scheduleNextEvent();
        inTwoDays.set(Calendar.HOUR_OF_DAY, 7);
        inTwoDays.set(Calendar.MINUTE, 30);
        // 1001 holds the start alarm and 1002 the end alarm.
        assertEquals(inTwoDays.getTimeInMillis(), alarm(alarmManager, 1001).triggerAtTime);
        inTwoDays.set(Calendar.HOUR_OF_DAY, 6);
        inTwoDays.set(Calendar.MINUTE, 15);
        assertEquals(inTwoDays.getTimeInMillis(), alarm(alarmManager, 1002).triggerAtTime);

        // today only, at a time already past: the same day next week
        Calendar today = Calendar.getInstance();
        PrefStore.setAutoAppRepeat(app, List.of(today.get(Calendar.DAY_OF_WEEK)));
        // Midnight today has already passed, so with only today's weekday enabled, the next start
        // is seven days on at 00:00.
        PrefStore.setAutoStartTime(app, 0, 0);
        new AutoAppScheduler(app).scheduleNextEvent();
        today.add(Calendar.DATE, 7);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals(today.getTimeInMillis(), alarm(alarmManager, 1001).triggerAtTime);

        // switched off, both are cancelled
        PrefStore.setAutoAppEnable(app, false);
        new AutoAppScheduler(app).scheduleNextEvent();
        // Turning the feature off leaves no alarm under either id.
        assertNull(alarm(alarmManager, 1001));
        assertNull(alarm(alarmManager, 1002));
    }
}
