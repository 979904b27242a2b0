/*
 * Shows the register and edit-profile forms as child screens of the on-air main activity and works
 * their widgets by taps. The helpers find a view by its row id and then by an inner id, because
 * every form row reuses the same inner ids such as tv_input_1, spinner_one and cb_item_consent.
 * Dates are picked through the latest DatePickerDialog, and the main looper is idled after
 * confirming so the chosen date reaches the three text views. The register test covers the consent
 * boxes, the birth date and the two spinners. The edit-profile test covers the switch between
 * read-only and editing.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The register and edit-profile forms (nothing in the app opens them yet) shown on the main screen: their own widgets. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RegisterFormsTest {

    /**
     * Shows the form with showChildScreen(form, true) and settles the screen, so the caller can
     * read getView() at once.
     */
    private static <T extends Fragment> T show(TBSMainActivity activity, T form) throws Exception {
        activity.showChildScreen(form, true);
        OnAirScreen.settle();
        return form;
    }

    /**
     * Searches inside rowId first, because the same viewId appears in several rows of the form.
     */
    private static String text(View form, int rowId, int viewId) {
        return ((TextView) form.findViewById(rowId).findViewById(viewId)).getText().toString();
    }

    /** Taps the birth year, picks the date in the picker and confirms it. */
    private static void pickBirthDate(View form, int year, int month, int day) {
        form.findViewById(R.id.layout_date_of_birth).findViewById(R.id.tv_input_1).performClick();
        // The tap on the year text opens the picker, and the latest dialog is taken to be that
        // picker, so no other dialog may open in between.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 4 means May and the form shows "5월".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Spinner spinner(View form, int rowId) {
        return form.findViewById(rowId).findViewById(R.id.spinner_one);
    }

    @Test
    public void registerFormTakesConsentsBirthDateResidenceAndCarrier() throws Exception {
        TBSMainActivity activity = OnAirScreen.open(null, null);
        RegisterFragment register = show(activity, new RegisterFragment());
        // its view made anew, as on a return from the back stack
        activity.getSupportFragmentManager().beginTransaction().detach(register).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(register).commitNow();
        View form = register.getView();

        CheckBox all = form.findViewById(R.id.cb_all_consent);
        CheckBox phone = form.findViewById(R.id.cb_consent_phone);
        CheckBox term = form.findViewById(R.id.layout_consent_term).findViewById(R.id.cb_item_consent);
        // each item checked by itself checks the all box
        for (int row : new int[] {R.id.layout_consent_term, R.id.layout_consent_personal, R.id.layout_consent_third_party}) {
            form.findViewById(row).findViewById(R.id.cb_item_consent).performClick();
        }
        phone.performClick();
        assertTrue(all.isChecked());
        // Two taps on the all box turn everything off and then on again, so every item ends up
        // checked.
        all.performClick();
        all.performClick();
        assertTrue(phone.isChecked() && term.isChecked());
        // Unchecking one item clears the all box but leaves the other items checked; checking it
        // again turns the all box back on.
        term.performClick();
        assertFalse(all.isChecked());
        assertTrue(phone.isChecked());
        term.performClick();
        assertTrue(all.isChecked());

        pickBirthDate(form, 1990, 4, 15);
        assertEquals(List.of("1990년", "5월", "15일"), List.of(text(form, R.id.layout_date_of_birth, R.id.tv_input_1),
                text(form, R.id.layout_date_of_birth, R.id.tv_input_2), text(form, R.id.layout_date_of_birth, R.id.tv_input_3)));

        Spinner residence = spinner(form, R.id.layout_residences);
        // The selection is shown only after the looper settles, so the selected view is read after
        // settle().
        residence.setSelection(3);
        OnAirScreen.settle();
        assertEquals(activity.getResources().getStringArray(R.array.residence_area)[3], ((TextView) residence.getSelectedView()).getText().toString());
        Spinner carrier = spinner(form, R.id.layout_phone_network);
        carrier.setSelection(2);
        OnAirScreen.settle();
        assertEquals(activity.getResources().getStringArray(R.array.phone_network)[2], ((TextView) carrier.getSelectedView()).getText().toString());
        // The carrier row's title is the news agency string, while its choices come from the
        // phone_network array.
        assertEquals(activity.getString(R.string.register_news_agency), text(form, R.id.layout_phone_network, R.id.tv_item_title));
    }

    @Test
    public void editProfileTogglesBetweenReadOnlyAndEditing() throws Exception {
        TBSMainActivity activity = OnAirScreen.open("listener1", "Morning Bird");
        View form = show(activity, new EditProfileFragment()).getView();
        TextView submit = form.findViewById(R.id.btn_submit_profile);
        RadioButton male = form.findViewById(R.id.rb_male);
        RadioButton female = form.findViewById(R.id.rb_female);

        // In read-only mode the password rows are hidden, the nickname, date and residence inputs
        // are disabled, and only one gender button is visible.
        assertEquals(View.GONE, form.findViewById(R.id.layout_input_password).getVisibility());
        assertFalse(form.findViewById(R.id.layout_nickname).findViewById(R.id.edt_input).isEnabled());
        assertFalse(form.findViewById(R.id.layout_date_of_birth).findViewById(R.id.tv_input_1).isEnabled());
        assertFalse(spinner(form, R.id.layout_residences).isEnabled());
        assertEquals(View.GONE, female.getVisibility());

        // The same button switches modes, and its label tells which mode the next tap leads to:
        // confirm while editing, edit while read-only.
        submit.performClick();
        assertEquals(activity.getString(R.string.action_confirm), submit.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_input_password).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_retype_password).getVisibility());
        assertTrue(form.findViewById(R.id.layout_nickname).findViewById(R.id.edt_input).isEnabled());
        assertTrue(spinner(form, R.id.layout_residences).isEnabled());
        female.performClick();
        // Month 11 is December in the zero-based picker, which gives "12월".
        pickBirthDate(form, 1985, 11, 3);
        assertEquals("12월", text(form, R.id.layout_date_of_birth, R.id.tv_input_2));

        // Confirming returns to read-only and keeps the edited gender and date, so now the male
        // button is the hidden one.
        submit.performClick();
        assertEquals(activity.getString(R.string.action_edit), submit.getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.layout_input_password).getVisibility());
        assertEquals(View.GONE, male.getVisibility());
        assertTrue(female.isChecked() && female.getVisibility() == View.VISIBLE);
        assertEquals(List.of("1985년", "12월", "3일"), List.of(text(form, R.id.layout_date_of_birth, R.id.tv_input_1),
                text(form, R.id.layout_date_of_birth, R.id.tv_input_2), text(form, R.id.layout_date_of_birth, R.id.tv_input_3)));

        // Entering editing again and pressing cancel returns to read-only without a second submit.
        submit.performClick();
        form.findViewById(R.id.btn_cancel).performClick();
        assertEquals(activity.getString(R.string.action_edit), submit.getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.layout_input_password).getVisibility());
    }
}
