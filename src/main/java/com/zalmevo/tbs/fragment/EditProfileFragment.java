/*
 * Shows the user's profile with RegisterFormFragment's row binders and switches between a
 * read-only and an editable state. A single flag, editMode, drives applyEditMode: when true,
 * nickname, residence, birth date and gender are bound editable and the two password rows appear;
 * when false they are locked and the password rows removed. The submit button flips the flag and
 * relabels itself, while cancel either leaves edit mode or, when not editing, goes back. Name and
 * ID rows are bound the same way in both states.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jnhstudio.tbs_AndroidApp.R;

public class EditProfileFragment extends RegisterFormFragment {

    /**
     * Each new instance starts in view mode.
     */
    private boolean editMode = false;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_edit_profile, viewGroup, false);

        rootView.findViewById(R.id.img_btn_back).setOnClickListener(this::onBackClicked);

        // The first bind is read-only, matching the initial editMode value.
        applyEditMode(viewGroup.getContext(), false);

        Button btnSubmit = rootView.findViewById(R.id.btn_submit_profile);
        btnSubmit.setOnClickListener(v -> onSubmitClicked(btnSubmit, v));

        View btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> onCancelClicked(btnSubmit, v));

        return rootView;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onSubmitClicked(Button btnSubmit, View v) {

        // Each press flips the mode, so the first press unlocks the form and shows confirm, the
        // next locks it again and shows edit.
        editMode = !editMode;

        applyEditMode(v.getContext(), editMode);

        if (editMode) {
            btnSubmit.setText(R.string.action_confirm);
        } else {
            btnSubmit.setText(R.string.action_edit);
        }
    }

    private void onCancelClicked(Button btnSubmit, View v) {

        // While editing, cancel only returns to view mode and restores the edit label; a second
        // cancel then leaves the screen.
        if (editMode) {
            editMode = false;
            applyEditMode(v.getContext(), editMode);

            btnSubmit.setText(R.string.action_edit);
        } else {
            onBackPressed();
        }
    }

    private void applyEditMode(Context context, boolean editMode) {

        bindResidenceSpinner(rootView, context, R.id.layout_residences, editMode);
        bindBirthDateViews(rootView, R.id.layout_date_of_birth, editMode);
        bindGenderViews(rootView, R.id.layout_gender, editMode);
        // Name and ID pass false for both trailing flags whatever the mode, while nickname passes
        // editMode for both.
        bindInputRow(rootView, R.id.layout_name, R.string.profile_name, 0, 0, 0, false, false, null);
        bindInputRow(rootView, R.id.layout_id, R.string.register_id, 0, 0, 0, false, false, null);
        bindInputRow(rootView, R.id.layout_nickname, R.string.profile_nickname, 0, 0, 0, editMode, editMode, null);

        View passwordLayout = rootView.findViewById(R.id.layout_input_password);
        // GONE removes the password rows from layout in view mode, rather than leaving empty
        // space.
        passwordLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);

        View passwordConfirmLayout = rootView.findViewById(R.id.layout_retype_password);
        passwordConfirmLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }
}
