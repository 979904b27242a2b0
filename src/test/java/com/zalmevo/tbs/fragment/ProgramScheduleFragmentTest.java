/*
 * Drives the schedule screen of the main activity against the local host through the schedule
 * button, the day buttons, the TV button, the drawer's TV sub-button and a screen built directly
 * for the EFM channel. Each step taps a view and lets the main looper run, then checks what the
 * list shows and which request reached the host. The order of taps matters because each check
 * reads the list that the tap before it left behind. main() and scheduleList() also serve
 * ReservationSettingsFragmentTest, which needs the same main screen.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(HostRunner.class)
public class ProgramScheduleFragmentTest {

    /**
     * The main screen as the user reaches it: taps put the device in touch mode (lists keep no
     * selected row), and the stored ad setting plays the station without an audio ad first.
     */
    static TBSMainActivity main() throws Exception {
        Host.server();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Host.phone();
        // Both on-air entries are set to NONE, so neither the FM nor the TV station waits for an
        // audio ad before it plays.
        PrefStore.setDiloAdSetting(RuntimeEnvironment.getApplication(), "{\"FM_ONAIR\":{\"dilo_ad_run\":\"NONE\"},\"TV_ONAIR\":{\"dilo_ad_run\":\"NONE\"}}");
        return DrawerScreen.again();
    }

    /** The schedule list on the child screen, once the stand-in's week has been shown. */
    static ListView scheduleList(TBSMainActivity main) throws Exception {
        // Waits up to 10 seconds for the list to exist and hold at least one row. It then runs the
        // looper one more second so any scroll to the on-air row has been applied before callers
        // read visible positions.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.list_schedule) != null
                && ((ListView) main.findViewById(R.id.list_schedule)).getCount() > 0, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.list_schedule);
    }

    @Test
    public void channelAndDayButtonsShowTheStandInsWeekScrolledToTheProgrammeOnAir() throws Exception {
        TBSMainActivity main = main();
        // The host is reset after main() has loaded and before the schedule tap, so the
        // requested() checks below are judged from this point on.
        Host.reset();
        main.findViewById(R.id.image_schedule).performClick();
        ListView list = scheduleList(main);
        assertTrue(Host.requested("reqId=CBG001S&channel=CH_A"));

        // today (Seoul) is selected, and the row on air now is on screen
        ViewGroup days = main.findViewById(R.id.layout_days_selected);
        // Maps Calendar.DAY_OF_WEEK, where Sunday is 1, onto a Monday-first row of buttons: Monday
        // 2 gives (2+5)%7 = 0, Saturday 7 gives 5 and Sunday 1 gives 6.
        assertTrue(days.getChildAt((Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).get(Calendar.DAY_OF_WEEK) + 5) % 7).isSelected());
        // The Seoul time is formatted as a four-digit HHmm string so that plain string comparison
        // orders times; at 14:05 it is "1405".
        String now = new SimpleDateFormat("HHmm", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("Asia/Seoul")); }}.format(new Date());
        int onAir = -1;
        for (int i = 0; i < list.getCount(); i++) {
            AlarmSchedule item = (AlarmSchedule) list.getItemAtPosition(i);
            String start = item.getStartTimeHour() + item.getStartTimeMinute();
            // A row is on air when its start is at or before now and now is before its end, with
            // an end of "0000" counting as running to midnight; the last matching row wins.
            if (start.compareTo(now) <= 0 && (now.compareTo(item.getEndTime()) < 0 || item.getEndTime().equals("0000"))) onAir = i;
        }
        // The on-air row must be the first visible one, unless it lies further down and the list
        // is already scrolled to its last row, so that row cannot reach the top.
        assertTrue(onAir == list.getFirstVisiblePosition()
                || onAir > list.getFirstVisiblePosition() && list.getLastVisiblePosition() == list.getCount() - 1);

        // Saturday and Monday of the Seoul week: the weekend and the weekday morning show
        days.getChildAt(5).performClick();
        // After each day tap the looper runs for a second so the list is refilled before its texts
        // are read; index 5 is Saturday and index 0 is Monday.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screens.texts(list).contains("Weekend Morning"));
        assertTrue(days.getChildAt(5).isSelected());
        days.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screens.texts(list).contains("굿모닝 서울"));
        // Monday's list must no longer hold the weekend programme, which shows the list was
        // replaced rather than added to.
        assertFalse(Screens.texts(list).contains("Weekend Morning"));

        // the TV button fetches the TV week
        main.findViewById(R.id.btn_schedule_tv).performClick();
        // The TV week needs a new request to the host, so this waits on the text rather than on
        // one looper pass.
        assertTrue(Host.waitFor(() -> Screens.texts(list).contains("City Documentary"), 10000));
        assertTrue(Host.requested("reqId=CBG001S&channel=CH_B"));

        // the drawer's schedule row opens it on TV through its sub-button
        main.getSupportFragmentManager().findFragmentByTag("ProgramScheduleFragment").getView().findViewById(R.id.img_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sub-button on the drawer's schedule row opens the screen already set to TV, which
        // the selected TV button confirms.
        DrawerScreen.menuRow(main, R.string.menu_schedule).findViewById(R.id.img_btn_sub_tv).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.list_schedule) != null
                && Screens.texts(main.findViewById(R.id.list_schedule)).contains("City Documentary"), 10000));
        assertTrue(main.findViewById(R.id.btn_schedule_tv).isSelected());

        // made for the EFM channel, it shows the EFM week
        ProgramScheduleFragment efm = ProgramScheduleFragment.newInstance(MediaType.EFM_CHANNEL);
        // The channel given to newInstance decides which week is requested, as the CH_E query
        // checked below shows.
        main.showChildScreen(efm);
        assertTrue(Host.waitFor(() -> efm.getView() != null
                && Screens.texts(efm.getView().findViewById(R.id.list_schedule)).contains("eFM All Day"), 10000));
        assertTrue(Host.requested("reqId=CBG001S&channel=CH_E"));
    }
}
