/*
 * Tests the programme alarms set from the FM and TV schedule screens. Toggling a schedule row
 * stores a row through AlarmDao and registers an AlarmManager alarm. The alarm's PendingIntent
 * targets ScheduleReceiver and uses the alarm id as request code, starting at 5000. Firing it
 * posts notification 100, whose tap opens the intro on the programme's channel. The tests also
 * check the per-channel list in the reservation settings and re-arming after a reboot. The helpers
 * compute weekdays in Seoul time and run the main looper after each click, because the list rows
 * and dialogs update through posted work.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSIntroActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.receiver.ScheduleReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(HostRunner.class)
public class ProgramAlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);

    /** The alarm that the system holds for this request code, or null. */
    public static ScheduledAlarm alarm(AlarmManager alarmManager, int requestCode) {
        // Alarms set without a PendingIntent have a null operation and are skipped.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matches on the PendingIntent's request code, which the tests expect to equal the
            // stored ALARM_ID.
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    /** Asserts a trigger time within the coming week on this Seoul weekday and time. */
    public static void assertNextSeoul(long trigger, int dayOfWeek, int hour, int minute) {
        // Seoul time zone, so the weekday and time checks do not depend on the machine's zone.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        at.setTimeInMillis(trigger);
        assertEquals(dayOfWeek, at.get(Calendar.DAY_OF_WEEK));
        // Compared as minutes of the day, e.g. 6:00 gives 360 on both sides.
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // Strictly after now and at most seven days ahead, so it must be the next occurrence, not
        // a past or later one.
        assertTrue(trigger > System.currentTimeMillis() && trigger <= System.currentTimeMillis() + Duration.ofDays(7).toMillis());
    }

    /** Monday-first index (as the day buttons) of the day three days after today in Seoul. */
    public static int otherDay() {
        int today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, and (today+5)%7 turns it into a Monday-first
        // index (Monday 2 becomes 0, Sunday 1 becomes 6); adding 3 mod 7 moves three days on, e.g.
        // Friday 6 gives 4, then (4+3)%7=0, Monday.
        return ((today + 5) % 7 + 3) % 7;
    }

    /** Calendar.DAY_OF_WEEK of a Monday-first day index. */
    public static int dayOfWeek(int index) {
        // The inverse mapping: index 0 gives 2, Monday, and index 6 gives Sunday.
        return index == 6 ? Calendar.SUNDAY : index + 2;
    }

    /** The FM schedule of one day of the week, opened by the FM tab's schedule button. */
    private ListView schedule(TBSMainActivity main, int day) throws Exception {
        // Opens the schedule, then picks the day with the Monday-first day button at that index.
        main.findViewById(R.id.image_schedule).performClick();
        ListView list = ProgramScheduleFragmentTest.scheduleList(main);
        ((ViewGroup) main.findViewById(R.id.layout_days_selected)).getChildAt(day).performClick();
        // One second of looper time lets the chosen day's schedule fill the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list;
    }

    private static TextView toggle(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView only has children for visible rows, so the position is made relative to the
        // first visible one and must be on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.tv_schedule_alarm);
    }

    private static void tap(ListView list, int position) {
        toggle(list, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Confirms the latest dialog with its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray rows() {
        // A fresh DAO opened on each call returns the rows stored at that moment.
        return new AlarmDao(app).openDatabase().selectAlarmData();
    }

    /** A reboot: the system forgets the app's alarms and pending intents. */
    private void reboot() {
        // Both the alarm and its PendingIntent are cancelled, so the app can find neither, as
        // after a real reboot.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
            alarm.operation.cancel();
        }
    }

    @Test
    public void rowToggleRegistersTheAlarmWhoseNotificationOpensTheIntroOnItsChannel() throws Exception {
        TBSMainActivity main = ProgramScheduleFragmentTest.main();
        // A day three days ahead keeps the programme's start in the future and within the week
        // that assertNextSeoul allows.
        int day = otherDay();
        ListView list = schedule(main, day);
        // Row 1's AlarmSchedule supplies the expected date, start time and title.
        AlarmSchedule programme = (AlarmSchedule) list.getItemAtPosition(1);

        tap(list, 1);
        assertEquals(app.getString(R.string.schedule_alarm_regist_complete_message), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.action_un_reserve), toggle(list, 1).getText().toString());
        assertEquals(1, rows().length());
        // The first reservation gets id 5000.
        assertEquals("5000", rows().getJSONObject(0).getString("ALARM_ID"));
        assertEquals(programme.getDate(), rows().getJSONObject(0).getString("ALARM_DATE"));
        // The request code equals the stored ALARM_ID, so the alarm can be found by id.
        ScheduledAlarm alarm = alarm(alarmManager, 5000);
        assertEquals(ScheduleReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm fires at the programme's start on that weekday, in Seoul time.
        assertNextSeoul(alarm.triggerAtTime, dayOfWeek(day), Integer.parseInt(programme.getStartTimeHour()), Integer.parseInt(programme.getStartTimeMinute()));

        // the system delivers it: the notification opens the intro on the programme's channel
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(programme.getTitle()));
        // Sending the content intent stands in for a tap; the started activity is read back below.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(TBSIntroActivity.class.getName(), tapped.getComponent().getClassName());
        // A programme from the FM schedule opens the intro with startChannel "FM_CHANNEL".
        assertEquals("FM_CHANNEL", tapped.getStringExtra("startChannel"));

        // toggling again removes it after the confirm dialog
        tap(list, 1);
        confirm();
        assertNull(alarm(alarmManager, 5000));
        assertEquals(0, rows().length());
        assertEquals(app.getString(R.string.action_reserve), toggle(list, 1).getText().toString());
    }

    @Test
    public void reservationSettingsListTheAlarmsPerChannelAndRemoveOne() throws Exception {
        TBSMainActivity main = ProgramScheduleFragmentTest.main();
        // Index 6 is Sunday, and row 1 there is reserved first, so its id is 5000.
        ListView list = schedule(main, 6);
        tap(list, 1);
        main.findViewById(R.id.btn_schedule_tv).performClick();
        // The TV schedule loads asynchronously; its row 0 is then reserved as 5001.
        assertTrue(Host.waitFor(() -> Screens.texts(list).contains("City Documentary"), 10000));
        tap(list, 0);
        // Back leaves the schedule screen before the settings are opened from the drawer.
        main.getSupportFragmentManager().findFragmentByTag("ProgramScheduleFragment").getView().findViewById(R.id.img_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View settings = DrawerScreen.openMenu(main, R.string.setting_reserve);
        settings.findViewById(R.id.alarm_reserve_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getSupportFragmentManager().findFragmentByTag("AlarmProgramFragment").getView();
        ListView alarms = screen.findViewById(R.id.list_program_alarm);
        // The FM tab lists only the FM alarm, with its weekday shown as "(일)".
        assertEquals(1, alarms.getCount());
        assertTrue(Screens.texts(alarms).contains("Weekend Morning"));
        assertTrue(Screens.texts(alarms).contains("(일)"));
        screen.findViewById(R.id.btn_schedule_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The TV tab likewise lists just its own alarm.
        assertEquals(1, alarms.getCount());
        assertTrue(Screens.texts(alarms).contains("City Documentary"));

        // Deleting the TV alarm leaves that tab empty, while the FM alarm and its row stay.
        alarms.getChildAt(0).findViewById(R.id.image_delete_alarm).performClick();
        confirm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_data).getVisibility());
        assertNull(alarm(alarmManager, 5001));
        assertNotNull(alarm(alarmManager, 5000));
        assertEquals(1, rows().length());
    }

    @Test
    public void aBootAndTheMainScreenArmTheStoredAlarmsAgainOnTheirWeekdays() throws Exception {
        TBSMainActivity main = ProgramScheduleFragmentTest.main();
        int day = otherDay();
        ListView list = schedule(main, day);
        // One alarm on the day three days ahead, then, once Sunday is selected, a second one on
        // Sunday's row 2.
        tap(list, 1);
        ((ViewGroup) main.findViewById(R.id.layout_days_selected)).getChildAt(6).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(list, 2);

        // After the simulated reboot, the boot broadcast must register both stored alarms again.
        reboot();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Expects 6:00 on the chosen weekday for 5000 and 9:00 on Sunday for 5001.
        assertNextSeoul(alarm(alarmManager, 5000).triggerAtTime, dayOfWeek(day), 6, 0);
        assertNextSeoul(alarm(alarmManager, 5001).triggerAtTime, Calendar.SUNDAY, 9, 0);

        // missing alarms whose programme is still ahead are registered again when the main screen starts
        reboot();
        // After DrawerScreen.again(), every stored alarm whose start is still ahead is expected
        // back at exactly that start.
        DrawerScreen.again();
        for (int i = 0; i < rows().length(); i++) {
            AlarmSchedule stored = new AlarmSchedule(rows().getJSONObject(i));
            long start = stored.getStartDate().getTimeInMillis();
            ScheduledAlarm again = alarm(alarmManager, stored.getAlarmId());
            // An alarm at the stored start when the start is in the future, and none when it has
            // passed.
            assertEquals(start > System.currentTimeMillis() ? (Long) start : null, again == null ? null : again.triggerAtTime);
        }
    }

    @Test
    public void alarmIdsStayDistinctAfterOneIsRemoved() throws Exception {
        TBSMainActivity main = ProgramScheduleFragmentTest.main();
        ListView first = schedule(main, 6);
        // Rows 0 and 1 take ids 5000 and 5001; row 0's alarm is then removed after the confirm
        // dialog.
        tap(first, 0);
        tap(first, 1);
        tap(first, 0);
        confirm();
        // reopened, two more
        main.getSupportFragmentManager().findFragmentByTag("ProgramScheduleFragment").getView().findViewById(R.id.img_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The schedule is reopened so the toggles reflect the stored state.
        ListView list = schedule(main, 6);
        tap(list, 0);
        tap(list, 2);

        assertEquals(3, rows().length());
        // Three alarms remain only if the new ids did not repeat 5001. Setting an alarm with an
        // equal PendingIntent replaces the existing one, so a reused id would leave fewer.
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation != null && shadowOf(alarm.operation).getRequestCode() >= 5000).count());
        // All three reserved rows show the un-reserve label.
        for (int position = 0; position < 3; position++) {
            assertEquals(app.getString(R.string.action_un_reserve), toggle(list, position).getText().toString());
        }
    }
}
