/*
 * Drives LauncherActivity's first start through its consent form and phone-state permission to the
 * intro screen, then checks that a re-created consent view still accepts item-by-item checking.
 * Preferences written by one step stay in the test application, so later steps and the second
 * launcher see them. tap clicks and then runs pending main-looper work, so toasts and fragment
 * changes are done before each assertion.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstStartTakesAllConsentsThenThePhonePermissionThenOpensTheIntro() {
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Checking only the term item leaves the form incomplete, so accepting shows the need-all
        // toast and stores nothing.
        CheckBox term = launcher.findViewById(R.id.layout_consent_term).findViewById(R.id.cb_item_consent);
        term.performClick();
        tap(launcher, R.id.btn_accept_consent);
        assertEquals(app.getString(R.string.msg_need_accept_all_consents), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefStore.isAcceptAllConsent(app));

        // The all box checks every item, so the same accept now stores consent and removes the
        // form's button from the view tree.
        tap(launcher, R.id.cb_all_consent);
        tap(launcher, R.id.btn_accept_consent);
        assertTrue(PrefStore.isAcceptAllConsent(app));
        assertNull(launcher.findViewById(R.id.btn_accept_consent));

        tap(launcher, R.id.btn_request_permissions);
        // Answering false denies the request: the denial toast shows and nothing starts, so the
        // launcher stays open for a retry.
        Host.answerPermissions(launcher, false);
        assertEquals(app.getString(R.string.permission_request_phone_state_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(launcher, R.id.btn_request_permissions);
        Host.answerPermissions(launcher, true);
        // getNextStartedActivity takes intents off the queue, so this consumes the intro start,
        // and the later check sees only the second launcher's own start.
        assertEquals(TBSIntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The next start has both, and goes straight on to the intro.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TBSIntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void consentsShownAgainAreAcceptedWithEachItemChecked() {
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // the form's view made anew, as on a return from the back stack
        FragmentManager fragments = launcher.getSupportFragmentManager();
        Fragment consents = fragments.findFragmentById(R.id.frame_launcher);
        // Detach destroys the fragment's view and attach builds a new one while the fragment
        // object stays; commitNow applies each change at once.
        fragments.beginTransaction().detach(consents).commitNow();
        fragments.beginTransaction().attach(consents).commitNow();

        // Only each row's own checkbox is clicked, so the all box must become checked from the
        // three items alone.
        for (int row : new int[] {R.id.layout_consent_term, R.id.layout_consent_personal, R.id.layout_consent_third_party}) {
            launcher.findViewById(row).findViewById(R.id.cb_item_consent).performClick();
        }
        assertTrue(((CheckBox) launcher.findViewById(R.id.cb_all_consent)).isChecked());
        tap(launcher, R.id.btn_accept_consent);
        assertTrue(PrefStore.isAcceptAllConsent(app));
    }

    private static void tap(LauncherActivity launcher, int id) {
        launcher.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
