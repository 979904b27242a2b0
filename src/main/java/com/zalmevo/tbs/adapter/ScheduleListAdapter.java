/*
 * ListView adapter for broadcast schedule rows, each with a reserve or unreserve button. Alarm
 * state lives in a JSONArray that refreshData loads from AlarmDao. Each getView scans it for an
 * entry matching the schedule's id, hour, minute, date and channel and takes that entry's
 * ALARM_ID. The button then calls unRegisterSchedule with that id, or registerScheduleAlarm with
 * the schedule when nothing matched.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.model.AlarmSchedule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListAdapter extends ArrayAdapter<AlarmSchedule> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<AlarmSchedule> schedules;
    private AlarmListener listener;
    private JSONArray alarmData;

    public interface AlarmListener {
        void registerScheduleAlarm(AlarmSchedule schedule);

        void unRegisterSchedule(int alarmId);
    }

    public ScheduleListAdapter(Context context, int textViewResourceId,
                               List<AlarmSchedule> objects, AlarmListener listener) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.listener = listener;
        // The list must be an ArrayList, or this cast throws ClassCastException. The same list
        // object backs both this field and the ArrayAdapter superclass.
        schedules = (ArrayList<AlarmSchedule>) objects;
        inflater = LayoutInflater.from(context);
        // Starts empty, so every row shows the reserve action until refreshData runs.
        alarmData = new JSONArray();
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ScheduleViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_schedule, null);
            viewHolder = new ScheduleViewHolder();
            viewHolder.startTimeView = convertView.findViewById(R.id.text_schedule_start_time);
            viewHolder.titleView = convertView.findViewById(R.id.text_schedule_title);
            viewHolder.alarmButton = convertView.findViewById(R.id.tv_schedule_alarm);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ScheduleViewHolder) convertView.getTag();
        }

        //데이터 세팅하기
        final AlarmSchedule schedule = schedules.get(position);
        // Hour and minute strings are joined as given, so "9" and "5" show as "9 : 5".
        viewHolder.startTimeView.setText(schedule.getStartTimeHour() + " : " + schedule.getStartTimeMinute());
        viewHolder.titleView.setText(schedule.getTitle());

        // -1 means no stored alarm matches this schedule.
        int alarmId = -1;
        if(alarmData != null) {
            for(int i = 0; i < alarmData.length(); i++) {
                // An entry missing any of the five keys is logged and skipped; the scan moves on
                // to the next entry.
                try {
                    JSONObject jsonObj = alarmData.getJSONObject(i);
                    String broadId            = jsonObj.getString("ALARM_BROAD_ID");
                    String alarmStartTimeHour = jsonObj.getString("ALARM_HOUR");
                    String alarmStartTimeMin  = jsonObj.getString("ALARM_MINUTE");
                    String alarmDate          = jsonObj.getString("ALARM_DATE");
                    String alarmChannel       = jsonObj.getString("ALARM_CHANNEL");

                    // All five fields must be equal. The schedule's id, hour, minute, date and
                    // channel must be non-null, or equals throws.
                    if(schedule.getId().equals(broadId) &&
                            schedule.getStartTimeHour().equals(alarmStartTimeHour) &&
                            schedule.getStartTimeMinute().equals(alarmStartTimeMin) &&
                            schedule.getDate().equals(alarmDate) &&
                            schedule.getChannel().equals(alarmChannel)) {
                        try {
                            // An ALARM_ID that is missing or not an integer is logged and stops
                            // the scan, leaving -1.
                            alarmId = Integer.parseInt(jsonObj.getString("ALARM_ID"));
                            break;
                        } catch(NumberFormatException | JSONException e) { Log.e("ProgramAlarmListAdapter", "NumberFormatException, JSONException Occur"); break;}
                    }
                } catch(JSONException e) { Log.e("ScheduleListAdapter", "JSONException Occur");}
            }
        }

        String btnStr = (alarmId != (-1)) ? context.getResources().getString(R.string.action_un_reserve) : context.getResources().getString(R.string.action_reserve);

        boolean selected = (alarmId != (-1));

        viewHolder.titleView.setSelected(selected);
        viewHolder.startTimeView.setSelected(selected);
        viewHolder.alarmButton.setSelected(selected);
        viewHolder.alarmButton.setText(btnStr);

        // alarmId is reassigned in the loop, so the click lambda needs this effectively final
        // copy.
        int tempId = alarmId;

        viewHolder.alarmButton.setOnClickListener(v -> {
            if (listener != null) {
                if(tempId != (-1)) {
                    listener.unRegisterSchedule(tempId);
                } else {
                    listener.registerScheduleAlarm(schedule);
                }
            }
        });

        return convertView;
    }

    /**
     * Reloads alarms from the DAO and redraws. If the DAO returns null, the null check in getView
     * skips the scan and every row shows reserve.
     */
    public void refreshData(AlarmDao dao) {
        alarmData = dao.selectAlarmData();
        notifyDataSetChanged();
    }

    class ScheduleViewHolder {
        TextView startTimeView;
        TextView titleView;
        TextView alarmButton;
    }

}
