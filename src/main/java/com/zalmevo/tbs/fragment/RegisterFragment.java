/*
 * Builds the sign-up form: consent checkboxes with an all-consent box, residence and birth-date
 * rows from the parent form class, text inputs, a name row and a carrier spinner. The all box and
 * the item boxes keep each other in step through two listeners. Checking the all box sets every
 * item, and any item change sets the all box to whether every item is checked. The syncEnabled
 * flag marks the one case where the all box changed because of an item, so that change is not
 * pushed back down to the items. Back and cancel both call onBackPressed.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.adapter.DropDownAdapter;
import com.zalmevo.tbs.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegisterFragment extends RegisterFormFragment {

    /**
     * Item boxes in binding order: term, personal, third party, then phone. The all box is not in
     * the list.
     */
    private final List<CheckBox> consentBoxes = new ArrayList<>();

    private CheckBox cbAllConsent;
    // guard to avoid recursion when automatically changing children state
    private boolean syncEnabled = true;
    /**
     * Recomputes the all box after any item change. It clears syncEnabled only when the all box
     * will really change, because setChecked fires its listener only on a change, and that
     * listener is what sets the flag back to true. Example: with four items, three checked, the
     * user checks the fourth; allChecked is true while the all box is false, so the flag drops,
     * the all box turns on, and onAllConsentChanged restores the flag without touching the items.
     */
    private CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            boolean allChecked = ListUtils.all(consentBoxes, CheckBox::isChecked);
            if (allChecked != cbAllConsent.isChecked()) {
                syncEnabled = false;
                cbAllConsent.setChecked(allChecked);
            }
        }
    };

    /**
     * Each consent layout holds its own cb_item_consent, so the box is looked up inside the given
     * container. A missing container or box is skipped and never joins consentBoxes.
     */
    private void bindConsentItem(View parent, @IdRes int layoutRes, @StringRes int checkBoxLabelRes) {
        View container = parent.findViewById(layoutRes);
        if (container != null) {
            CheckBox cb = container.findViewById(R.id.cb_item_consent);
            if (cb != null) {
                consentBoxes.add(cb);
                cb.setOnCheckedChangeListener(itemCheckListener);
                cb.setText(checkBoxLabelRes);
            }
        }
    }

    private void bindConsentViews(View parent) {
        // A recreated view binds new boxes, so those of an earlier view are dropped.
        consentBoxes.clear();
        cbAllConsent = parent.findViewById(R.id.cb_all_consent);
        cbAllConsent.setOnCheckedChangeListener((compoundButton, b) -> onAllConsentChanged(compoundButton, b));
        // Term/service consent section
        bindConsentItem(parent, R.id.layout_consent_term, R.string.register_term_service_consent);
        // Personal consent section
        bindConsentItem(parent, R.id.layout_consent_personal, R.string.register_term_personal_consent);
        // Third party consent section
        bindConsentItem(parent, R.id.layout_consent_third_party, R.string.term_accept_third_party);
        // phone-specific consent (set up manually)
        CheckBox cbPhoneConsent = parent.findViewById(R.id.cb_consent_phone);
        consentBoxes.add(cbPhoneConsent);
        cbPhoneConsent.setOnCheckedChangeListener(itemCheckListener);
    }

    /**
     * A zero resource id leaves that part of the row as the layout defines it. The click listener
     * is set even when null, which leaves the button with none, as in every call from
     * onCreateView.
     */
    private void bindInputItem(View parent,
                               @IdRes int container,
                               @StringRes int titleRes,
                               @StringRes int hintRes,
                               @StringRes int action,
                               @DrawableRes int actionBg,
                               View.OnClickListener actionClick) {
        View item = parent.findViewById(container);
        if (item != null) {
            TextView title = item.findViewById(R.id.tv_item_title);
            if (title != null && titleRes != 0) {
                title.setText(titleRes);
            }
            EditText input = item.findViewById(R.id.edt_input);
            if (input != null && hintRes != 0) {
                input.setHint(hintRes);
            }
            Button btn = item.findViewById(R.id.btn_submit);
            if (btn != null) {
                if (action != 0) {
                    btn.setText(action);
                }
                if (actionBg != 0) {
                    btn.setBackgroundResource(actionBg);
                }
                btn.setOnClickListener(actionClick);
            }
        }
    }

    /**
     * The name is shown as hint text, not as content; a null name clears the hint.
     */
    private void bindNameItem(View parent,
                              @IdRes int container,
                              @StringRes int titleRes,
                              String name) {
        View item = parent.findViewById(container);
        if (item != null) {
            TextView title = item.findViewById(R.id.tv_item_title);
            if (title != null && titleRes != 0) {
                title.setText(titleRes);
            }
            TextView nameText = item.findViewById(R.id.tv_item_content);
            if (nameText != null) {
                nameText.setHint(name);
            }
        }
    }

    /**
     * A user change copies the all box state to every item. Each item listener is detached around
     * setChecked so the items do not recompute the all box once per box mid-loop. When the flag is
     * false the change came from itemCheckListener, so the flag is only reset.
     */
    private void onAllConsentChanged(CompoundButton button, boolean isChecked) {
        if (syncEnabled) {
            for (CheckBox cb: consentBoxes) {
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(isChecked);
                cb.setOnCheckedChangeListener(itemCheckListener);
            }
        } else {
            this.syncEnabled = true;
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onCancelClick(View v) {
        onBackPressed();
    }

    /**
     * The spinner lists the phone_network string array, with the selected text tinted in the
     * register hint colour.
     */
    protected void bindNetworkSpinner(View parent, Context context, @IdRes int container, @StringRes int titleRes) {
        View netProviderView = parent.findViewById(container);
        if (null != netProviderView) {
            TextView spinnerTitle = netProviderView.findViewById(R.id.tv_item_title);
            if (spinnerTitle != null && titleRes != 0) {
                spinnerTitle.setText(titleRes);
            }
            AppCompatSpinner netCodeSpinner = netProviderView.findViewById(R.id.spinner_one);
            if (netCodeSpinner != null) {
                List<String> networkSource = Arrays.asList(context.getResources().getStringArray(R.array.phone_network));
                DropDownAdapter<String> adapter = new DropDownAdapter<>(context, networkSource);
                @ColorInt int color = ContextCompat.getColor(context, R.color.register_hint);
                adapter.setSelectedTextColor(color);
                adapter.setDropDownArrow(0);
                netCodeSpinner.setAdapter(adapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        View backBtn = view.findViewById(R.id.img_btn_back);
        backBtn.setOnClickListener(v -> onBackClick(v));
        // consent sections
        bindConsentViews(view);
        // register form views
        bindResidenceSpinner(view, container.getContext(), R.id.layout_residences, true);
        bindBirthDateViews(view, R.id.layout_date_of_birth, true);
        bindInputItem(view, R.id.layout_nickname, R.string.profile_nickname, 0, 0, 0, null);
        bindInputItem(view, R.id.layout_id, R.string.register_id, R.string.register_enter_id_hint, 0, 0, null);
        bindNameItem(view, R.id.layout_phone_name, R.string.register_name, null);
        bindNetworkSpinner(view, container.getContext(), R.id.layout_phone_network, R.string.register_news_agency);
        bindInputItem(view, R.id.layout_phone_number, R.string.register_phone_number, R.string.register_phone_number_hint, R.string.register_send_verification, R.drawable.bg_send_verification, null);
        bindInputItem(view, R.id.layout_otp, R.string.register_certification_number, R.string.register_otp_hint, R.string.register_confirm_verification, R.drawable.bg_register_btn_green, null);

        View cancelBtn = view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(v -> onCancelClick(v));
        return view;
    }
}
