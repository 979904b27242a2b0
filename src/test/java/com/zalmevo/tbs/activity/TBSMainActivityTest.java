/*
 * Exercises the main screen as the intro opens it. The server schedule data makes each channel's
 * programme run all day, so the on-air programme never depends on the clock. open() goes through
 * the intro first and waits for the screen to settle. tap clicks and then waits half a second, so
 * each step's posted work runs before the next assertion. The tests cover the on-air card and tab
 * switching, every drawer row with back navigation and the double-back exit, the dialogs that
 * remote-config defaults bring up, and an ad that ends before the player service binds.
 */
package com.zalmevo.tbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.fragment.AppInfoFragment;
import com.zalmevo.tbs.fragment.GuideFragment;
import com.zalmevo.tbs.fragment.LoginFragment;
import com.zalmevo.tbs.fragment.MyPodCastFragment;
import com.zalmevo.tbs.fragment.ProgramScheduleFragment;
import com.zalmevo.tbs.fragment.ReservationSettingsFragment;
import com.zalmevo.tbs.fragment.SettingsFragment;
import com.zalmevo.tbs.fragment.TrafficFragment;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.views.AdDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


/**
 * A fixed 360x640 dp xhdpi screen keeps layouts the same on every machine. Native graphics draws
 * real pixels, which centre reads to tell a loaded picture from the placeholder.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TBSMainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.reset();
        // Days "1234567" with start and end both at 0000 put FM_NEWS on CH_A and TV_TALK on CH_B
        // at any hour of any day.
        Host.putData("schedule", "{\"CH_A\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"FM_NEWS\"}],"
                + "\"CH_B\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"TV_TALK\"}]}");
        Host.phone();
        app = RuntimeEnvironment.getApplication();
        Host.display();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void showsTheProgrammeOnAirOnTheFmTabAndOnTheTvTab() throws Exception {
        TBSMainActivity main = open();
        TextView title = main.findViewById(R.id.text_program_title);
        ImageView image = main.findViewById(R.id.image_program);
        // The placeholder's centre colour is the baseline, and the wait ends only once both the
        // title and a different picture have arrived.
        int placeholder = centre(ContextCompat.getDrawable(app, R.drawable.img_progdefault));
        Host.live(() -> "News Factory".equals(title.getText().toString()) && centre(image.getDrawable()) != placeholder, 15000);
        assertEquals("News Factory", title.getText().toString());
        assertEquals("00:00 ~ 00:00", ((TextView) main.findViewById(R.id.text_program_time)).getText().toString());
        // The programme picture was fetched from the server, and no AdDialog appears because this
        // test supplies no ad config.
        assertNotEquals("[]", Host.requests("path=/prog/fm_news.png").trim());
        assertNotEquals(placeholder, centre(image.getDrawable()));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AdDialog));

        ViewPager pager = main.findViewById(R.id.view_pager);
        tap(main.findViewById(R.id.btn_tv_channel));
        assertEquals(1, pager.getCurrentItem());
        // Each tab asks the server for its own channel with CUU002I: the TV tab for CH_B, the FM
        // tab for CH_A.
        assertNotEquals("[]", Host.requests("reqId=CUU002I&channel=CH_B").trim());
        tap(main.findViewById(R.id.btn_fm_channel));
        assertEquals(0, pager.getCurrentItem());
        assertNotEquals("[]", Host.requests("reqId=CUU002I&channel=CH_A").trim());
        assertTrue(Screens.texts(pager).contains("News Factory"));
    }

    @Test
    public void drawerRowsOpenTheirScreensBackPopsThemAndADoubleBackExits() throws Exception {
        TBSMainActivity main = open();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        RecyclerView menu = main.findViewById(R.id.rcv_menu);
        List<Object> opened = new ArrayList<>();
        // Each pass opens the drawer again and ends only once it has closed, so every row is
        // tapped from the same starting state.
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            tap(main.findViewById(R.id.btn_left_menu));
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            menu.scrollToPosition(position);
            // A condition that never holds makes this a fixed 200 ms wait, which gives the list
            // time to lay out the scrolled-to row before its holder is looked up.
            Host.live(() -> false, 200);
            RecyclerView.ViewHolder row = menu.findViewHolderForAdapterPosition(position);
            // Rows that take no clicks are skipped, and back closes the drawer opened for them.
            if (!row.itemView.isClickable()) {
                main.onBackPressed();
                continue;
            }
            tap(row.itemView);
            Fragment child = main.getSupportFragmentManager().findFragmentById(R.id.frame_child_screen);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                // A start with no component, such as the market link, is recorded by its data
                // string; every other start is recorded by its short class name.
                opened.add(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getDataString());
            } else if (child != null) {
                opened.add(child.getClass());
                // A row that put a fragment in frame_child_screen must have it removed by one back
                // press within 3 seconds.
                main.onBackPressed();
                Host.live(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_child_screen) == null, 3000);
                assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frame_child_screen));
            }
            if (drawer.isDrawerOpen(Gravity.START)) main.onBackPressed();
            Host.live(() -> !drawer.isDrawerOpen(Gravity.START), 2000);
        }
        // One entry per clickable row, in drawer order. LoginFragment and GuideFragment each
        // appear twice because two rows lead to each.
        assertEquals(List.of(LoginFragment.class, ProgramScheduleFragment.class, MyPodCastFragment.class,
                "com.zalmevo.tbs.activity.TBSReportingActivity", TrafficFragment.class, LoginFragment.class,
                ReservationSettingsFragment.class, SettingsFragment.class, GuideFragment.class, GuideFragment.class,
                AppInfoFragment.class, "market://details?id=kr.seoul.tbs.efm"), opened);

        // The second of these presses shows the exit toast and leaves the activity running; only
        // the third press finishes it.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(app.getString(R.string.backkey_double_touch_exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsTheMainPopupAndTheUpdateDialogWhenTheConfigAsksForThem() throws Exception {
        // The defaults supply a main-screen ad and a latest Android version of 9.0.0, and the test
        // expects the update dialog to appear alongside the ad.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(
                "ads_on_main_screen", "{\"linkUrl\":\"\",\"adUrl\":\"https://img.broadcaster.example/ads/main_popup.png\",\"do_not_show_again_duration\":12}",
                "latest_app_info", "{\"latest_version\":{\"ios\":\"\",\"android\":\"9.0.0\"}}"));
        TBSMainActivity main = open();
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count. An AdDialog is recorded as "ad", any other dialog
            // as its visible texts joined by "|", and the list doubles as the failure message.
            if (dialog.isShowing()) shown.add(dialog instanceof AdDialog ? "ad" : String.join("|", Screens.texts(dialog.getWindow().getDecorView())));
        }
        assertTrue(shown.toString(), shown.contains("ad"));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains(app.getString(R.string.update_app_message))));
    }

    @Test
    public void theLastAdEndingBeforeThePlayerServiceConnectsHidesTheAd() throws Exception {
        // The bind to the player service has not completed: no binder reaches the main screen yet.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class), null, null);
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class).setup().get();
        View ad = main.findViewById(R.id.ad_wrapper);
        // The ad is made visible by hand so the broadcast's effect on it can be seen.
        ad.setVisibility(View.VISIBLE);
        app.sendBroadcast(new Intent("kr.co.cynevo.sdk.ACTION_ON_ALL_AD_COMPLETED"));
        // Waits 500 ms for the broadcast to reach its receiver, then checks that the ad was hidden
        // while getPlayerService() is still null.
        Host.live(() -> false, 500);
        assertNull(main.getPlayerService());
        assertEquals(View.GONE, ad.getVisibility());
    }

    /** The main screen as the intro opens it, once the intro has loaded the stand-in's data. */
    private TBSMainActivity open() throws Exception {
        // Waits up to 20 s for the intro to start its next activity, then builds the main screen
        // from that exact intent so it gets whatever extras the intro put in.
        TBSIntroActivity intro = Robolectric.buildActivity(TBSIntroActivity.class).setup().get();
        Host.live(() -> shadowOf(intro).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(intro).getNextStartedActivity();
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class, intent).setup().get();
        // The FM button turning selected is taken as the sign that the screen is ready, and one
        // more second lets remaining loads and dialogs settle.
        assertTrue(Host.live(() -> main.findViewById(R.id.btn_fm_channel).isSelected(), 15000));
        Host.live(() -> false, 1000);
        return main;
    }

    /** The colour in the middle of a picture (the stand-in's pictures are one colour each). */
    private static int centre(Drawable drawable) {
        // Anything other than a BitmapDrawable, null included, reads as 0. A 100x60 bitmap is
        // sampled at pixel (50, 30).
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void tap(android.view.View view) throws InterruptedException {
        // Clicks, then waits 500 ms so the work the click posts runs before the caller checks
        // anything.
        view.performClick();
        Host.live(() -> false, 500);
    }
}
