/*
 * Lists the program alarms stored for one channel, FM or TV, and lets the user unregister them.
 * Two buttons choose the channel, and each click sets the channel field and calls reloadAlarms.
 * reloadAlarms reads that channel's rows from AlarmDao, keeps only alarms AppUtils still reports
 * as registered, and switches between the list and the empty view. The adapter holds the same
 * alarms list that the reload refills, so the list must be changed in place. When the adapter asks
 * to unregister an alarm, AppUtils is given the open database and calls back here to reload.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.adapter.ProgramAlarmAdapter;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.util.AppUtils;

import java.util.ArrayList;

public class AlarmProgramFragment extends BaseFragment implements ProgramAlarmAdapter.AlarmUnregisterListener {
    private AlarmDao database;

    private Button fmButton;
    private Button tvButton;
    private ListView alarmList;
    private View emptyView;
    /**
     * Shared by reference with alarmAdapter, so reloadAlarms clears and refills this list rather
     * than replacing it.
     */
    private ArrayList<AlarmSchedule> alarms;
    private ProgramAlarmAdapter alarmAdapter;

    /**
     * Null until setupViews clicks the FM button, so reloadAlarms must not run before that click.
     */
    private MediaType channel;

    /**
     * Callback passed to AppUtils.unregisterAlarm; it ignores its argument and refreshes the list
     * for the current channel.
     */
    private void onAlarmUnregistered(Void v) {
        reloadAlarms();
    }

    /**
     * If one row fails to parse, it is logged and skipped and the loop goes on. If the query
     * itself fails, the list stays empty and the empty view is shown.
     */
    private void reloadAlarms() {
        alarms.clear();
        try {
            org.json.JSONArray alarmArray = database.selectAlarmData("ALARM_CHANNEL", channel);
            if (alarmArray != null) {
                for (int i = 0; i < alarmArray.length(); i++) {
                    try {
                        final AlarmSchedule schedule = new AlarmSchedule(alarmArray.getJSONObject(i));
                        // An alarm that is still stored but for which AppUtils.isAlarmRegisted
                        // returns false is left out of the list.
                        if (AppUtils.isAlarmRegisted(getContext(), schedule.getAlarmId())) {
                            alarms.add(schedule);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "JSONException Occur");
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        final boolean isEmpty = alarms.isEmpty();
        alarmList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        alarmAdapter.notifyDataSetChanged();
    }

    private void setupViews(View container, Context context) {
        setupTopBar(container, R.string.title_alarm_programs);

        // Opened on every view creation. The earlier view's connection is closed here, the last
        // one in onDetach.
        if (database != null) {
            database.closeDatabase();
        }
        // The DAO returned by openDatabase is the one used by both reloadAlarms and
        // unregisterAlarm.
        database = new AlarmDao(context).openDatabase();

        fmButton = container.findViewById(R.id.btn_schedule_fm);
        tvButton = container.findViewById(R.id.btn_schedule_tv);
        fmButton.setOnClickListener(v -> onFmSelected(v));
        tvButton.setOnClickListener(v -> onTvSelected(v));

        alarms = new ArrayList<>();

        alarmList = container.findViewById(R.id.list_program_alarm);
        emptyView = container.findViewById(R.id.tv_no_data);
        alarmAdapter = new ProgramAlarmAdapter(context, 0, alarms, this);
        alarmList.setAdapter(alarmAdapter);

        // performClick runs onFmSelected, so the first view loads FM alarms at once; it needs
        // alarms and the adapter set up above.
        fmButton.performClick();
    }

    private void onFmSelected(View view) {
        view.setSelected(true);
        tvButton.setSelected(false);
        channel = MediaType.FM_CHANNEL;
        reloadAlarms();
    }

    private void onTvSelected(View view) {
        view.setSelected(true);
        fmButton.setSelected(false);
        channel = MediaType.TV_CHANNEL;
        reloadAlarms();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_alarm_program, container, false);

        setupViews(layout, container.getContext());

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        database.closeDatabase();
    }

    @Override
    public void unregisterAlarm(int alarmId) {
        final Context context = getContext();
        // getContext is null once the fragment is detached, and then the unregister request is
        // dropped.
        if (context != null) {
            AppUtils.unregisterAlarm(context, database, alarmId, v -> onAlarmUnregistered(v));
        }
    }
}
