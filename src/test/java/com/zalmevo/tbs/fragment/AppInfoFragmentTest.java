/*
 * Checks the app info screen reached from the drawer menu on a 411x891 dp screen. appInfo() stores
 * a latest version in PrefStore and only then builds the main screen again and opens the menu
 * item, so the screen compares that stored version with the app's own 1.0.0. A newer stored
 * version shows an update button that opens the store page; an equal one hides it. The stored
 * value is reset to empty after each test.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppInfoFragmentTest {

    /** The latest version as the intro stores it from the config's latest_app_info; the app itself is 1.0.0. */
    private static View appInfo(String latest) throws Exception {
        Host.server();
        Host.phone();
        // The version must be stored before DrawerScreen.again() builds the screen that reads it.
        PrefStore.setRecentVersion(RuntimeEnvironment.getApplication(), latest);
        TBSMainActivity activity = DrawerScreen.again();
        DrawerScreen.openMenu(activity, R.string.menu_app_info);
        return activity.getSupportFragmentManager().findFragmentByTag("AppInfoFragment").requireView();
    }

    /**
     * Sets the stored latest version back to the empty string after every test, whichever version
     * the test wrote.
     */
    @After
    public void restorePreferences() {
        PrefStore.setRecentVersion(RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void newerVersionShowsTheUpdateButtonThatOpensTheStorePage() throws Exception {
        View info = appInfo("1.1.0");
        Application app = RuntimeEnvironment.getApplication();
        // Both lines are the label string followed by " : " and the version.
        assertEquals(app.getString(R.string.current_version) + " : 1.0.0", ((TextView) info.findViewById(R.id.text_current_version)).getText().toString());
        assertEquals(app.getString(R.string.recent_version) + " : 1.1.0", ((TextView) info.findViewById(R.id.text_recent_version)).getText().toString());
        View update = info.findViewById(R.id.btn_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void sameVersionHidesTheUpdateButton() throws Exception {
        // An equal version gives INVISIBLE, not GONE, so the button still takes up its layout
        // space.
        assertEquals(View.INVISIBLE, appInfo("1.0.0").findViewById(R.id.btn_update).getVisibility());
    }
}
