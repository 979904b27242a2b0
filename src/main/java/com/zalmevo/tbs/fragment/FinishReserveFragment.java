/*
 * Schedules an app-finish broadcast after a chosen number of hours and minutes and shows a live
 * countdown while one is pending. The reserve button turns the fields into an absolute trigger
 * time, registers an RTC_WAKEUP alarm for a broadcast PendingIntent and stores that time in
 * PrefStore. refreshAlarmState decides whether an alarm is pending by a FLAG_NO_CREATE lookup of
 * the same PendingIntent, then locks the inputs, swaps the buttons and counts down from the stored
 * time. cancelAlarm cancels both the PendingIntent and the alarm, stores zero and resets the
 * fields. The three PendingIntent builds must keep the same action and request code, or lookup and
 * cancellation stop matching the registered alarm.
 */
package com.zalmevo.tbs.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.PrefStore;

import java.util.Locale;

public class FinishReserveFragment extends BaseFragment {

    /**
     * Request code shared by every PendingIntent build here; registration, lookup and cancellation
     * only match while all use it.
     */
    public static final int APP_FINISH_ALARM_ID = 5500;

    private EditText hourField;
    private EditText minuteField;
    private EditText secondField;

    private Button cancelButton;
    private Button reserveButton;

    /**
     * Filled from the fields on each reserve click.
     */
    private long selectedHours;
    private long selectedMinutes;

    private AlarmManager alarmManager;
    private CountDownTimer countDownTimer;

    /**
     * Trigger time read back from PrefStore on each refresh; cancelAlarm stores 0 for it.
     */
    private long registeredTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the alarm manager is ready before any button can
        // be tapped.
        alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = layoutInflater.inflate(R.layout.fragment_finish_reserve, viewGroup, false);

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the ticks so onTick and onFinish do not write to fields of a destroyed view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void setupViews(View rootView) {

        setupTopBar(rootView, R.string.finish_reserve_activity);

        hourField = rootView.findViewById(R.id.edit_hour);
        minuteField = rootView.findViewById(R.id.edit_minute);
        secondField = rootView.findViewById(R.id.edit_second);

        minuteField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String minute = charSequence.toString();
                // Values above 59 are clamped to 59. setText re-enters this watcher, but 59
                // passes the check, so it does not loop.
                if (!minute.equals("") && Integer.valueOf(minute) > 59) {
                    // Example: typing 75 shows the toast and replaces the text with 59.
                    Toast.makeText(getContext(), getString(R.string.alarm_finish_time_info_message_2), Toast.LENGTH_SHORT).show();
                    minuteField.setText("59");
                    // Moves the cursor to the end of the replaced text.
                    minuteField.setSelection(minuteField.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Seconds are display only; the countdown writes them and input covers hours and minutes.
        secondField.setEnabled(false);

        resetInputs();

        reserveButton = rootView.findViewById(R.id.btn_finish_reserve);

        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields take their hints, so an untouched form reserves 01 hours and 00
                // minutes, one hour.
                if (hourField.getText().toString().equals("")) {
                    hourField.setText(hourField.getHint().toString());
                }
                if (minuteField.getText().toString().equals("")) {
                    minuteField.setText(minuteField.getHint().toString());
                }

                selectedHours = Long.valueOf(hourField.getText().toString());
                selectedMinutes = Long.valueOf(minuteField.getText().toString());

                // Example: 00 hours and 00 minutes add to zero, so nothing is scheduled.
                if (selectedHours + selectedMinutes == 0) {
                    Toast.makeText(getContext(), getString(R.string.alarm_finish_time_info_message), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Wall-clock millis, matching RTC_WAKEUP. Example: 1 h 30 min gives 3,600,000 +
                // 1,800,000 = 5,400,000 ms after now.
                long triggerTime = selectedHours * 60 * 60 * 1000 + selectedMinutes * 60 * 1000 + System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.zalmevo.tbs.finish.action");
                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent if one exists, so a new
                // reservation replaces rather than adds one.
                PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), APP_FINISH_ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is idle;
                // older versions use set.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
                }
                // Persisted so a later visit to this screen can rebuild the countdown.
                PrefStore.setFinishAlarmRegistTime(getContext(), triggerTime);

                // Locks the form and starts the countdown for the alarm just registered.
                refreshAlarmState();
            }
        });

        cancelButton = rootView.findViewById(R.id.btn_finish_reserve_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling then refreshing re-enables the inputs and shows the reserve button
                // again.
                cancelAlarm();
                refreshAlarmState();
            }
        });

        // Run on every view creation, so an alarm registered on an earlier visit shows as a
        // countdown.
        refreshAlarmState();
    }


    // 알람이 등록되어 있으면 입력을 막고 남은 시간을 카운트다운으로 표시한다.
    private void refreshAlarmState() {

        // Whether an alarm is pending is decided by the PendingIntent lookup. An alarm that has
        // fired leaves its PendingIntent behind, so one whose stored time has passed is cancelled
        // first.
        if (isAlarmSet() && PrefStore.getFinishAlarmRegistTime(getContext()) <= System.currentTimeMillis()) {
            // Example: a stored time of 10:00 checked at 10:05 is cancelled here, so the form
            // opens reset rather than locked.
            cancelAlarm();
        }
        if (isAlarmSet()) {
            hourField.setEnabled(false);
            minuteField.setEnabled(false);
            reserveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);

            // The lookup is repeated only for the log line.
            Log.e(logTag, "ALARM :::: "+isAlarmSet());

            registeredTime = PrefStore.getFinishAlarmRegistTime(getContext());

            // Zero is the value cancelAlarm stores, and no countdown is started for it.
            if (registeredTime != 0) {
                // Remaining time from now; 90 minutes left gives 5,400,000 ms.
                long millis = registeredTime - System.currentTimeMillis();

                // Ticks once per second.
                countDownTimer = new CountDownTimer(millis, 1000) {

                    @Override
                    public void onTick(long millis) {
                        Log.d("CountDown", millis + "");

                        // Example: 5,400,000 ms gives hour 1, remainder 1,800,000 so minute 30,
                        // and second 0, shown as 01, 30, 00.
                        long hour = millis / (1000 * 60 * 60);
                        long minute = (millis % (1000 * 60 * 60)) / (1000 * 60);
                        long second = ((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
                        // %02d pads single digits, so 5 shows as 05.
                        hourField.setText(String.format(Locale.getDefault(), "%02d", hour));
                        minuteField.setText(String.format(Locale.getDefault(), "%02d", minute));
                        secondField.setText(String.format(Locale.getDefault(), "%02d", second));
                    }

                    @Override
                    public void onFinish() {
                        hourField.setText("00");
                        minuteField.setText("00");
                        secondField.setText("00");

                        // Sends the same action through LocalBroadcastManager, which reaches only
                        // receivers registered with it in this process, apart from the alarm's own
                        // system broadcast.
                        Intent intent = new Intent();
                        intent.setAction("com.zalmevo.tbs.finish.action");
                        Log.d("CountDown", "FINISH_ACTION sendBroadcast()");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }.start();
            }
        } else {
            // No alarm pending: inputs unlock and only the reserve button shows.
            hourField.setEnabled(true);
            minuteField.setEnabled(true);
            reserveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    private boolean isAlarmSet() {

        Intent intent = new Intent();
        intent.setAction("com.zalmevo.tbs.finish.action");
        // FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
        // exists, which makes this a presence test.
        PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), APP_FINISH_ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);

        return pIntent != null;
    }

    private void resetInputs() {
        // The hints are the defaults the reserve click falls back to.
        hourField.setHint("01");
        hourField.setText("");
        minuteField.setHint("00");
        minuteField.setText("");
        minuteField.requestFocus();
        secondField.setText("00");
    }

    private void cancelAlarm() {
        Intent intent = new Intent();
        intent.setAction("com.zalmevo.tbs.finish.action");
        // With FLAG_UPDATE_CURRENT a matching PendingIntent is returned whether or not one
        // existed; cancelling it below is what makes isAlarmSet report false.
        PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), APP_FINISH_ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (pIntent != null) {
            // pIntent.cancel removes the PendingIntent so the NO_CREATE lookup finds nothing;
            // alarmManager.cancel removes the scheduled alarm.
            pIntent.cancel();
            alarmManager.cancel(pIntent);
            // Zero is the value refreshAlarmState treats as no registered time.
            PrefStore.setFinishAlarmRegistTime(getContext(), 0L);

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
        // Runs whether or not anything was cancelled, so the fields always return to their hints.
        resetInputs();
    }
}
