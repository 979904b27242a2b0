/*
 * Exercises the finish reservation screen in three steps. Minute input above 59 is clamped. A
 * reservation with empty fields sets a one-hour alarm that counts down and can be cancelled. A
 * one-minute reservation stops the running PlayerService playback and closes the screen.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.fragment.ProgramAlarmsTest;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(HostRunner.class)
public class TBSFinishReserveActivityTest {

    @Test
    public void theDefaultHourCountsDownUntilCancelledAndAMinuteEndsInTheServicesFinish() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        PlayerService player = (PlayerService) Host.services(app, PlayerService.class).get(PlayerService.class);
        TBSFinishReserveActivity screen = Robolectric.setupActivity(TBSFinishReserveActivity.class);
        EditText hour = screen.findViewById(R.id.edit_hour);
        EditText minute = screen.findViewById(R.id.edit_minute);

        minute.setText("75");
        // The entry is clamped as it is set: 75 becomes 59, with the time-info toast shown.
        assertEquals("59", minute.getText().toString());
        assertEquals(app.getString(R.string.alarm_finish_time_info_message_2), ShadowToast.getTextOfLatestToast());

        // empty fields take the hints: one hour
        minute.setText("");
        long now = System.currentTimeMillis();
        screen.findViewById(R.id.btn_finish_reserve).performClick();
        ScheduledAlarm alarm = ProgramAlarmsTest.alarm(alarmManager, 5500);
        // now is read before the click, so the trigger must fall within 5 s of now plus 3,600,000
        // ms, which is one hour.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 3600_000) < 5_000);
        // The stored registration time is the alarm's own trigger time.
        assertEquals(alarm.triggerAtTime, PrefStore.getFinishAlarmRegistTime(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds in, 3598 s remain, which is 59 min 58 s, so the fields show hours "00" and
        // whole minutes "59".
        assertEquals("00", hour.getText().toString());
        assertEquals("59", minute.getText().toString());

        screen.findViewById(R.id.btn_finish_reserve_cancel).performClick();
        // Cancelling removes the alarm, resets the stored time to 0 and shows the reserve button
        // again.
        assertNull(ProgramAlarmsTest.alarm(alarmManager, 5500));
        assertEquals(0, PrefStore.getFinishAlarmRegistTime(app));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_finish_reserve).getVisibility());

        // one minute: at its end the player service stops playing and closes the screens
        player.playRadio();
        assertFalse(player.getPlayingUrl().isEmpty());
        // With 0 hours and 1 minute, the alarm falls 60 s ahead, and the 61 s idle below passes it
        // by one second.
        hour.setText("0");
        minute.setText("1");
        screen.findViewById(R.id.btn_finish_reserve).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("", player.getPlayingUrl());
        // The service stopped itself and the reservation screen is finishing.
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertTrue(screen.isFinishing());
    }
}
