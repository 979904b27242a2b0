/*
 * Checks the schedule screen opened for the TV channel. Its week loads from the server, and a
 * weekday picked in a dialog replaces the day shown. Reserving a programme sets an alarm and a
 * database row, and a second tap removes both. The eFM button then loads a third channel's week.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.fragment.ProgramAlarmsTest;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.model.AlarmSchedule;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class TBSScheduleActivityTest {

    @Test
    public void itsChannelsWeekdayShowsAndAReservationFallsOnTheProgrammesOwnDayUntilRemoved() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        TBSScheduleActivity screen = Robolectric.buildActivity(TBSScheduleActivity.class,
                TBSScheduleActivity.makeIntent(app, MediaType.TV_CHANNEL)).setup().get();
        ListView list = screen.findViewById(R.id.list_schedule);
        assertTrue(Host.waitFor(() -> Screens.texts(list).contains("City Documentary"), 10000));
        // The TV button is selected, and the request for CH_B's week returned a non-empty JSON
        // array.
        assertTrue(screen.findViewById(R.id.btn_schedule_tv).isSelected());
        assertTrue(new JSONArray(Host.requests("reqId=CBG001S&channel=CH_B")).length() > 0);

        // the weekday picker: three days from today
        int day = ProgramAlarmsTest.otherDay();
        screen.findViewById(R.id.btn_schedule_weekday).performClick();
        // The dialog lists week_array, so the index day both picks the item and names the text the
        // button must then show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(day);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.week_array)[day], ((Button) screen.findViewById(R.id.btn_schedule_weekday)).getText().toString());
        int first = list.getFirstVisiblePosition();
        // The first visible row's programme is kept so it can be compared with the alarm and the
        // row the tap creates.
        AlarmSchedule programme = (AlarmSchedule) list.getItemAtPosition(first);
        assertTrue(Screens.texts(list).contains("TV Morning Live"));

        list.getChildAt(0).findViewById(R.id.tv_schedule_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.schedule_alarm_regist_complete_message), ShadowToast.getTextOfLatestToast());
        // The alarm must fall on the picked weekday at the programme's start hour and minute.
        ProgramAlarmsTest.assertNextSeoul(ProgramAlarmsTest.alarm(alarmManager, 5000).triggerAtTime, ProgramAlarmsTest.dayOfWeek(day),
                Integer.parseInt(programme.getStartTimeHour()), Integer.parseInt(programme.getStartTimeMinute()));
        JSONArray rows = new AlarmDao(app).openDatabase().selectAlarmData();
        // The stored ALARM_DATE is the programme's own date.
        assertEquals(programme.getDate(), rows.getJSONObject(0).getString("ALARM_DATE"));

        // toggled again, the reservation goes
        TextView toggle = list.getChildAt(first - list.getFirstVisiblePosition()).findViewById(R.id.tv_schedule_alarm);
        // The row is found again by first minus the first visible position, so a scroll since then
        // still hits it, and its toggle now reads action_un_reserve.
        assertEquals(app.getString(R.string.action_un_reserve), toggle.getText().toString());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap cancels the alarm and deletes the database row.
        assertNull(ProgramAlarmsTest.alarm(alarmManager, 5000));
        assertEquals(0, new AlarmDao(app).openDatabase().selectAlarmData().length());

        // the eFM button fetches that channel's week
        screen.findViewById(R.id.btn_schedule_efm).performClick();
        assertTrue(Host.waitFor(() -> Screens.texts(list).contains("eFM All Day"), 10000));
        // The server now also has CBG001S requests for channel CH_E.
        assertTrue(new JSONArray(Host.requests("reqId=CBG001S&channel=CH_E")).length() > 0);
    }
}
