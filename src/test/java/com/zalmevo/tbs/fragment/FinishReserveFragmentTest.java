/*
 * Drives the finish-reservation screen from the drawer through a full cycle. reserve fills the
 * hour and minute fields and taps the reserve button, and text reads a field back. The test checks
 * the clamp on the minute field, the alarm registered with AlarmManager and the trigger time
 * PrefStore keeps, the countdown on the fields, the cancel path, and the countdown ending, which
 * stops playback and finishes the activity. Finally it opens the main screen again with a stored
 * time that is already past and checks that the screen offers a new reservation.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(HostRunner.class)
public class FinishReserveFragmentTest {

    /**
     * Both fields are read when the instance is created, so they refer to the application that is
     * current for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);

    /**
     * The cast throws ClassCastException if the id names a view that is not an EditText.
     */
    private static String text(View screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void reserve(View screen, String hours, String minutes) {
        ((EditText) screen.findViewById(R.id.edit_hour)).setText(hours);
        ((EditText) screen.findViewById(R.id.edit_minute)).setText(minutes);
        screen.findViewById(R.id.btn_finish_reserve).performClick();
    }

    @Test
    public void theTimerCountsDownToTheFinishThatStopsPlaybackAndClosesTheApp() throws Exception {
        TBSMainActivity main = ProgramScheduleFragmentTest.main();
        DrawerScreen.openMenu(main, R.string.setting_reserve).findViewById(R.id.finish_reserve_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by its tag, so the idle above must first run the work the row
        // click posted.
        View screen = main.getSupportFragmentManager().findFragmentByTag("FinishReserveFragment").getView();

        // minutes over 59 are clamped to 59
        ((EditText) screen.findViewById(R.id.edit_minute)).setText("60");
        // The check follows setText with no idle, so the clamp to 59 and its toast have to happen
        // during setText itself.
        assertEquals("59", text(screen, R.id.edit_minute));
        assertEquals(app.getString(R.string.alarm_finish_time_info_message_2), ShadowToast.getTextOfLatestToast());

        // 0 h 1 min: the finish alarm a minute from now, and the countdown
        long now = System.currentTimeMillis();
        reserve(screen, "0", "1");
        // ProgramAlarmsTest.alarm looks the alarm up by 5500, the same number the PendingIntent
        // check below uses as its request code.
        ScheduledAlarm alarm = ProgramAlarmsTest.alarm(alarmManager, 5500);
        assertEquals("com.zalmevo.tbs.finish.action", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60_000) < 5_000);
        assertEquals(alarm.triggerAtTime, PrefStore.getFinishAlarmRegistTime(app));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_finish_reserve).getVisibility());
        // Three seconds of looper time take the 60 s left down to 57 s. That shows as "00" hours,
        // "00" minutes and a seconds field of at most 57.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00", text(screen, R.id.edit_hour));
        assertEquals("00", text(screen, R.id.edit_minute));
        assertTrue(Integer.parseInt(text(screen, R.id.edit_second)) <= 57);

        // cancel clears it
        screen.findViewById(R.id.btn_finish_reserve_cancel).performClick();
        assertNull(ProgramAlarmsTest.alarm(alarmManager, 5500));
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
        // this proves that the PendingIntent was cancelled as well as the alarm.
        assertNull(PendingIntent.getBroadcast(app, 5500, new Intent("com.zalmevo.tbs.finish.action"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        assertEquals(0, PrefStore.getFinishAlarmRegistTime(app));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_finish_reserve).getVisibility());
        assertEquals("", text(screen, R.id.edit_minute));

        // reserved again, the countdown ends a minute later: playback stops and the app closes
        reserve(screen, "0", "1");
        PlayerService player = main.getPlayerService();
        // 61 rather than 60 seconds lets the countdown run one tick past zero, which leaves time
        // for the stop and the finish to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("00", text(screen, R.id.edit_second));
        assertEquals("", player.getPlayingUrl());
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertTrue(main.isFinishing());

        // the app opened again once the wall clock too is past the stored time: nothing is pending
        PrefStore.setFinishAlarmRegistTime(app, System.currentTimeMillis() - 1000);
        TBSMainActivity again = ProgramScheduleFragmentTest.main();
        DrawerScreen.openMenu(again, R.string.setting_reserve).findViewById(R.id.finish_reserve_setting).performClick();
        // Two seconds of looper time let the new screen load the stored time and decide what to
        // show before it is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = again.getSupportFragmentManager().findFragmentByTag("FinishReserveFragment").getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_finish_reserve).getVisibility());
        assertTrue(screen.findViewById(R.id.edit_hour).isEnabled());
        assertFalse(again.isFinishing());
    }
}
