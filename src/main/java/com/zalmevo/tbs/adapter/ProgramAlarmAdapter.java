/*
 * ListView adapter for scheduled program alarms. Each row shows start time, title, a short weekday
 * name and a delete button. A delete goes through a confirmation dialog and then passes the
 * alarm's id to AlarmUnregisterListener. The row is not removed here. Weekday names come from a
 * string array loaded once in the constructor.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.views.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProgramAlarmAdapter extends ArrayAdapter<AlarmSchedule> {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<AlarmSchedule> alarms;
    /**
     * The index mapping in getView needs Monday first and Sunday last: Saturday (7) maps to index
     * 5, and Sunday to length-1, so seven entries are expected.
     */
    private String[] weekdays;
    private AlarmUnregisterListener listener;

    @FunctionalInterface
    public interface AlarmUnregisterListener {
        void unregisterAlarm(int id);
    }

    public ProgramAlarmAdapter(Context context, int textViewResourceId, List<AlarmSchedule> objects, AlarmUnregisterListener listener) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.listener = listener;
        // The cast throws ClassCastException for any List that is not an ArrayList.
        alarms = (ArrayList<AlarmSchedule>) objects;
        inflater = LayoutInflater.from(context);
        weekdays = context.getResources().getStringArray(R.array.week_array_simple);
    }

    public int getCount() {
        return alarms.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProgramAlarmViewHolder viewHolder = null;
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.view_program_alarm, null);
            viewHolder = new ProgramAlarmViewHolder();
            viewHolder.timeView = v.findViewById(R.id.text_alarm_start_time);
            viewHolder.titleView = v.findViewById(R.id.text_alarm_title);
            viewHolder.weekdayView = v.findViewById(R.id.text_weekday);
            viewHolder.deleteButton = v.findViewById(R.id.image_delete_alarm);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ProgramAlarmViewHolder) v.getTag();
        }

        AlarmSchedule alarm = alarms.get(position);
        try {
            // Hour and minute are inserted with %s exactly as the getters return them, with a
            // space on each side of the colon. No padding is added here.
            String timeText = String.format("%s : %s", alarm.getStartTimeHour(), alarm.getStartTimeMinute());
            viewHolder.timeView.setText(timeText);

            String title = alarm.getTitle();
            viewHolder.titleView.setText(title);

            int dayOfWeek = alarm.getStartDate().get(Calendar.DAY_OF_WEEK);
            // 0(Monday) ~ 6(Sunday) in common intl date
            // but Since Calendar.DAY_OF_WEEK value is 1(Sunday) ~ 7(Saturday)
            // have to convert position to array index
            int wordIndex = dayOfWeek == Calendar.SUNDAY ? weekdays.length - 1 : dayOfWeek - 2;
            String weekday = String.format("(%s)", weekdays[wordIndex]);
            viewHolder.weekdayView.setText(weekday);

            // Handle delete button
            viewHolder.deleteButton.setOnClickListener(view -> confirmDelete(title, alarm, view));
        } catch (Exception ex) {
            // Any exception while filling the row is logged, and the row is returned with whatever
            // fields were already set.
            Log.e("ProgramAlarmListAdapter", "JSONException Occur");
        }

        return v;
    }

    /**
     * Display confirm dialog
     *
     * @param title Alarm title
     * @param alarm Alarm schedule data VO
     * @param view  Delete button view
     */
    private void confirmDelete(String title, AlarmSchedule alarm, View view) {
        final CustomAlertDialog.AlertDialogBuilder dialog = new CustomAlertDialog.AlertDialogBuilder(context);
        dialog.setTitle(context.getString(R.string.alert_title));
        // The message is the alarm title followed by a fixed confirmation prompt.
        dialog.setMessage(title + " 예약을 삭제하시겠습니까?");
        // Only the positive button leads to deleteAlarm. The negative button is given no listener.
        dialog.setPositiveButton(context.getString(R.string.alert_ok), (dg, btnId) -> deleteAlarm(alarm, dg, btnId));
        dialog.setNegativeButton(context.getString(R.string.alert_cancel), null);
        dialog.show();
    }

    /**
     * Unregister the alarm through the listener
     *
     * @param alarm Target alarm data VO to the delete
     */
    private void deleteAlarm(AlarmSchedule alarm, DialogInterface dialog, int whichButton) {
        try {
            // With no listener, confirming does nothing. An exception from the listener is caught
            // and logged.
            if (listener != null) {
                listener.unregisterAlarm(alarm.getAlarmId());
            }
        } catch (Exception e) {
            Log.e("ProgramAlarmListAdapter", "NumberFormatException, JSONException Occur");
        }
    }

    /**
     * ViewHolder to program alarm list
     */
    class ProgramAlarmViewHolder {
        TextView titleView;
        TextView timeView;
        TextView weekdayView;
        Button deleteButton;
    }
}
