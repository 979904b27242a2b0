/*
 * Settings screen for starting the app automatically: an enable switch, start and end times, and
 * repeat weekdays. Every change is written to PrefStore at once, and onStop builds an
 * AutoAppScheduler to schedule the next event from what is stored. On Android 6 and later the
 * switch is hidden behind a prompt until overlay drawing is allowed. The prompt opens the system
 * overlay settings with request code 100, and onActivityResult re-checks on return. The weekday
 * buttons carry Calendar day constants as tags and share one repeat list with the label text.
 */
package com.zalmevo.tbs.fragment;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.service.AutoAppScheduler;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * settings page for starting the app automatically: enable switch,
 * start and end time and the days of week to repeat on
 */
public class ReservationSettingsFragment extends BaseFragment {

    /**
     * Maps Calendar day constants, SUNDAY as 1 through SATURDAY as 7, to short label strings. A
     * stored value outside this map is left out of the repeat text.
     */
    private static final HashMap<Integer, Integer> dayTagMap = new HashMap<>();

    static {
        dayTagMap.put(Calendar.MONDAY, R.string.day_mon);
        dayTagMap.put(Calendar.TUESDAY, R.string.day_tue);
        dayTagMap.put(Calendar.WEDNESDAY, R.string.day_wed);
        dayTagMap.put(Calendar.THURSDAY, R.string.day_thu);
        dayTagMap.put(Calendar.FRIDAY, R.string.day_fri);
        dayTagMap.put(Calendar.SATURDAY, R.string.day_sat);
        dayTagMap.put(Calendar.SUNDAY, R.string.day_sun);
    }

    private SwitchCompat autoSwitch;
    private TextView overlayPermissionText;

    /**
     * Selection state and list membership move together: selecting adds the button's tag and
     * deselecting removes it. The Integer cast makes remove drop the element equal to the day
     * instead of treating it as an index; without it, removing MONDAY (2) would delete whatever
     * sits at position 2. The whole list is stored after each tap.
     */
    private void toggleDay(List<Integer> repeats, TextView repeatText, View view) {
        boolean selected = !view.isSelected();
        view.setSelected(selected);
        if (selected) {
            // insert day from button tag, set app repeat days
            repeats.add((Integer)view.getTag());
        } else {
            // remove the day
            repeats.remove((Integer)view.getTag());
        }
        PrefStore.setAutoAppRepeat(view.getContext(), repeats);
        updateRepeatText(repeatText, repeats);
    }

    /**
     * The button is used only for its context. The views are enabled or disabled first, then the
     * flag is stored.
     */
    private void onAutoEnableChanged(final View startTime,
                                     final View endTime,
                                     final View repeatLayout,
                                     final LinearLayout daysView,
                                     CompoundButton button,
                                     boolean enabled) {
        setSettingsEnabled(startTime, endTime, repeatLayout, daysView, enabled);
        // setup the global auto app state
        PrefStore.setAutoAppEnable(button.getContext(), enabled);
    }

    /**
     * Request code 100 must match the check in onActivityResult, which re-reads the permission
     * when the settings screen returns.
     */
    private void requestOverlayPermission(Context ctx, View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+ctx.getPackageName()));
        startActivityForResult(intent, 100);
    }

    private void onEndTimeSet(TextView textView, TimePicker timePicker, int hour, int minute) {
        textView.setText(getString(R.string.setting_time_format, hour, minute));
        // store the auto app end time
        PrefStore.setAutoEndTime(timePicker.getContext(), hour, minute);
    }

    /**
     * The picker opens at the stored end time in 24-hour mode. The chosen time is shown and saved
     * only when the user confirms.
     */
    private void showEndTimePicker(Context context, TextView textView, View view) {
        @NonNull final Pair<Integer, Integer> endTime = PrefStore.getAutoEndTime(context);
        TimePickerDialog dialog = new TimePickerDialog(view.getContext(),
                (picker, h, m) -> onEndTimeSet(textView, picker, h, m),
                endTime.first, endTime.second, true);
        dialog.show();
    }

    private void openReserveList(View v) {
        // open the reservation list
        showChildScreen(new AlarmProgramFragment(), false);
    }

    private void openFinishSettings(View v){
        showChildScreen(new FinishReserveFragment(), false);

    }

    private void onStartTimeSet(TextView textView, TimePicker timePicker, int hour, int minute) {
        textView.setText(getString(R.string.setting_time_format, hour, minute));
        // store the auto app start time
        PrefStore.setAutoStartTime(timePicker.getContext(), hour, minute);
    }

    private void showStartTimePicker(Context context, TextView textView, View view) {
        @NonNull final Pair<Integer, Integer> startTime = PrefStore.getAutoStartTime(context);
        TimePickerDialog dialog = new TimePickerDialog(view.getContext(),
                (picker, h, m) -> onStartTimeSet(textView, picker, h, m),
                startTime.first, startTime.second, true);
        dialog.show();
    }

    /**
     * Does nothing unless the host is TBSMainActivity, so the list and finish screens open only
     * there.
     */
    private void showChildScreen(Fragment fragment, boolean isTotalFull){
        FragmentActivity activity = getActivity();
        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity)activity).showChildScreen(fragment, isTotalFull);
        }
    }

    /**
     * Disabling also collapses the day panel if it is open, while enabling leaves it collapsed. A
     * disabled repeat row stops responding to taps, so the panel cannot be reopened until the
     * switch is turned back on.
     */
    private void setSettingsEnabled(View startTime, View endTime, View repeatTime, View repeatDays, boolean enable) {
        startTime.setEnabled(enable);
        endTime.setEnabled(enable);
        repeatTime.setEnabled(enable);
        if (repeatDays.getVisibility() == View.VISIBLE && !enable) {
            repeatDays.setVisibility(View.GONE);
        }
    }

    private boolean isOverlayPermissionMissing() {
        // No need to check permission in android 6-
        // true while the overlay permission is still missing
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                !Settings.canDrawOverlays(requireContext());
    }

    private void updateRepeatText(TextView textView, List<Integer> repeats) {
        // Sorts the shared list in place by Calendar constant, so Sunday (1) comes first in the
        // text even though the buttons start at Monday. Example: repeats [7, 2, 1] becomes [1, 2,
        // 7] and reads as the Sunday, Monday and Saturday labels joined by commas.
        Collections.sort(repeats, (l, r) -> l - r);
        // generate the repeat weekdays text
        StringBuilder builder = new StringBuilder();
        for (Integer idx: repeats) {
            // find day M, T, W, F, S by day of week index
            Integer res = dayTagMap.get(idx);
            if (null != res) {
                builder.append(getString(res));
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            // remove the trailing ","
            builder.deleteCharAt(builder.length() - 1);
        }
        textView.setText(builder.toString());
    }

    /**
     * Runs once while binding and again after the overlay settings screen returns.
     */
    private void updateOverlayVisibility() {
        if (isOverlayPermissionMissing()) {
            // Hide switcher and show the permission prompt while overlay permission is missing
            autoSwitch.setVisibility(View.GONE);
            overlayPermissionText.setVisibility(View.VISIBLE);
        } else {
            autoSwitch.setVisibility(View.VISIBLE);
            overlayPermissionText.setVisibility(View.GONE);
        }
    }

    private void bindViews(View view, Context context) {
        autoSwitch = view.findViewById(R.id.switch_auto_app);
        overlayPermissionText = view.findViewById(R.id.app_draw_overlay_permission_view);

        // bind the start time layouts
        final View startTime = bindStartTime(view, context);
        // find auto app end time layout
        final View endTime = bindEndTime(view, context);
        // repeat days selection
        final View repeatTime = view.findViewById(R.id.layout_repeat);
        final TextView repeatText = view.findViewById(R.id.tv_repeat);
        final LinearLayout linearLayout = view.findViewById(R.id.layout_days_selected);
        // The repeat row only shows or hides the day panel; days are selected on the buttons
        // inside it.
        repeatTime.setOnClickListener(v -> {
            linearLayout.setVisibility(linearLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // One list is captured by every day button's handler, so each tap and each sort act on the
        // same values that are stored.
        final List<Integer> repeats = PrefStore.getAutoAppRepeat(context);
        // tag the weekday buttons with Calendar day constants, starting with Monday
        int beginTag = Calendar.MONDAY;
        // Only Button children receive a day, so other children do not use one up. Seven buttons
        // get MONDAY (2) through SATURDAY (7) and then SUNDAY (1). A day counts as selected when
        // its number is in the stored list.
        for (int idx = 0; idx < linearLayout.getChildCount(); ++idx) {
            View found = linearLayout.getChildAt(idx);
            if (found instanceof Button) {
                found.setTag(Integer.valueOf(beginTag));
                found.setOnClickListener(v -> {
                    toggleDay(repeats, repeatText, v);
                });
                // set button selected or unselected by auto app day of week settings
                found.setSelected(repeats.contains(beginTag));
                // wrap to Sunday after Saturday
                if (++beginTag > Calendar.SATURDAY) {
                    beginTag = Calendar.SUNDAY;
                }
            }
        }
        // update repeat texts, redefinition days to readable text format
        updateRepeatText(repeatText, repeats);

        boolean enabled = PrefStore.isAutoAppEnable(context);

        // The stored state is applied before the listener is attached, so restoring it does not
        // write the preference back or re-run the enabling logic.
        autoSwitch.setChecked(enabled);
        autoSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            onAutoEnableChanged(startTime, endTime, repeatTime, linearLayout, compoundButton, b);
        });

        overlayPermissionText.setOnClickListener(v -> {
            requestOverlayPermission(context, v);
        });

        updateOverlayVisibility();

        // update all views state by global app auto timer settings
        setSettingsEnabled(startTime, endTime, repeatTime, linearLayout, enabled);
    }

    /**
     * Shows the stored end time and returns the row so the switch can enable or disable it.
     */
    private View bindEndTime(View view, Context context) {
        final View endTime = view.findViewById(R.id.layout_end_time);
        final TextView textView = view.findViewById(R.id.tv_end_time);
        final Pair<Integer, Integer> hourMinute = PrefStore.getAutoEndTime(context);
        textView.setText(getString(R.string.setting_time_format, hourMinute.first, hourMinute.second));
        endTime.setOnClickListener(v -> {
            showEndTimePicker(context, textView, v);
        });
        return endTime;
    }

    private void bindButtons(View view) {
        view.findViewById(R.id.alarm_reserve_list).setOnClickListener(v -> openReserveList(v));
        view.findViewById(R.id.finish_reserve_setting).setOnClickListener(v -> openFinishSettings(v));
    }

    private View bindStartTime(View view, Context context) {
        final View startTime = view.findViewById(R.id.layout_start_time);
        final TextView textView = view.findViewById(R.id.tv_start_time);
        final Pair<Integer, Integer> hourMinute = PrefStore.getAutoStartTime(context);
        textView.setText(getString(R.string.setting_time_format, hourMinute.first, hourMinute.second));
        startTime.setOnClickListener(v -> {
            showStartTimePicker(context, textView, v);
        });
        return startTime;
    }

    /**
     * The result code is not checked; the permission is queried again and the switch or the prompt
     * is shown to match.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            updateOverlayVisibility();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservation_settings, container, false);
        super.setupTopBar(view, R.string.setting_reserve);
        bindButtons(view);
        bindViews(view, container.getContext());
        return view;
    }

    /**
     * Runs on every stop, whether or not a setting changed, so the schedule follows what PrefStore
     * holds at that moment.
     */
    @Override
    public void onStop() {
        super.onStop();
        // settings may have changed, schedule the next automatic event
        ListUtils.let(getContext(), ctx -> {
            AutoAppScheduler scheduler = new AutoAppScheduler(ctx);
            scheduler.scheduleNextEvent();
        });
    }



}
