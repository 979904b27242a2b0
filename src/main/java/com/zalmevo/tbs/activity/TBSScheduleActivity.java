/*
 * Lists one channel's broadcast programmes for a chosen weekday and lets the user set or remove an
 * alarm for a programme. The channel comes from the intent built by makeIntent or from the FM, eFM
 * and TV buttons; each choice sends a GET request, saves the returned JSON per channel in
 * PrefStore, and loadSchedule then rebuilds the list from that saved copy. loadSchedule turns the
 * weekday index into a yyyyMMdd key, fills scheduleItems, which the adapter shares, and records
 * the programme airing now so refreshList can scroll to it once. Alarms are scheduled with
 * AlarmManager, recorded through AlarmDao and numbered by nextAlarmId from 5000 upward.
 */
package com.zalmevo.tbs.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.adapter.ScheduleListAdapter;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.receiver.ScheduleReceiver;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class TBSScheduleActivity extends PermissionActivity implements ScheduleListAdapter.AlarmListener {
    public static final String TBS_SCHEDULE_ACTION = "com.zalmevo.tbs.schedule.action";
    public static final int SCHEDULE_ALARM_DEFAULT_ID = 5000;
    private AlarmDao database;
    private Button fmButton;
    private Button efmButton;
    private Button tvButton;
    private Button weekdayButton;
    private ListView listView;
    private AlarmManager alarmManager;
    /**
     * ID the next registered alarm will use; it is recomputed from the database after each
     * registration so it stays above every stored ID.
     */
    private int alarmId;
    private ArrayList<AlarmSchedule> scheduleItems;
    private ScheduleListAdapter adapter;
    /**
     * Indexed by weekdayIndex, so this array must follow the same Monday-first order; the chosen
     * name is put in front of saved alarm titles.
     */
    private String[] simpleWeekNames;
    private String selectedWeekday;
    /**
     * Row of the programme airing now; loadSchedule overwrites it only when an item matches the
     * current time, otherwise the earlier value stays.
     */
    private int scrollPosition = 0;
    /**
     * 0 is Monday through 6 Sunday, as set in onCreate and by the weekday dialog.
     */
    private int weekdayIndex;
    private MediaType channel;
    /**
     * True once the list has scrolled to scrollPosition; cleared when a new weekday is picked so
     * that day scrolls once.
     */
    boolean scrolled = false;

    // 저장된 알람 ID와 겹치지 않도록 다음 알람 ID를 계산하여 반환
    private int nextAlarmId() {
        // Starts at 5000 and goes one past the highest stored ID, whatever the row order; with
        // stored IDs 5001 and 5000 the result is 5002. A row whose ALARM_ID cannot be read is
        // logged and skipped.
        JSONArray jsonArray = this.database.selectAlarmData();
        int num = SCHEDULE_ALARM_DEFAULT_ID;
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    int storedId = Integer.valueOf((String) jsonArray.getJSONObject(i).get("ALARM_ID")).intValue();
                    if (num <= storedId) {
                        num = storedId + 1;
                    }
                } catch (JSONException e) {
                    Log.e(className, "JSONException Occur");
                }
            }
        }
        Log.d(className, "" + num);
        return num;
    }

    /**
     * 채널별 방송 편성 정보를 요청한다.
     * 구분채널값: CH_B(TV), CH_A(FM), CH_E(eFM)
     */
    private void requestBroadcastInfo() {
        // The launch extra is read only while no button has set a channel, so a button choice is
        // never replaced by it.
        if (channel == null) {
            channel = (MediaType) getIntent().getSerializableExtra("channel");
        }

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("method", "appController");
        param.put("reqId", "CBG001S");
        param.put("line", "5");

        // With no channel the request goes out without a channel parameter, and the reply is not
        // stored or shown.
        if (channel != null) {
            switch (channel) {
                case FM_CHANNEL:
                    param.put("channel", "CH_A");
                    break;
                case EFM_CHANNEL:
                    param.put("channel", "CH_E");
                    break;
                case TV_CHANNEL:
                    param.put("channel", "CH_B");
                    break;
            }
        }

        HttpRequests.httpGetRequest(this, "https://broadcast.example/app2.do", param, new HttpTask.HttpCallback() {
            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String scheduleString) {
                // Replies of ten characters or fewer are handled like a failed request and show
                // the same error toast.
                if (scheduleString == null || scheduleString.length() <= 10) {
                    fail();
                    return;
                }
                if (channel != null) {
                    switch (channel) {
                        case FM_CHANNEL:
                            PrefStore.setFMBroadInfo(getApplicationContext(), scheduleString);
                            // On first launch the button is not yet selected, so performClick runs
                            // onFmSelected, which selects it and sends a second request; that
                            // reply finds the button selected and skips this, so the chain stops
                            // after one round. The eFM and TV branches work the same way.
                            if (!fmButton.isSelected()) {
                                fmButton.performClick();
                            }
                            break;
                        case EFM_CHANNEL:
                            PrefStore.setEFMBroadInfo(getApplicationContext(), scheduleString);
                            if (!efmButton.isSelected()) {
                                efmButton.performClick();
                            }
                            break;
                        case TV_CHANNEL:
                            PrefStore.setTVBroadInfo(getApplicationContext(), scheduleString);
                            if (!tvButton.isSelected()) {
                                tvButton.performClick();
                            }
                            break;
                    }
                    // loadSchedule reads the copy just saved to PrefStore, not scheduleString
                    // itself.
                    loadSchedule();
                }
            }
        }, false);
    }

    // 요일 별로 방송 스케줄을 불러옴
    private void loadSchedule() {
        selectedWeekday = simpleWeekNames[weekdayIndex];
        // The shared list is emptied and the adapter told at once, so a day with no data shows an
        // empty list rather than the previous day's items.
        scheduleItems.clear();
        adapter.notifyDataSetChanged();

        // 편성 정보 json 의 키로 쓰이는 날짜 형식
        SimpleDateFormat dateStringFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateStringFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));

        // 현재 요일이 일요일인 경우, 지난 주를 기준으로 날짜를 계산
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -7);
        }
        // Setting DAY_OF_WEEK stays inside the calendar's current week. In a week that starts on
        // Sunday, on a Wednesday Monday is two days back and index 6 is that Saturday plus one,
        // the coming Sunday; on a Sunday the 7-day step back makes Monday six days ago and index 6
        // today, giving a Monday-to-Sunday week in both cases.
        switch (weekdayIndex) {
            case 0:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case 1:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case 2:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case 3:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case 4:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case 5:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;
            case 6:
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                calendar.add(Calendar.DATE, 1);
                break;
        }
        String targetDate = dateStringFormat.format(calendar.getTime());

        // 저장된 채널별 편성 정보
        String jsonString = null;
        // Only the three known channels select stored JSON; any other value leaves jsonString null
        // and the list empty, which also keeps channel non-null inside the loop below.
        if (channel == MediaType.FM_CHANNEL) {
            jsonString = PrefStore.getFMBroadInfo(this);
        } else if (channel == MediaType.EFM_CHANNEL) {
            jsonString = PrefStore.getEFMBroadInfo(this);
        } else if (channel == MediaType.TV_CHANNEL) {
            jsonString = PrefStore.getTVBroadInfo(this);
        }

        Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        // Current Seoul time as an HHmm number, e.g. 21:05 becomes 2105, compared with programme
        // start and end values in the same form.
        int currTime = Integer.parseInt(formatter.format(localCalendar.getTime()));

        if (jsonString != null && !jsonString.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A stored reply without the target date, or an item missing a field, throws
                // JSONException; it is logged and refreshList is skipped.
                JSONArray dayArray = jsonObject.getJSONArray(targetDate);
                for (int i = 0; i < dayArray.length(); i++) {
                    JSONObject item = dayArray.getJSONObject(i);
                    AlarmSchedule schedule = new AlarmSchedule();

                    String title = item.getString("broadTitle");
                    String startTime = item.getString("broadStartTime");

                    schedule.setId(item.getString("broadID"));
                    schedule.setTitle(title);
                    // broadStartTime needs at least four digits; the first two are the hour and
                    // the next two the minute.
                    schedule.setStartTimeHour(startTime.substring(0, 2));
                    schedule.setStartTimeMinute(startTime.substring(2, 4));
                    schedule.setEndTime(item.getString("broadEndTime"));
                    schedule.setDate(item.getString("onDt"));
                    schedule.setChannel(channel.toString());

                    int start = Integer.parseInt(startTime);
                    int end = Integer.parseInt(schedule.getEndTime());

                    // 현재 시각과 일치하는 위치로 이동
                    if (currTime >= start && currTime <= end) {
                        // Later matching items overwrite earlier ones, so the last match in the
                        // day wins.
                        scrollPosition = i;
                    }

                    // 시각이 자정이 넘어가는 경우 처리
                    if (currTime >= start && schedule.getEndTime().equals("0000")) {
                        // A programme ending at midnight has end 0, which the range check above
                        // can never meet; e.g. at 2330 an item running from 2300 to 0000 is picked
                        // here.
                        scrollPosition = i;
                    }

                    scheduleItems.add(schedule);
                }
                refreshList();
            } catch (JSONException e) {
                Log.e(className, "JSONException Occur");
            }
        }
    }

    private void onBackButtonClicked(View view) {
        onBackPressed();
    }

    private void onWeekdaySelected(String[] weekNames, DialogInterface dialog, int which) {
        scrolled = false;
        // which is the dialog row, so week_array must list days in the same Monday-first order as
        // simpleWeekNames and loadSchedule's switch.
        weekdayIndex = which;
        weekdayButton.setText(weekNames[which]);
        loadSchedule();
    }

    private void showWeekdayDialog(String[] weekNames, View view) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_select_day_of_week))
                .setItems(weekNames, (dialogInterface, which) -> onWeekdaySelected(weekNames, dialogInterface, which));
        builder.show();
    }

    private void onFmSelected(View view) {
        // Selection state marks the active channel, and requestBroadcastInfo's reply checks it to
        // decide whether to click the button; every tap fetches the schedule again.
        view.setSelected(true);
        efmButton.setSelected(false);
        tvButton.setSelected(false);
        channel = MediaType.FM_CHANNEL;
        requestBroadcastInfo();
    }

    private void onEfmSelected(View view) {
        view.setSelected(true);
        fmButton.setSelected(false);
        tvButton.setSelected(false);
        channel = MediaType.EFM_CHANNEL;
        requestBroadcastInfo();
    }

    private void onTvSelected(View view) {
        view.setSelected(true);
        fmButton.setSelected(false);
        efmButton.setSelected(false);
        channel = MediaType.TV_CHANNEL;
        requestBroadcastInfo();
    }

    public static Intent makeIntent(Context context, MediaType channel) {
        // The channel travels as a Serializable extra under "channel", which requestBroadcastInfo
        // reads back while no channel is set.
        Intent intent = new Intent(context, TBSScheduleActivity.class);
        intent.putExtra("channel", channel);
        return intent;
    }

    private void refreshList() {
        // The adapter gets the database on each refresh, after a load and after an alarm is added
        // or removed.
        adapter.refreshData(database);
        if (!scrolled) {
            // The scroll runs once per load and only with more than one item; offset and duration
            // 0 put the row at the top with no animation.
            if (scheduleItems.size() > 1) {
                listView.smoothScrollToPositionFromTop(scrollPosition, 0, 0);
                scrolled = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> onBackButtonClicked(v));

        String[] weekNames = getResources().getStringArray(R.array.week_array);
        weekdayButton = findViewById(R.id.btn_schedule_weekday);
        weekdayButton.setOnClickListener(v -> showWeekdayDialog(weekNames, v));

        simpleWeekNames = getResources().getStringArray(R.array.week_array_simple);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        // Maps Calendar's Sunday-first numbering to the Monday-first index used elsewhere, so
        // Sunday becomes 6.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                weekdayIndex = 6;
                break;
            case Calendar.MONDAY:
                weekdayIndex = 0;
                break;
            case Calendar.TUESDAY:
                weekdayIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                weekdayIndex = 2;
                break;
            case Calendar.THURSDAY:
                weekdayIndex = 3;
                break;
            case Calendar.FRIDAY:
                weekdayIndex = 4;
                break;
            case Calendar.SATURDAY:
                weekdayIndex = 5;
                break;
        }
        weekdayButton.setText(weekNames[weekdayIndex]);

        // The database must be open before nextAlarmId reads it; onDestroy closes it.
        database = new AlarmDao(this).openDatabase();
        alarmId = nextAlarmId();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        fmButton = findViewById(R.id.btn_schedule_fm);
        efmButton = findViewById(R.id.btn_schedule_efm);
        tvButton = findViewById(R.id.btn_schedule_tv);

        fmButton.setOnClickListener(v -> onFmSelected(v));
        efmButton.setOnClickListener(v -> onEfmSelected(v));
        tvButton.setOnClickListener(v -> onTvSelected(v));

        listView = findViewById(R.id.list_schedule);

        scheduleItems = new ArrayList<AlarmSchedule>();
        // The adapter holds the same scheduleItems list that loadSchedule clears and fills, and
        // sends alarm taps back through this activity's AlarmListener methods.
        adapter = new ScheduleListAdapter(this, 0, scheduleItems, this);
        listView.setAdapter(adapter);

        // Runs last, after the buttons, list and adapter that its reply touches have been set.
        requestBroadcastInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.closeDatabase();
    }

    @Override
    public void registerScheduleAlarm(AlarmSchedule item) {
        // The alarm uses the item's date (its programme day) with its hour and minute. A time
        // already past is moved 7 days ahead, e.g. at 15:00 an item at 09:30 today fires at 09:30
        // a week from today.
        Calendar calendar = item.getStartDate();

        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(item.getStartTimeHour()));
        calendar.set(Calendar.MINUTE, Integer.valueOf(item.getStartTimeMinute()));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long targetTime = calendar.getTimeInMillis();

        Log.e("ALARM TIME", calendar.getTime().toString());

        Intent alarmIntent = new Intent(this, ScheduleReceiver.class);

        alarmIntent.putExtra("alarmId", String.valueOf(alarmId));
        alarmIntent.setAction(TBS_SCHEDULE_ACTION);

        // alarmId is the PendingIntent request code, so each registration gets its own broadcast;
        // FLAG_UPDATE_CURRENT only replaces the extras if an ID is reused.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, alarmId, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From Android M on, a single alarm that may fire in idle mode is set; on older versions a
        // weekly inexact repeating alarm is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (targetTime < System.currentTimeMillis()) {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, targetTime + AlarmManager.INTERVAL_DAY * 7,
                        alarmPendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, targetTime,
                        alarmPendingIntent);
            }
        else {
            if (targetTime < System.currentTimeMillis()) {
                alarmManager.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP, targetTime + AlarmManager.INTERVAL_DAY * 7,
                        AlarmManager.INTERVAL_DAY * 7,
                        alarmPendingIntent);
            } else {
                alarmManager.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP, targetTime,
                        AlarmManager.INTERVAL_DAY * 7,
                        alarmPendingIntent);
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ALARM_ID", alarmId);
            // The saved title is the selected short weekday name in parentheses followed by the
            // programme title.
            jsonObject.put("ALARM_TITLE", "(" + selectedWeekday + ")" + item.getTitle());
            jsonObject.put("ALARM_BROAD_ID", item.getId());
            jsonObject.put("ALARM_HOUR", item.getStartTimeHour());
            jsonObject.put("ALARM_MINUTE", item.getStartTimeMinute());
            jsonObject.put("ALARM_CHANNEL", item.getChannel());
            jsonObject.put("ALARM_DATE", item.getDate());

        } catch (JSONException e) {
            Log.e(className, "JSONException Occur");
        }

        long result = database.insertAlarmData(jsonObject);
        // A failed insert shows no message, but the alarm above is already scheduled.
        if (result > 0) {
            Toast.makeText(this, getString(R.string.schedule_alarm_regist_complete_message), Toast.LENGTH_SHORT).show();
        }

        // 다음번 알람을 위한 ID 번호 설정
        alarmId = nextAlarmId();
        // The list is refreshed so the adapter can pick up the new database row.
        refreshList();

        // An in-app review request follows each registration and each removal.
        AppUtilsKt.requestInAppReviewFlow(this, null);
    }

    @Override
    public void unRegisterSchedule(int alarmId) {
        // The parameter alarmId shadows the field, so the given ID is the one removed and the next
        // free ID is left as it was; the list is refreshed in the callback.
        AppUtils.unregisterAlarm(this, database, alarmId, v -> refreshList());
        AppUtilsKt.requestInAppReviewFlow(this, null);
    }
}
