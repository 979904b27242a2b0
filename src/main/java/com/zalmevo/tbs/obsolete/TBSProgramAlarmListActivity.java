/*
 * Lists stored program alarms for one channel at a time and lets the user cancel them. A channel
 * button sets selectedChannel and calls refreshAlarmList. That method reads rows from AlarmDao,
 * keeps only those whose broadcast PendingIntent still exists, and refills the alarmList shared
 * with the adapter. The adapter reports cancellations through unregisterAlarm, which cancels the
 * alarm, deletes its row and refreshes the list. The database opened in onCreate is closed in
 * onDestroy.
 */
package com.zalmevo.tbs.obsolete;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.BaseActivity;
import com.zalmevo.tbs.adapter.ProgramAlarmAdapter;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.receiver.ScheduleReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

@Deprecated
public class TBSProgramAlarmListActivity extends BaseActivity implements
        ProgramAlarmAdapter.AlarmUnregisterListener {

    private ArrayList<AlarmSchedule> alarmList;

    private ProgramAlarmAdapter adapter;

    private AlarmDao alarmDao;

    private AlarmManager alarmManager;

    private ListView alarmListView;

    private Button tvButton;

    private Button fmButton;

    private Button efmButton;

    /**
     * Set by the channel buttons and passed by refreshAlarmList as the ALARM_CHANNEL filter, so it
     * must be set before the first refresh.
     */
    private MediaType selectedChannel;

    private void refreshAlarmList() {
        JSONArray jsonArray = alarmDao.selectAlarmData("ALARM_CHANNEL", selectedChannel);

        // The list is cleared in place rather than replaced, because the adapter holds this same
        // ArrayList.
        alarmList.clear();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject alarmData = jsonArray.getJSONObject(i);
                    int alarmId = Integer.parseInt(alarmData.getString("ALARM_ID"));
                    // Rows whose PendingIntent no longer exists are hidden but stay in the
                    // database.
                    if (isAlarmRegistered(alarmId)) {
                        alarmList.add(new AlarmSchedule(alarmData));
                    }
                } catch (JSONException e) {
                    Log.e(className, "JSONException Occur");
                }
            }
        } else {
            // The toast appears only when the query returns no rows. If every row is filtered out,
            // the list is left empty without a message.
            Toast.makeText(this, getString(R.string.alarm_list_no_data), Toast.LENGTH_SHORT).show();
        }

        adapter.notifyDataSetChanged();
    }

    private boolean isAlarmRegistered(int alarmId) {
        Intent intent = new Intent(this, ScheduleReceiver.class);
        intent.putExtra("alarmId", String.valueOf(alarmId));
        intent.setAction("com.zalmevo.tbs.schedule.action");
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so this
        // call only checks. Matching uses the request code alarmId, the component and the action.
        // Intent matching ignores extras, so the alarmId extra does not affect the lookup.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_program_alarm_list);

        // Init back button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmDao = new AlarmDao(this).openDatabase();

        fmButton = findViewById(R.id.btn_schedule_fm);
        efmButton = findViewById(R.id.btn_schedule_efm);
        tvButton = findViewById(R.id.btn_schedule_tv);

        fmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                efmButton.setSelected(false);
                tvButton.setSelected(false);
                selectedChannel = MediaType.FM_CHANNEL;
                refreshAlarmList();
            }
        });

        efmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                fmButton.setSelected(false);
                tvButton.setSelected(false);
                selectedChannel = MediaType.EFM_CHANNEL;
                refreshAlarmList();
            }
        });

        tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                fmButton.setSelected(false);
                efmButton.setSelected(false);
                selectedChannel = MediaType.TV_CHANNEL;
                refreshAlarmList();
            }
        });

        // The list and adapter are created before performClick, because the click runs
        // refreshAlarmList, which uses both.
        alarmList = new ArrayList<>();
        alarmListView = findViewById(R.id.list_program_alarm);
        adapter = new ProgramAlarmAdapter(this, 0, alarmList, this);
        alarmListView.setAdapter(adapter);

        // Selects FM as the initial channel and loads its alarms.
        fmButton.performClick();
    }

    @Override
    protected void onDestroy() {
        alarmDao.closeDatabase();

        super.onDestroy();
    }

    @Override
    public void unregisterAlarm(int alarmId) {
        Intent intent = new Intent(this, ScheduleReceiver.class);
        intent.putExtra("alarmId", String.valueOf(alarmId));
        intent.setAction("com.zalmevo.tbs.schedule.action");

        // Without FLAG_NO_CREATE, getBroadcast returns the matching PendingIntent or creates one,
        // so the cancel and delete steps run even when no alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, after the alarm, makes later isAlarmRegistered
            // lookups return null for this id.
            pendingIntent.cancel();

            alarmDao.deleteAlarmData(alarmId);
        }

        refreshAlarmList();
    }

}
