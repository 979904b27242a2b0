/*
 * Shared starter for the main screen in tests that need a given schedule, a logged-in user or
 * every audio ad turned off. open resets Host's server, optionally puts a schedule, prepares the
 * phone and media, writes the user and ad preferences, builds TBSMainActivity and waits for the
 * bound player service and the selected FM tab, then hands the started services to
 * Host.deliverStarts. row and tap search a list's currently attached children for a row by the
 * text of one of its views.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Device;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.util.PrefStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;


/** The main screen on a phone with the stand-in server, as the replay, podcast and playlist tests open it. */
final class MainScreen {

    /** The remote config's ad setting with no audio ad before any kind of play. */
    static final String NO_ADS = "{\"TBS_INTRO\":{\"dilo_ad_run\":\"NONE\"},\"FM_ONAIR\":{\"dilo_ad_run\":\"NONE\"},"
            + "\"TV_ONAIR\":{\"dilo_ad_run\":\"NONE\"},\"FM_REPLAY\":{\"dilo_ad_run\":\"NONE\"},\"TV_REPLAY\":{\"dilo_ad_run\":\"NONE\"},"
            + "\"FM_REPLAY_END\":{\"dilo_ad_run\":\"NONE\"},\"TV_REPLAY_END\":{\"dilo_ad_run\":\"NONE\"}}";

    /**
     * The services Host.phone returned, overwritten by every open.
     */
    static Map<Class<?>, Service> services;
    /**
     * The controller of the last opened screen, kept so tests can drive its lifecycle.
     */
    static ActivityController<TBSMainActivity> controller;

    private MainScreen() {}

    /** Starts the main screen and waits until its player service is bound and the FM tab is shown. */
    static TBSMainActivity open() throws Exception {
        return open(null);
    }

    /**
     * The same with this schedule put in the stand-in (null: its own); the screen is left and
     * shown again once the tabs have fetched it, as on a phone where the intro fetched it first.
     */
    static TBSMainActivity open(String schedule) throws Exception {
        return open(schedule, "", "");
    }

    /** The same, logged in as this user (none when the id is empty). */
    static TBSMainActivity open(String schedule, String userId, String userNick) throws Exception {
        Host.server();
        Host.reset();
        if (schedule != null) Host.putData("schedule", schedule);
        services = Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        Device.media();
        // An empty id and nick mean logged out. They are written on every open because PrefStore
        // keeps the previous test's user.
        PrefStore.setUserId(app, userId);
        PrefStore.setUserNick(app, userNick);
        PrefStore.setDiloAdSetting(app, NO_ADS);
        controller = Robolectric.buildActivity(TBSMainActivity.class).setup();
        TBSMainActivity main = controller.get();
        assertTrue(Host.waitFor(() -> main.getPlayerService() != null && main.findViewById(R.id.btn_fm_channel).isSelected(), 15000));
        // Runs only after the service is bound and the tab shown, so the starts reach a live
        // screen.
        Host.deliverStarts(app, services);
        if (schedule != null) {
            // With a schedule given, the screen waits until both FM and TV broadcast info are
            // stored, then pauses and resumes so the tabs read them again. The 500 ms idle gives
            // them time to update.
            assertTrue(Host.waitFor(() -> !PrefStore.getFMBroadInfo(app).isEmpty() && !PrefStore.getTVBroadInfo(app).isEmpty(), 15000));
            controller.pause().resume();
            Host.idle(500);
        }
        return main;
    }

    /** The shown row of a list whose view with this id reads the text, or null. */
    static View row(ViewGroup list, int id, String text) {
        // Only children attached right now are searched, so a row scrolled out of view is not
        // found and the result is null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.contentEquals(view.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits for a row, then taps its view with this id. */
    static void tap(ViewGroup list, int id, String text, int button) throws Exception {
        assertTrue(text, Host.waitFor(() -> row(list, id, text) != null, 10000));
        // The row is looked up again after the wait, because the lambda's result is not kept. A
        // row that detaches in between gives a NullPointerException.
        row(list, id, text).findViewById(button).performClick();
    }
}
