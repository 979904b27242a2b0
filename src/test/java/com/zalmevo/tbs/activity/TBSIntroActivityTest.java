/*
 * Drives the intro screen end to end against the local server that Host sets up, and checks both
 * what the user sees and what the intro leaves behind. The first test follows the guide text
 * through its numbered steps, then checks the preferences and requests those steps produced. The
 * second test supplies a launch notice through remote-config defaults and takes it through its
 * three outcomes. The helpers next, popup and answer do the system's part: they wait for what the
 * intro starts, build the started activity themselves and hand its result back, and a notice needs
 * them in that order.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class TBSIntroActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        // The permission is granted before any activity is built, so each test's intro already
        // holds it when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void runsTheFiveStepsAgainstTheServerThenOpensTheMainScreen() throws Exception {
        ActivityController<TBSIntroActivity> controller = Robolectric.buildActivity(TBSIntroActivity.class);
        List<String> guides = new ArrayList<>();
        // The watcher goes on after create() but before start(), so it sees every guide text set
        // once the intro begins its steps.
        controller.create();
        ((TextView) controller.get().findViewById(R.id.text_intro_guide)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                guides.add(s.toString());
            }
        });
        controller.start().resume().visible();

        ShadowActivity.IntentForResult main = next(controller.get());
        assertEquals(TBSMainActivity.class.getName(), main.intent.getComponent().getClassName());
        // Six texts for five steps: the counter climbs from 1 to 5, steps 2 and 3 share
        // intro_guide_3, and the final intro_guide_6 text keeps "(5/5)".
        assertEquals(List.of(app.getString(R.string.intro_guide_2) + "(1/5)", app.getString(R.string.intro_guide_3) + "(2/5)",
                app.getString(R.string.intro_guide_3) + "(3/5)", app.getString(R.string.intro_guide_4) + "(4/5)",
                app.getString(R.string.intro_guide_5) + "(5/5)", app.getString(R.string.intro_guide_6) + "(5/5)"), guides);
        // Each step leaves its data in PrefStore, and the CUU001I request sent to the server
        // carries a "platform" field.
        assertTrue(PrefStore.getFMBroadInfo(app).contains("\"broadTitle\""));
        assertTrue(PrefStore.getRecentFirstNews(app).startsWith("- Seoul opens new bike lanes     - "));
        assertEquals("https://stream.example/radio/fm/playlist.m3u8", PrefStore.getFMStreamingUrl(app));
        assertTrue(Host.requests("reqId=CUU001I").contains("\"platform\""));
    }

    @Test
    public void showsAConfiguredNoticeUntilTheUserAsksNotToSeeItAgain() throws Exception {
        String link = "https://m.broadcaster.example/app/regulation.do";
        // Defaults alone supply the ads_on_app_launch entry, so the intro has a notice to show
        // without any fetched config.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("ads_on_app_launch",
                "{\"linkUrl\":\"" + link + "\",\"adUrl\":\"https://m.broadcaster.example/notice/launch.do\",\"do_not_show_again_duration\":12}"));

        TBSIntroActivity intro = Robolectric.buildActivity(TBSIntroActivity.class).setup().get();
        TBSPopupActivity popup = popup(intro);
        assertEquals("https://m.broadcaster.example/notice/launch.do", shadowOf((android.webkit.WebView) popup.findViewById(R.id.web_intro_popup)).getLastLoadedUrl());
        popup.findViewById(R.id.go_to_detail).performClick();
        shadowOf(popup).getNextStartedActivityForResult();
        // The detail button opens linkUrl with ACTION_VIEW, not the adUrl the web view shows.
        Intent detail = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, detail.getAction());
        assertEquals(link, detail.getDataString());
        // Closing without the skip choice finishes the popup, and its result, handed back by
        // answer, sends the intro on to the main screen with no skip time stored.
        popup.findViewById(R.id.close_button).performClick();
        assertEquals(TBSMainActivity.class.getName(), answer(intro, popup).intent.getComponent().getClassName());
        assertEquals(0, PrefStore.getSkipOneDayTime(app));

        intro = Robolectric.buildActivity(TBSIntroActivity.class).setup().get();
        popup = popup(intro);
        // The skip choice stores a skip time above zero.
        popup.findViewById(R.id.do_not_show_again_btn).performClick();
        assertEquals(TBSMainActivity.class.getName(), answer(intro, popup).intent.getComponent().getClassName());
        assertTrue(PrefStore.getSkipOneDayTime(app) > 0);

        // A third launch goes straight to the main screen: next returns TBSMainActivity rather
        // than request 500 for the notice.
        intro = Robolectric.buildActivity(TBSIntroActivity.class).setup().get();
        ShadowActivity.IntentForResult next = next(intro);
        assertEquals(TBSMainActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    /** The activity that the intro starts once its steps are done. */
    private ShadowActivity.IntentForResult next(Activity intro) throws Exception {
        // Waits up to 20 seconds for the intro's server-driven steps to end in a for-result start.
        Host.live(() -> shadowOf(intro).peekNextStartedActivityForResult() != null, 20000);
        // The same start is also taken off the application's queue of started activities, so it
        // does not linger there for later reads.
        shadowOf(app).getNextStartedActivity();
        return shadowOf(intro).getNextStartedActivityForResult();
    }

    /** The host starts the notice that the intro asked for (request 500). */
    private TBSPopupActivity popup(TBSIntroActivity intro) throws Exception {
        ShadowActivity.IntentForResult started = next(intro);
        // 500 is the request code the intro uses for the notice, and the popup is built from the
        // intent the intro gave it, as the system would do.
        assertEquals(500, started.requestCode);
        return Robolectric.buildActivity(TBSPopupActivity.class, started.intent).setup().get();
    }

    /** The host hands the closed notice's result back to the intro: what the intro starts then. */
    private ShadowActivity.IntentForResult answer(TBSIntroActivity intro, TBSPopupActivity popup) throws Exception {
        // Preconditions: the popup has finished, and the intro has started nothing while waiting
        // for it.
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(intro).peekNextStartedActivityForResult());
        // The result is keyed by the intent the popup was started with, so the intro receives it
        // as the answer to request 500.
        shadowOf(intro).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        return next(intro);
    }
}
