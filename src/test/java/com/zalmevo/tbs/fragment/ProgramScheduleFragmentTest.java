package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.model.AlarmSchedule;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(HostRunner.class)
public class ProgramScheduleFragmentTest {

    /** The schedule list on the child screen, once the stand-in's week has been shown. */
    static ListView scheduleList(TBSMainActivity main) throws Exception {
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.list_schedule) != null
                && ((ListView) main.findViewById(R.id.list_schedule)).getCount() > 0, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.list_schedule);
    }

    private static int requests(String query) throws Exception {
        return new JSONArray(Host.requests(query)).length();
    }

    @Test
    public void channelAndDayButtonsShowTheStandInsWeekScrolledToTheProgrammeOnAir() throws Exception {
        Host.server();
        TBSMainActivity main = DrawerScreen.start();
        Host.reset();
        main.findViewById(R.id.image_schedule).performClick();
        ListView list = scheduleList(main);
        assertTrue(requests("reqId=CBG001S&channel=CH_A") > 0);

        // today (Seoul) is selected, and the row on air now is on screen
        String now = new SimpleDateFormat("HHmm", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("Asia/Seoul")); }}.format(new Date());
        int onAir = -1;
        for (int i = 0; i < list.getCount(); i++) {
            AlarmSchedule item = (AlarmSchedule) list.getItemAtPosition(i);
            String start = item.getStartTimeHour() + item.getStartTimeMinute();
            if (start.compareTo(now) <= 0 && (now.compareTo(item.getEndTime()) < 0 || item.getEndTime().equals("0000"))) onAir = i;
        }
        assertTrue(now + " " + onAir + " " + list.getFirstVisiblePosition() + " " + list.getLastVisiblePosition(), onAir == list.getFirstVisiblePosition()
                || onAir > list.getFirstVisiblePosition() && list.getLastVisiblePosition() == list.getCount() - 1);

        // Saturday and Monday of the Seoul week: the weekend and the weekday morning show
        ViewGroup days = main.findViewById(R.id.layout_days_selected);
        days.getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screens.texts(list).contains("Weekend Morning"));
        assertTrue(days.getChildAt(5).isSelected());
        days.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screens.texts(list).contains("굿모닝 서울"));
        assertFalse(Screens.texts(list).contains("Weekend Morning"));

        // the TV button fetches the TV week
        main.findViewById(R.id.btn_schedule_tv).performClick();
        assertTrue(Host.waitFor(() -> Screens.texts(list).contains("City Documentary"), 10000));
        assertTrue(requests("reqId=CBG001S&channel=CH_B") > 0);

        // the drawer's schedule row opens it on TV through its sub-button
        main.getSupportFragmentManager().findFragmentByTag("ProgramScheduleFragment").getView().findViewById(R.id.img_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerScreen.menuRow(main, R.string.menu_schedule).findViewById(R.id.img_btn_sub_tv).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.list_schedule) != null
                && Screens.texts(main.findViewById(R.id.list_schedule)).contains("City Documentary"), 10000));
        assertTrue(main.findViewById(R.id.btn_schedule_tv).isSelected());
    }
}
