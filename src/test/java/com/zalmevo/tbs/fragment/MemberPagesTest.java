/*
 * Robolectric tests, run on a fixed 360×800 dp screen, that check which URL each WebView screen
 * loaded and which title it shows. The main-screen tests start through OnAirScreen.open, either
 * logged in or logged out. They then move through the drawer with tapDrawerRow, which waits for
 * the screens to settle. After that, fragment() finds the shown screen, and the two helpers read
 * its WebView and top-bar title. The join-activity test instead picks the logged-in state through
 * PrefStore before the activity is built.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSJoinActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The member, regulation and privacy web pages: the page each screen loads in its WebView. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MemberPagesTest {

    /**
     * Reads the URL last passed to the fragment's webview through its Robolectric shadow; the
     * fragment's view must already exist, or getView() returns null and this throws.
     */
    private static String loaded(Fragment screen) {
        return shadowOf((WebView) screen.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * The text of the screen's top bar title, read from the fragment's own view.
     */
    private static String title(Fragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.tv_top_bar_title)).getText().toString();
    }

    /**
     * A logged-in user opens their member info page from the drawer, and store or app links on it
     * are handled without navigating.
     */
    @Test
    public void editProfileRowOpensTheUsersMemberInfoPage() throws Exception {
        TBSMainActivity activity = OnAirScreen.open("listener1", "Morning Bird");
        OnAirScreen.tapDrawerRow(activity, R.string.menu_edit_profile);
        JoinFragment join = OnAirScreen.fragment(activity, JoinFragment.class);
        // The logged-in user id is passed as the userId query parameter, so "listener1" ends up in
        // the URL.
        assertEquals("https://m.station.example/app/member/memberInfo.do?userId=listener1", loaded(join));
        assertEquals(activity.getString(R.string.config_modify_title), title(join));

        // on a phone without a store app, store and app links leave the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // as on a phone with no store app installed.
        WebView page = join.getView().findViewById(R.id.webview);
        // A true result means the WebView does not load the market URL itself, even though nothing
        // could open it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.player"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "intent://play#Intent;scheme=player;package=com.example.player;end"));
    }

    /**
     * A logged-out user reaches the join page through the login screen's register link.
     */
    @Test
    public void registerOnTheLoginScreenOpensTheJoinPage() throws Exception {
        // Null id and nick become empty strings inside OnAirScreen.open, which leaves no user
        // logged in.
        TBSMainActivity activity = OnAirScreen.open(null, null);
        OnAirScreen.tapDrawerRow(activity, R.string.menu_login);
        // The register click starts a fragment change that is only finished after settle(), so
        // fragment() is called after it.
        OnAirScreen.fragment(activity, LoginFragment.class).getView().findViewById(R.id.tv_register).performClick();
        OnAirScreen.settle();
        JoinFragment join = OnAirScreen.fragment(activity, JoinFragment.class);
        // With no user, the join page is loaded with no query string.
        assertEquals("https://m.station.example/app/member/memberOne.do", loaded(join));
        assertEquals(activity.getString(R.string.config_join_title), title(join));
    }

    /**
     * TBSJoinActivity picks its page and title from the stored user id during setup, so each case
     * sets the id before building a fresh activity.
     */
    @Test
    public void joinActivityLoadsTheMemberInfoPageWhenLoggedInAndTheJoinPageOtherwise() {
        // The id must be stored before buildActivity(...).setup(), because the page is chosen
        // while the activity is created.
        PrefStore.setUserId(RuntimeEnvironment.getApplication(), "driver7");
        TBSJoinActivity member = Robolectric.buildActivity(TBSJoinActivity.class).setup().get();
        assertEquals("https://m.broadcaster.example/app/member/memberInfo.do?userId=driver7",
                shadowOf((WebView) member.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(member.getString(R.string.config_modify_title), ((TextView) member.findViewById(R.id.join_title)).getText().toString());

        // An empty user id counts as logged out, so the second activity loads the join page.
        PrefStore.setUserId(RuntimeEnvironment.getApplication(), "");
        TBSJoinActivity join = Robolectric.buildActivity(TBSJoinActivity.class).setup().get();
        assertEquals("https://m.broadcaster.example/app/member/memberOne.do",
                shadowOf((WebView) join.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(join.getString(R.string.config_join_title), ((TextView) join.findViewById(R.id.join_title)).getText().toString());
    }

    /**
     * The regulation and privacy drawer rows each open a GuideFragment with their own page and
     * title, and the privacy choice survives recreation.
     */
    @Test
    public void regulationAndPrivacyRowsLoadTheirPages() throws Exception {
        TBSMainActivity activity = OnAirScreen.open(null, null);
        OnAirScreen.tapDrawerRow(activity, R.string.menu_reply_regulation);
        GuideFragment regulation = OnAirScreen.fragment(activity, GuideFragment.class);
        assertEquals("https://m.broadcaster.example/app/regulation.do", loaded(regulation));
        assertEquals(activity.getString(R.string.menu_reply_regulation), title(regulation));
        // Back removes the regulation screen, so the next fragment() lookup finds the privacy
        // GuideFragment rather than this one, since it returns the first match.
        activity.onBackPressed();
        OnAirScreen.settle();

        OnAirScreen.tapDrawerRow(activity, R.string.menu_privacy);
        GuideFragment privacy = OnAirScreen.fragment(activity, GuideFragment.class);
        assertEquals("https://m.broadcaster.example/app/member/privacy.do", loaded(privacy));
        assertEquals(activity.getString(R.string.menu_privacy), title(privacy));

        // made anew, as after a restart of the process, the privacy page stays
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // A GuideFragment built with Boolean.TRUE shows the privacy page; commitNow attaches it at
        // once so recreate() has a fragment to save.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GuideFragment(Boolean.TRUE)).commitNow();
        // recreate() destroys and rebuilds the activity, and the fragment manager restores the
        // fragment from saved state rather than from the constructor call above.
        host.recreate();
        // The restored fragment still loads privacy.do, so the page choice is kept across the
        // rebuild.
        assertEquals("https://m.broadcaster.example/app/member/privacy.do", loaded(host.get().getSupportFragmentManager().findFragmentById(android.R.id.content)));
    }
}
