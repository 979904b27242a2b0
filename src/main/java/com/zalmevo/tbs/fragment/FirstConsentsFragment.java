/*
 * Shows the first-run consent form: one checkbox per consent item, an all-agree box, and residence
 * and birth-date inputs from RegisterFormFragment, with no back button. The item boxes and the all
 * box are kept in step both ways: toggling the all box sets each item with its listener detached,
 * and an item change sets the all box to whether every item is checked, with applyNextToggle
 * stopping that one programmatic change from fanning back out. The accept button reports through
 * AcceptedListener only when all items are checked and shows a toast otherwise. Until
 * setRequestConsentCallback is called, an accepted form has no effect.
 */
package com.zalmevo.tbs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstConsentsFragment extends RegisterFormFragment {

    private CheckBox allCheckBox;

    private final List<CheckBox> itemCheckBoxes = new ArrayList<>();
    /**
     * True means the next all-box change should be applied to the items; itemCheckListener sets it
     * false just before its own setChecked call.
     */
    private boolean applyNextToggle = true;

    /**
     * Null until setRequestConsentCallback is called.
     */
    private AcceptedListener consentCallback;

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = layoutInflater.inflate(R.layout.fragment_first_consents_request, viewGroup, false);

        // Hides the back button, so the form offers no way back.
        rootView.findViewById(R.id.img_btn_back).setVisibility(View.GONE);

        View btnAccept = rootView.findViewById(R.id.btn_accept_consent);
        btnAccept.setOnClickListener(this::onAcceptClicked);

        bindViews(rootView);

        bindResidenceSpinner(rootView, viewGroup.getContext(), R.id.layout_residences, true);
        bindBirthDateViews(rootView, R.id.layout_date_of_birth, true);

        return rootView;
    }

    private void bindViews(View rootView) {

        // A recreated view binds new boxes, so those of an earlier view are dropped.
        itemCheckBoxes.clear();
        allCheckBox = rootView.findViewById(R.id.cb_all_consent);
        allCheckBox.setOnCheckedChangeListener(this::onAllToggled);

        bindConsentItem(rootView, R.id.layout_consent_term, R.string.term_accept_term_of_service);
        bindConsentItem(rootView, R.id.layout_consent_personal, R.string.term_accept_personal_info);
        bindConsentItem(rootView, R.id.layout_consent_third_party, R.string.term_accept_location);
    }

    private void bindConsentItem(View rootView, int layoutId, int stringResId) {
        View layoutItem = rootView.findViewById(layoutId);
        // A missing layout or checkbox is skipped, so the list may hold fewer boxes and the all
        // checks then cover only those found.
        if (layoutItem == null) {
            return;
        }

        CheckBox itemCheckBox = layoutItem.findViewById(R.id.cb_item_consent);
        if (itemCheckBox == null) {
            return;
        }

        itemCheckBoxes.add(itemCheckBox);
        itemCheckBox.setOnCheckedChangeListener(itemCheckListener);

        // The consent text is set on the checkbox itself.
        itemCheckBox.setText(stringResId);
    }

    private CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            boolean checkedForAll = ListUtils.all(itemCheckBoxes, CheckBox::isChecked);

            // CompoundButton only notifies listeners when the state changes, so setting an equal
            // value would leave applyNextToggle false and swallow the user's next all-box toggle.
            if (checkedForAll == allCheckBox.isChecked()) {
                return;
            }

            // Example: all three checked and the user unchecks one; checkedForAll is false, the
            // all box is true, so the flag drops and onAllToggled resets it instead of unchecking
            // the other two.
            applyNextToggle = false;
            allCheckBox.setChecked(checkedForAll);
        }
    };

    private void onAllToggled(CompoundButton compoundButton, boolean checked) {

        if (applyNextToggle) {

            for (CheckBox checkBox : itemCheckBoxes) {

                // Detaching the listener keeps each item's change from re-entering
                // itemCheckListener and flipping the all box mid-loop.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checked);
                checkBox.setOnCheckedChangeListener(itemCheckListener);
            }
        } else {
            applyNextToggle = true;
        }
    }

    private void onAcceptClicked(View v) {
        validateAndAccept();
    }

    private void validateAndAccept() {

        // Checks the item boxes themselves, not the all box.
        if (ListUtils.all(itemCheckBoxes, CompoundButton::isChecked)) {
            if (consentCallback != null) {
                consentCallback.onAccepted();
            }
        } else {
            Toast.makeText(getContext(), R.string.msg_need_accept_all_consents, Toast.LENGTH_LONG).show();
        }
    }

    public void setRequestConsentCallback(AcceptedListener callback) {
        this.consentCallback = callback;
    }

    public interface AcceptedListener {
        void onAccepted();
    }
}
