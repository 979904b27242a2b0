/*
 * Shows one channel's program schedule for a chosen weekday and lets the user set or cancel alarms
 * for programs. On view creation it opens the alarm database, works out the next free alarm id,
 * selects today's weekday in Seoul time and requests the channel's full schedule from the server.
 * A usable response is stored in preferences for that channel, and loadDayItems then parses the
 * selected day's programs from the stored JSON into the list shared with the adapter. Day and
 * FM/TV buttons change selectedDay or channel and reload. Alarm registration and removal arrive
 * through the adapter's listener callbacks, which write to the database and refresh the list.
 */
package com.zalmevo.tbs.fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.adapter.ScheduleListAdapter;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.CustomAlertDialog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ProgramScheduleFragment extends BaseFragment implements ScheduleListAdapter.AlarmListener {

    /**
     * Opened in initViews and closed in onDetach or before a later initViews reopens it;
     * generateAlarmId and the alarm callbacks need it open.
     */
    private AlarmDao database;
    /**
     * Weekday labels from resources, indexed by selectedDay (0 is Monday).
     */
    private String[] weekDays;

    // FM, TV 선택 버튼
    private Button fmButton;
    private Button tvButton;

    /**
     * items is the same list instance handed to the adapter, so loadDayItems fills the adapter by
     * mutating it directly.
     */
    private ListView listView;
    private ScheduleListAdapter adapter;
    private ArrayList<AlarmSchedule> items;
    private ProgressBar progressBar;

    /**
     * Index of the program airing now, found by loadDayItems and used by refreshList for the
     * automatic scroll.
     */
    private int scrollPosition = 0;
    /**
     * Never cleared once set, so the automatic jump to the current program happens at most once
     * per fragment instance.
     */
    private boolean scrolled = false;

    // 다음 스케줄의 ID
    private int nextAlarmId;

    // 선택된 요일 인덱스
    private int selectedDay;
    // 채널
    private MediaType channel;

    /**
     * The channel goes into the arguments under "channel", and loadSchedule reads it from there
     * while the field is still null.
     */
    public static ProgramScheduleFragment newInstance(MediaType channel) {
        ProgramScheduleFragment fragment = new ProgramScheduleFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("channel", channel);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        // Uses the container's context, so the view must be inflated into a parent; a null
        // container would throw a NullPointerException here.
        initViews(view, container.getContext());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the database connection when the fragment leaves its activity.
        if (database != null) {
            database.closeDatabase();
        }
    }

    // 리스트 새로고침
    private void refreshList() {
        // The adapter gets the database so it can refresh its rows against the stored alarms
        // before the scroll check.
        adapter.refreshData(database);

        // Scrolls only on the first refresh and only when there is more than one program, so later
        // refreshes, such as after an alarm change, keep the user's scroll position.
        if (!scrolled && items.size() > 1) {
            listView.smoothScrollToPositionFromTop(scrollPosition, 0, 0);
            scrolled = true;
        }
    }

    // XML 뷰 초기화
    private void initViews(View view, Context context) {
        setupTopBar(view, R.string.schedule_activity);
        // Runs before anything can load a schedule, so selectedDay already holds today's index
        // when loadDayItems first reads it.
        setupDayButtons(view.findViewById(R.id.layout_days_selected));

        weekDays = getResources().getStringArray(R.array.week_array_simple);
        // The connection of an earlier view of this fragment is closed before a new one opens.
        if (database != null) {
            database.closeDatabase();
        }
        database = new AlarmDao(context).openDatabase();
        // Depends on the database opened on the line above, since the id is derived from the
        // stored alarms.
        nextAlarmId = generateAlarmId();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        fmButton = view.findViewById(R.id.btn_schedule_fm);
        tvButton = view.findViewById(R.id.btn_schedule_tv);

        fmButton.setOnClickListener(this::onFmClicked);
        tvButton.setOnClickListener(this::onTvClicked);

        listView = view.findViewById(R.id.list_schedule);
        progressBar = view.findViewById(R.id.progress_schedule);
        items = new ArrayList<>();
        // The adapter receives this fragment as its AlarmListener, which routes
        // registerScheduleAlarm and unRegisterSchedule back here.
        adapter = new ScheduleListAdapter(context, 0, items, this);

        listView.setAdapter(adapter);

        loadSchedule();
    }

    // 요일 버튼 설정
    private void setupDayButtons(LinearLayout layout) {
        List<Button> buttons = new ArrayList<>();

        // Collects only Button children, in layout order, and skips any other views in the row.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button) {
                buttons.add((Button) child);
            }
        }

        // Exactly seven buttons are required, because index 0 to 6 is mapped to Monday through
        // Sunday here and in loadDayItems.
        if (buttons.size() != 7) {
            throw new IllegalArgumentException("Wrong number of day button");
        }

        for (int i = 0; i < buttons.size(); i++) {
            int index = i;
            // The loop index is copied into a local so the lambda captures a fixed value for each
            // button.
            buttons.get(i).setOnClickListener(view -> onDayClicked(index, buttons, view));
        }

        // Seoul time decides "today" whatever the device's time zone; for example a Sunday gives
        // DAY_OF_WEEK SUNDAY, which maps to index 6.
        int dayOfWeek = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).get(Calendar.DAY_OF_WEEK);

        switch (dayOfWeek) {
            case Calendar.MONDAY: selectedDay = 0; break;
            case Calendar.TUESDAY: selectedDay = 1; break;
            case Calendar.WEDNESDAY: selectedDay = 2; break;
            case Calendar.THURSDAY: selectedDay = 3; break;
            case Calendar.FRIDAY: selectedDay = 4; break;
            case Calendar.SATURDAY: selectedDay = 5; break;
            case Calendar.SUNDAY: selectedDay = 6; break;
        }

        selectDayButton(buttons, selectedDay);
    }

    // 스케줄 로드
    private void loadSchedule() {
        // The channel is set lazily from the arguments; without one, no request is made and the
        // progress bar stays hidden.
        if (channel == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                channel = (MediaType) bundle.getSerializable("channel");
            }

            if (channel == null) {
                return;
            }
        }

        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "appController");
        params.put("reqId", "CBG001S");
        params.put("line", "5");

        if (channel != null) {
            // Maps the channel to the server's channel code; EFM can only come from the arguments,
            // because there is no EFM button.
            switch (channel) {
                case FM_CHANNEL:
                    params.put("channel", "CH_A");
                    break;
                case EFM_CHANNEL:
                    params.put("channel", "CH_E");
                    break;
                case TV_CHANNEL:
                    params.put("channel", "CH_B");
                    break;
            }
        }

        // 방송 전체 스케줄 할당
        HttpRequests.httpGetRequest(getContext(), "https://broadcast.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) {

                // A null response or one of ten characters or fewer counts as a failure and goes
                // straight to fail(), which hides the progress bar and may show a toast.
                if (response != null && response.length() > 10) {
                    if (channel != null) {
                        switch (channel) {
                            case FM_CHANNEL:
                                PrefStore.setFMBroadInfo(getContext().getApplicationContext(), response);
                                // When FM is not yet selected, performClick runs onFmClicked,
                                // which selects it and calls loadSchedule again, so a second
                                // request follows; on that second response the button is already
                                // selected and no further click happens.
                                if (!fmButton.isSelected()) {
                                    fmButton.performClick();
                                }
                                break;
                            case EFM_CHANNEL:
                                // EFM only stores its data, since there is no button to select.
                                PrefStore.setEFMBroadInfo(getContext().getApplicationContext(), response);
                                break;
                            case TV_CHANNEL:
                                PrefStore.setTVBroadInfo(getContext().getApplicationContext(), response);
                                if (!tvButton.isSelected()) {
                                    tvButton.performClick();
                                }
                                break;
                        }

                        // 날짜별 스케줄 로드
                        loadDayItems();
                    }
                } else {
                    fail();
                }

                // Also runs after fail() in the else branch; hiding an already hidden bar changes
                // nothing.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void fail() {
                progressBar.setVisibility(View.GONE);

                // The response can arrive after the fragment has left its activity, so the toast
                // is shown only while it is still attached.
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
                }
            }
        }, this);
    }

    // 날짜별 스케줄 로드
    private void loadDayItems() {
        // The old day's rows are removed and the adapter is notified before parsing, so the list
        // stays empty if parsing fails.
        items.clear();
        adapter.notifyDataSetChanged();

        String dayString = weekDays[selectedDay];
        // yyyyMMdd in Seoul time matches the keys of the stored schedule JSON.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        // The week starts on Sunday whatever the device locale says.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // With Sunday as the first day, setting MONDAY on a Sunday would move forward into the
        // next week, so the calendar first goes back seven days. Example: on Sunday the 14th it
        // steps back to the 7th, so Monday becomes the 8th and Sunday (index 6) becomes the 14th.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -7);
        }

        switch (selectedDay) {
            case 0: calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); break;
            case 1: calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY); break;
            case 2: calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY); break;
            case 3: calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY); break;
            case 4: calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY); break;
            case 5: calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); break;
            // Sunday is reached as Saturday plus one day, so it falls at the end of the
            // Monday-to-Sunday week instead of at the start of a Sunday-first week.
            case 6: calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); calendar.add(Calendar.DATE, 1); break;
        }
        String requestDate = simpleDateFormat.format(calendar.getTime());

        String broadInfo = null;
        Context context = getContext();

        // Reads the JSON that loadSchedule stored for this channel; when no channel matches,
        // broadInfo stays null and nothing is loaded.
        if (channel == MediaType.FM_CHANNEL) {
            broadInfo = PrefStore.getFMBroadInfo(context);
        } else if (channel == MediaType.EFM_CHANNEL) {
            broadInfo = PrefStore.getEFMBroadInfo(context);
        } else if (channel == MediaType.TV_CHANNEL) {
            broadInfo = PrefStore.getTVBroadInfo(context);
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        SimpleDateFormat format = new SimpleDateFormat("HHmm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        // The current Seoul time as an HHmm number, for example 14:05 becomes 1405, to compare
        // with program times.
        int nowTime = Integer.parseInt(format.format(cal.getTime()));

        if (broadInfo != null && !broadInfo.equals("")) {
            try {
                JSONObject schedule = new JSONObject(broadInfo);
                // getJSONArray throws when the date key is missing, and the catch below then
                // leaves the list as cleared.
                org.json.JSONArray dayPrograms = schedule.getJSONArray(requestDate);

                for (int i = 0; i < dayPrograms.length(); i++) {
                    JSONObject program = dayPrograms.getJSONObject(i);

                    AlarmSchedule item = new AlarmSchedule();

                    String broadTitle = program.getString("broadTitle");
                    String broadStartTime = program.getString("broadStartTime");

                    item.setId(program.getString("broadID"));
                    item.setTitle(broadTitle);
                    // broadStartTime is expected to be four HHmm digits, for example "1930" gives
                    // hour "19" and minute "30".
                    item.setStartTimeHour(broadStartTime.substring(0, 2));
                    item.setStartTimeMinute(broadStartTime.substring(2, 4));
                    item.setEndTime(program.getString("broadEndTime"));
                    item.setDate(program.getString("onDt"));
                    item.setChannel(channel.toString());

                    int startTime = Integer.parseInt(broadStartTime);
                    int endTime = Integer.parseInt(item.getEndTime());

                    // Marks the program whose start and end times enclose now; when several match,
                    // the later one in the list wins. Example: at 1405, a program running 1400 to
                    // 1500 matches.
                    if (nowTime >= startTime && nowTime <= endTime) {
                        scrollPosition = i;
                    }

                    // An end time of "0000" means the program runs until midnight, which the check
                    // above can never match; for example a 2300 to 0000 program matches at 2330.
                    if (nowTime >= startTime && item.getEndTime().equals("0000")) {
                        scrollPosition = i;
                    }

                    items.add(item);
                }

                // Only reached after every entry has parsed; a JSON error skips this refresh.
                refreshList();
            } catch (org.json.JSONException e) {
                Log.e(logTag, "JSONException Occur");
            }
        }
    }

    // 요일 선택
    private void selectDayButton(List<Button> buttons, int day) {
        for (int i = 0; i < buttons.size(); i++) {
            // Exactly one button ends up selected, the one at the given index.
            buttons.get(i).setSelected(i == day);
        }
    }

    // 요일 버튼 클릭 핸들러
    private void onDayClicked(int day, List<Button> buttons, View view) {
        // Day changes reparse the stored schedule and make no network request.
        selectedDay = day;
        loadDayItems();
        selectDayButton(buttons, day);

        // Scrolls to the top on a manual day change, while refreshList's jump to the current
        // program has already been used up.
        listView.smoothScrollToPosition(0);
    }

    // FM 버튼 클릭 핸들러
    private void onFmClicked(View view) {
        // The clicked view is fmButton; the two channel buttons are kept mutually exclusive by
        // hand.
        view.setSelected(true);
        tvButton.setSelected(false);
        channel = MediaType.FM_CHANNEL;

        // Switching channel always fetches that channel's schedule again from the server.
        loadSchedule();
    }

    // TV 버튼 클릭 핸들러
    private void onTvClicked(View view) {
        view.setSelected(true);
        fmButton.setSelected(false);
        channel = MediaType.TV_CHANNEL;

        loadSchedule();
    }

    // 알람 삭제 핸들러
    private void removeAlarm(final Context context, int id, DialogInterface dialog, int which) {
        // Unregisters the alarm with the given id using the database, and refreshes the list
        // through onAlarmRemoved once that is done.
        AppUtils.unregisterAlarm(context, database, id, this::onAlarmRemoved);
    }

    // 알람 삭제됨 이벤트
    private void onAlarmRemoved(Void v) {
        refreshList();
    }

    // dialog dismissed listener
    private void onReviewDismissed(DialogInterface v) {
        // Runs on any dismissal of the delete dialog, whether the user confirmed or cancelled.
        AppUtilsKt.requestInAppReviewFlow(getActivity(), null);
    }

    @Override
    public void registerScheduleAlarm(AlarmSchedule item) {
        // The system alarm is registered first; if that fails, nothing is written to the database
        // and the id is not advanced.
        if (!AppUtils.registerAlarm(getContext(), item, nextAlarmId, true)) {
            return;
        }

        // These keys form the stored row; generateAlarmId later reads ALARM_ID back from it.
        JSONObject holder = new JSONObject();
        try {
            holder.put("ALARM_ID", nextAlarmId);
            holder.put("ALARM_TITLE", item.getTitle());
            holder.put("ALARM_BROAD_ID", item.getId());
            holder.put("ALARM_HOUR", item.getStartTimeHour());
            holder.put("ALARM_MINUTE", item.getStartTimeMinute());
            holder.put("ALARM_CHANNEL", item.getChannel());
            holder.put("ALARM_DATE", item.getDate());
        } catch (org.json.JSONException e) {
            Log.e(logTag, "JSONException Occur");
        }

        // A positive result from the insert is taken as success and shown to the user with a
        // toast.
        long result = database.insertAlarmData(holder);
        if (result > 0) {
            Toast.makeText(getContext(), getString(R.string.schedule_alarm_regist_complete_message), Toast.LENGTH_SHORT).show();
        }

        // The next id is recomputed from the database after every registration attempt, whether or
        // not the insert succeeded.
        nextAlarmId = generateAlarmId();
        refreshList();

        AppUtilsKt.requestInAppReviewFlow(getActivity(), null);
    }

    // 스케줄 삭제
    @Override
    public void unRegisterSchedule(final int id) {
        final Context context = getContext();
        // Without an attached context no dialog is shown and the alarm is left as it is.
        if (context == null) {
            return;
        }

        CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(context);

        builder.setTitle(context.getString(R.string.alert_title));

        builder.setMessage(context.getString(R.string.alarm_list_delete_message));
        // Only the confirm button removes the alarm.
        builder.setPositiveButton(context.getString(R.string.alert_ok), (dialog, which) -> {
            removeAlarm(context, id, dialog, which);
        });

        // A null listener on cancel only closes the dialog.
        builder.setNegativeButton(context.getString(R.string.alert_cancel), null);

        // The dismiss listener is attached to the dialog returned by show().
        builder.show().setOnDismissListener(this::onReviewDismissed);
    }

    // 알람 아이디 생성
    private int generateAlarmId() {
        // Counts up from 5000 to one past the highest stored ALARM_ID, so a new id never matches a
        // stored one whatever the row order. For example, stored ids 5001 and 5000 give 5002.
        final int baseValue = 5000;

        org.json.JSONArray alarmData = database.selectAlarmData();
        int resultId = baseValue;
        if (alarmData != null && alarmData.length() > 0) {
            for (int i = 0; i < alarmData.length(); i++) {
                try {
                    // ALARM_ID is read from the row as a String and parsed; a row that raises a
                    // JSON error is logged and skipped, and the others are still scanned.
                    int storedId = Integer.valueOf((String) alarmData.getJSONObject(i).get("ALARM_ID"));
                    if (resultId <= storedId) {
                        resultId = storedId + 1;
                    }
                } catch (org.json.JSONException e) {
                    Log.e(logTag, "JSONException Occur");
                }
            }
        }

        Log.d(logTag, resultId + "");
        return resultId;
    }
}
