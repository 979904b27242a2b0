/*
 * Schedules a wake-up alarm that broadcasts a finish action after a chosen number of hours and
 * minutes, and shows the remaining time while it is pending. Reserving builds a broadcast
 * PendingIntent with that action and APP_FINISH_ALARM_ID, sets the alarm and stores the target
 * time in PrefStore. refreshReserveState then detects the registration by probing for the same
 * PendingIntent and starts a one-second CountDownTimer from the stored time. Cancelling cancels
 * the PendingIntent and the alarm, clears the stored time and stops the timer. All three places
 * that build the intent must keep the same action and request code, or the probe will not match.
 */
package com.zalmevo.tbs.activity;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.PrefStore;

import java.util.Locale;

/**
 * - 지정 시간 후 앱 종료 기능 구현
*/

public class TBSFinishReserveActivity extends PermissionActivity {
    /**
     * Request code shared by the alarm, the registration probe and the cancel call; PendingIntents
     * match only when this code and the intent's action agree.
     */
    public static final int APP_FINISH_ALARM_ID = 5500;
    private Button reserveButton;
    private Button cancelButton;

    private EditText hourEdit;
    private EditText minuteEdit;
    private EditText secondEdit;

    private AlarmManager alarmManager;
    private CountDownTimer countDownTimer;

    private long hours;
    private long minutes;
    /**
     * Absolute target time in epoch milliseconds read from PrefStore; 0 means nothing is stored.
     */
    private long registeredTime;

    /**
     * The UI follows whether the PendingIntent exists, not the stored time. When registered, the
     * inputs are locked, cancel is shown and the countdown starts. Otherwise the inputs are
     * editable and reserve is shown.
     */
    private void refreshReserveState(){
        boolean isRegistered = isAlarmRegistered();
        if(isRegistered) {
            hourEdit.setEnabled(false);
            minuteEdit.setEnabled(false);
            reserveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);

            Log.e(className, "ALARM :::: "+isAlarmRegistered());

            registeredTime = PrefStore.getFinishAlarmRegistTime(this);

            // Default CountDown Timer Instance
            if(registeredTime != 0){
                // Time from now to the stored target. If the target has already passed, this is
                // zero or negative, and CountDownTimer then calls onFinish at once.
                long duration = registeredTime - System.currentTimeMillis();
                countDownTimer = new CountDownTimer(duration, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d("CountDown", millisUntilFinished+"");
                        // For 5,025,000 ms left: hour = 5,025,000 / 3,600,000 = 1, minute =
                        // 1,425,000 / 60,000 = 23, second = 45,000 / 1,000 = 45, shown as
                        // 01:23:45.
                        long hour = millisUntilFinished / 3600000;
                        long minute = (millisUntilFinished % 3600000) / 60000;
                        long second = (millisUntilFinished % 60000) / 1000;

                        hourEdit.setText(String.format(Locale.getDefault(), "%02d", hour));
                        minuteEdit.setText(String.format(Locale.getDefault(), "%02d", minute));
                        secondEdit.setText(String.format(Locale.getDefault(), "%02d", second));
                    }

                    @Override
                    public void onFinish() {
                        hourEdit.setText("00");
                        minuteEdit.setText("00");
                        secondEdit.setText("00");

                        // Goes through LocalBroadcastManager, so only receivers registered with it
                        // in this process see it; this is separate from the alarm's own broadcast.
                        Intent intent = new Intent();
                        intent.setAction("com.zalmevo.tbs.finish.action");
                        Log.d("CountDown", "FINISH_ACTION sendBroadcast()");
                        LocalBroadcastManager.getInstance(TBSFinishReserveActivity.this).sendBroadcast(intent);
                    }
                }.start();
            }

        } else {
            hourEdit.setEnabled(true);
            minuteEdit.setEnabled(true);
            reserveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent, so a non-null
     * result means a matching PendingIntent is still alive.
     */
    private boolean isAlarmRegistered(){
        Intent intent = new Intent();
        intent.setAction("com.zalmevo.tbs.finish.action");
        return PendingIntent.getBroadcast(this, APP_FINISH_ALARM_ID
                , intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    /**
     * The hints double as defaults, because reserve fills blank fields from them, so an untouched
     * form means 1 hour 0 minutes. The seconds field only displays the countdown and is reset to
     * 00.
     */
    private void resetInputs(){
        hourEdit.setHint("01");
        hourEdit.setText("");

        minuteEdit.setHint("00");
        minuteEdit.setText("");

        minuteEdit.requestFocus();
        secondEdit.setText("00");
    }

    /**
     * FLAG_UPDATE_CURRENT returns the existing PendingIntent or a new one. Cancelling that
     * PendingIntent makes the later FLAG_NO_CREATE probe report no registration, while
     * alarmManager.cancel removes the scheduled alarm.
     */
    private void cancelReservation(){
        Intent intent = new Intent();
        intent.setAction("com.zalmevo.tbs.finish.action");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, APP_FINISH_ALARM_ID
                , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            // Save Instant State
            PrefStore.setFinishAlarmRegistTime(this, 0);
            // Stop CountDown Timer
            if(countDownTimer != null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
        resetInputs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_reserve);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        hourEdit = (EditText) findViewById(R.id.edit_hour);
        minuteEdit = (EditText) findViewById(R.id.edit_minute);
        secondEdit = (EditText) findViewById(R.id.edit_second);

        minuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // Minutes above 59 are clamped to 59 with a message. setText runs this watcher
                // again, and the second pass accepts 59. Hours have no upper limit here.
                if(!str.equals("")){
                    int minute = Integer.valueOf(str);
                    if(minute > 59){
                        Toast.makeText(TBSFinishReserveActivity.this, getString(R.string.alarm_finish_time_info_message_2), Toast.LENGTH_SHORT).show();
                        minuteEdit.setText("59");
                        minuteEdit.setSelection(minuteEdit.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Seconds are shown by the countdown and never typed in.
        secondEdit.setEnabled(false);

        resetInputs();

        reserveButton = (Button) findViewById(R.id.btn_finish_reserve);
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(hourEdit.getText().toString().equals("")){
                    hourEdit.setText(hourEdit.getHint().toString());
                }

                if(minuteEdit.getText().toString().equals("")){
                    minuteEdit.setText(minuteEdit.getHint().toString());
                }

                // Parsed only after the blanks were filled from the hints, so the text is never
                // empty here.
                hours = Long.valueOf(hourEdit.getText().toString());
                minutes = Long.valueOf(minuteEdit.getText().toString());

                // A zero total, such as 0 hours and 0 minutes, would target the current moment, so
                // it is rejected.
                if(hours + minutes == 0){
                    //시간을 입력해 주세요.
                    Toast.makeText(TBSFinishReserveActivity.this, getString(R.string.alarm_finish_time_info_message), Toast.LENGTH_SHORT).show();
                    return;
                }

                // For 1 hour 30 minutes: 3,600,000 + 1,800,000 = 5,400,000 ms after now.
                long triggerTime = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000);
                long target = System.currentTimeMillis() + triggerTime;

                Intent intent = new Intent();
                intent.setAction("com.zalmevo.tbs.finish.action");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(TBSFinishReserveActivity.this, APP_FINISH_ALARM_ID
                        , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // On API 23 and later the alarm may fire while the device is idle; RTC_WAKEUP uses
                // wall-clock time and wakes the device.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pendingIntent);
                }else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP, target, pendingIntent);
                }

                // Save Instant State
                PrefStore.setFinishAlarmRegistTime(TBSFinishReserveActivity.this, target);

                // The PendingIntent now exists, so this switches to the registered state and
                // starts the countdown.
                refreshReserveState();
            }
        });

        cancelButton = (Button) findViewById(R.id.btn_finish_reserve_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelReservation();
                refreshReserveState();
            }
        });

        // Restores the countdown for an alarm set on an earlier visit.
        refreshReserveState();
    }

    @Override
    protected void onDestroy() {
        // Stop CountDown Timer
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
