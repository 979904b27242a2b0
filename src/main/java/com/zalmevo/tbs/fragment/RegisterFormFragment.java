/*
 * Holds the shared registration form state (birth date, gender and residence area) and binds
 * included layout blocks to it. Each bind method finds an included view by id and returns silently
 * if it is missing. It then fills the child views from the current field values and sets listeners
 * that write the user's changes back into those fields. The isEnabled flag lets the same helpers
 * draw either an editable form or a read-only one. The helpers are protected and this class has no
 * view of its own, so subclasses call them from their own view setup and read the fields.
 */
package com.zalmevo.tbs.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.adapter.DropDownAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class RegisterFormFragment extends BaseFragment {

    enum Gender {
        MALE, FEMALE
    }

    /**
     * Starts at the current date and time, so the picker and labels show today until the user
     * picks a date.
     */
    protected Calendar birthCalendar = Calendar.getInstance();
    protected Gender gender = Gender.MALE;
    protected String selectedArea;
    /**
     * Only the spinner listener updates this; the default path in bindResidenceSpinner sets only
     * selectedArea, which still matches because the index starts at 0, the first area.
     */
    protected int selectedAreaIndex;


    private void showBirthDatePicker(final TextView year, final TextView month, final TextView day, View view) {
        // The dialog opens on the stored date, so reopening it shows the last pick.
        DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(),
                (picker, pickedYear, pickedMonth, pickedDay) -> onBirthDateSet(year, month, day, picker, pickedYear, pickedMonth, pickedDay),
                birthCalendar.get(Calendar.YEAR),
                birthCalendar.get(Calendar.MONTH),
                birthCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void onGenderChanged(RadioGroup radioGroup, int checkedId) {
        // Any id other than rb_female, including -1 when the group is cleared, maps to MALE.
        if (checkedId == R.id.rb_female) {
            gender = Gender.FEMALE;
        } else {
            gender = Gender.MALE;
        }
    }

    private void showBirthDate(TextView yearTextView, TextView monthTextView, TextView dayTextView, Calendar calendar) {
        yearTextView.setText(getString(R.string.suffix_year, calendar.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so adding 1 turns a stored 0 into the label for month 1.
        monthTextView.setText(getString(R.string.suffix_month, (calendar.get(Calendar.MONTH) + 1)));
        dayTextView.setText(getString(R.string.suffix_day, calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * pickedMonth comes from DatePicker as a zero-based month and is stored unchanged, matching
     * Calendar.MONTH.
     */
    private void onBirthDateSet(TextView year, TextView month, TextView day, DatePicker datePicker, int pickedYear, int pickedMonth, int pickedDay) {
        birthCalendar.set(Calendar.YEAR, pickedYear);
        birthCalendar.set(Calendar.MONTH, pickedMonth);
        birthCalendar.set(Calendar.DAY_OF_MONTH, pickedDay);
        // The labels are redrawn from the updated calendar rather than from the picked values
        // directly.
        showBirthDate(year, month, day, birthCalendar);
    }

    protected void bindBirthDateViews(View view, int viewId, boolean isEnabled) {

        View includeView = view.findViewById(viewId);
        if (includeView == null) return;
        final TextView year = includeView.findViewById(R.id.tv_input_1);
        final TextView month = includeView.findViewById(R.id.tv_input_2);
        final TextView day = includeView.findViewById(R.id.tv_input_3);

        // Labels show the stored date before any pick, which also restores the value when the view
        // is rebuilt.
        showBirthDate(year, month, day, birthCalendar);
        // One listener is shared by all three labels, so tapping year, month or day opens the same
        // picker and updates all three.
        View.OnClickListener onClickListener = v -> showBirthDatePicker(year, month, day, v);
        year.setOnClickListener(onClickListener);
        month.setOnClickListener(onClickListener);
        day.setOnClickListener(onClickListener);

        // Disabled labels ignore clicks, which keeps the date read-only.
        year.setEnabled(isEnabled);
        month.setEnabled(isEnabled);
        day.setEnabled(isEnabled);
    }

    protected void bindGenderViews(View view, int viewId, boolean isEnabled) {

        View includeView = view.findViewById(viewId);
        if (includeView == null) return;
        final RadioGroup radioGroup = includeView.findViewById(R.id.rbg_gender);
        // The listener is set before the setChecked calls below, so restoring the state goes
        // through onGenderChanged and writes back the same gender.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onGenderChanged(group, checkedId));

        RadioButton rb_male = view.findViewById(R.id.rb_male);
        RadioButton rb_female = view.findViewById(R.id.rb_female);

        rb_male.setChecked(gender == Gender.MALE);
        rb_female.setChecked(gender == Gender.FEMALE);

        // Disabling the group does not disable its buttons, so in read-only mode the loop hides
        // every unchecked button: with FEMALE stored, only the female button stays visible.
        radioGroup.setEnabled(isEnabled);

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                child.setVisibility(isEnabled || ((RadioButton) child).isChecked() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A zero resource id leaves that title, hint, label or background as defined in the layout.
     */
    protected void bindInputRow(View view, int viewId, int titleStrId, int hintStrId, int buttonStrId, int buttonBackgroundDrawableId, boolean buttonVisible, boolean isEnabled, View.OnClickListener onSubmitButtonClicked) {
        View includeView = view.findViewById(viewId);
        if (includeView == null) return;

        TextView titleTextView = includeView.findViewById(R.id.tv_item_title);
        if (titleTextView != null && titleStrId != 0) {
            titleTextView.setText(titleStrId);
        }

        EditText editText = includeView.findViewById(R.id.edt_input);
        if (editText != null) {
            editText.setEnabled(isEnabled);
            if(hintStrId != 0) {
                editText.setHint(hintStrId);
            }
        }

        Button button = includeView.findViewById(R.id.btn_submit);
        if (button != null) {
            if (buttonStrId != 0) {
                button.setText(buttonStrId);
            }
            if (buttonBackgroundDrawableId != 0) {
                button.setBackgroundResource(buttonBackgroundDrawableId);
            }

            // The click listener is set even when the button is hidden, so showing the button
            // later needs no rebinding.
            button.setOnClickListener(onSubmitButtonClicked);
            button.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
            button.setEnabled(isEnabled);
        }
    }

    protected void bindResidenceSpinner(View view, final Context context, int viewId, boolean isEnabled) {
        View includeView = view.findViewById(viewId);
        if (includeView == null) return;

        AppCompatSpinner spinner = includeView.findViewById(R.id.spinner_one);
        if (spinner == null) return;

        // The area list comes from a string array resource, and spinner positions index into this
        // same list.
        final List<String> areas = Arrays.asList(context.getResources().getStringArray(R.array.residence_area));
        final DropDownAdapter dropDownAdapter = new DropDownAdapter<>(context, areas);
        dropDownAdapter.setSelectedTextColor(ContextCompat.getColor(context, R.color.register_hint));
        dropDownAdapter.setDropDownArrow(0);
        spinner.setAdapter(dropDownAdapter);

        // A saved area that is still in the list is reselected; otherwise the first area becomes
        // the value, so selectedArea is never null after this call.
        if(selectedArea != null && areas.indexOf(selectedArea) >= 0) {
            spinner.setSelection(areas.indexOf(selectedArea));
        } else {
            // default
            selectedArea = areas.get(0);
        }

        spinner.setEnabled(isEnabled);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly into areas because the adapter was built from that
                // list.
                selectedArea = areas.get(position);
                selectedAreaIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
