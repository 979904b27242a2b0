/*
 * Sets the reservation settings on the screen opened from the drawer, then follows them into exact
 * alarms and what those alarms do when fired. The overlay permission is granted first through the
 * system settings round trip, because the auto-start switch stays hidden until then. The test then
 * sets the times and days and checks the stored preferences. Leaving the screen sets the alarms
 * found under 1001 and 1002. Firing the first posts notification 101, starts LauncherActivity and
 * sets the next start; firing the second ends playback and closes the main activity.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.LauncherActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(HostRunner.class)
public class ReservationSettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the application's AlarmManager, the one the app sets alarms on, so its shadow lists
     * them.
     */
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);

    /**
     * Opens the time dialog by tapping the row and confirms the new time; the latest dialog must
     * be that picker.
     */
    private static void pickTime(View row, int hour, int minute) {
        row.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Asserts a trigger time within the coming week, on Saturday or Sunday at this minute of the device's zone. */
    private static void assertNextWeekend(long trigger, int hour, int minute) {
        // The calendar uses the default zone, so the day and minute are checked as the device
        // shows them.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(trigger);
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // The trigger falls on a whole minute, with seconds and milliseconds at zero.
        assertEquals(0, trigger % 60_000L);
        // The trigger must be strictly after now and at most seven days ahead, so it is the next
        // occurrence and not a time already passed.
        assertTrue(trigger > System.currentTimeMillis() && trigger <= System.currentTimeMillis() + Duration.ofDays(7).toMillis());
    }

    @Test
    public void storedSettingsSetTheNextStartAndEndAlarmsThatStartTheAppAndEndItsPlayback() throws Exception {
        TBSMainActivity main = ProgramScheduleFragmentTest.main();
        View screen = DrawerScreen.openMenu(main, R.string.setting_reserve);
        View overlayPrompt = screen.findViewById(R.id.app_draw_overlay_permission_view);
        View autoSwitch = screen.findViewById(R.id.switch_auto_app);
        assertEquals(View.VISIBLE, overlayPrompt.getVisibility());
        assertEquals(View.GONE, autoSwitch.getVisibility());

        // the user allows the overlay in the system screen that the prompt opens
        overlayPrompt.performClick();
        // The prompt opens the overlay settings for a result, and canDrawOverlays is made true
        // before that result is delivered, which is when the screen checks again.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, overlayPrompt.getVisibility());
        assertEquals(View.VISIBLE, autoSwitch.getVisibility());

        // on, 07:30 to 23:00, weekends only
        autoSwitch.performClick();
        pickTime(screen.findViewById(R.id.layout_start_time), 7, 30);
        pickTime(screen.findViewById(R.id.layout_end_time), 23, 0);
        // Opens the repeat days. Tapping the first five buttons leaves only Sunday and Saturday
        // stored, so those five started selected; the label lists Sunday first, in the same order
        // as the stored days.
        screen.findViewById(R.id.layout_repeat).performClick();
        ViewGroup days = screen.findViewById(R.id.layout_days_selected);
        for (int i = 0; i < 5; i++) days.getChildAt(i).performClick();
        assertEquals("07:30", ((TextView) screen.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("23:00", ((TextView) screen.findViewById(R.id.tv_end_time)).getText().toString());
        assertEquals("일,토", ((TextView) screen.findViewById(R.id.tv_repeat)).getText().toString());
        assertTrue(PrefStore.isAutoAppEnable(app));
        assertEquals(Arrays.asList(Calendar.SUNDAY, Calendar.SATURDAY), PrefStore.getAutoAppRepeat(app));

        // leaving the screen sets the next exact alarms
        main.getSupportFragmentManager().findFragmentByTag("ReservationSettingsFragment").getView()
                .findViewById(R.id.img_btn_back).performClick();
        // After Back, a second of looper time lets the alarms be set before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScheduledAlarm start = ProgramAlarmsTest.alarm(alarmManager, 1001);
        assertNextWeekend(start.triggerAtTime, 7, 30);
        assertNextWeekend(ProgramAlarmsTest.alarm(alarmManager, 1002).triggerAtTime, 23, 0);

        // the start alarm: its notification and the launcher, and the next start is set
        shadowOf(alarmManager).fireAlarm(start);
        // Idling runs the alarm's work, so the notification and the launcher start exist before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101) != null);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launched.getComponent().getClassName());
        // Alarm 1001 is read again, and after firing it must point to a later weekend time of
        // 07:30.
        assertNextWeekend(ProgramAlarmsTest.alarm(alarmManager, 1001).triggerAtTime, 7, 30);

        // the end alarm ends the app's playback and closes it
        PlayerService player = main.getPlayerService();
        shadowOf(alarmManager).fireAlarm(ProgramAlarmsTest.alarm(alarmManager, 1002));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty playing URL and stopSelf show that the service ended playback itself.
        assertEquals("", player.getPlayingUrl());
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertTrue(main.isFinishing());
    }
}
