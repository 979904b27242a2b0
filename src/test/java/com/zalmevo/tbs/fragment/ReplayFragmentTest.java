/*
 * Plays TV replays through the player service from the VOD screen reached from the TV tab. The
 * first test follows one replay from its inline view to the full-screen activity and back. It
 * drives both activity controllers in the order Android uses for an activity started for a result,
 * then checks that leaving the screen brings live TV back. The second test sets the replay ad
 * preferences and the network type to check the mobile-data prompt. It then moves the default time
 * zone so the phone's clock crosses midnight between two taps.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.FullVideoActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
public class ReplayFragmentTest {

    /**
     * Title of the row that every test taps; its spinner entry and date label are checked from it.
     */
    private static final String NEWS = "Evening News - Monday";
    /**
     * The URL the service must report while this replay plays.
     */
    private static final String VOD = "https://stream.example/vod/tv_news/20240506/playlist.m3u8";

    @Test
    public void playsAVodReplayInItsViewAndFullScreenAndBackStopsIt() throws Exception {
        TBSMainActivity main = MainScreen.open();
        PlayerService service = main.getPlayerService();
        SimpleExoPlayer player = service.player;
        Fragment vod = openVod(main);
        RecyclerView list = vod.requireView().findViewById(R.id.rcv_replay_list);
        assertEquals("Evening News", ((Spinner) vod.requireView().findViewById(R.id.spinner_program)).getSelectedItem().toString());
        // The date label reads "MM.dd(Day)", here 05.06 and Mon.
        assertEquals("05.06(Mon)", ((TextView) MainScreen.row(list, R.id.tv_replay_title, NEWS).findViewById(R.id.tv_time)).getText().toString());

        MainScreen.tap(list, R.id.tv_replay_title, NEWS, R.id.tv_replay_title);
        PlayerView view = vod.requireView().findViewById(R.id.video_view_replay);
        // Playback counts as started when the service flag is set, more than ten frames have been
        // rendered and the inline view shows this player, all within 20 seconds.
        assertTrue(Host.waitFor(() -> service.isPlaying() && LiveTvTest.frames(player) > 10 && LiveTvTest.shows(view, player), 20000));
        assertEquals(MediaType.PLAY_VOD, service.getPlayingChannel());
        assertEquals(VOD, service.getPlayingUrl());

        vod.requireView().findViewById(R.id.exo_fullscreen_button).performClick();
        // The full-screen button starts FullVideoActivity for a result, so its intent is taken
        // from the shadow and that activity is built by hand.
        Intent full = shadowOf(main).getNextStartedActivityForResult().intent;
        // The main activity is paused before the full-screen one is set up and stopped after it,
        // which is the order Android uses for the two lifecycles.
        MainScreen.controller.pause();
        ActivityController<FullVideoActivity> fullController = Robolectric.buildActivity(FullVideoActivity.class, full).setup();
        MainScreen.controller.stop();
        PlayerView big = fullController.get().findViewById(R.id.player_view);
        // Frames are counted here so the wait below proves playback went on in the big view,
        // rather than resting on frames drawn earlier.
        int shown = LiveTvTest.frames(player);
        assertTrue(Host.waitFor(() -> LiveTvTest.shows(big, player) && service.isPlaying() && LiveTvTest.frames(player) > shown + 10, 10000));
        // Back runs the reverse order: full-screen paused, main restarted, result delivered, main
        // resumed, then full-screen stopped and destroyed.
        fullController.get().onBackPressed();
        fullController.pause();
        MainScreen.controller.restart();
        shadowOf(main).receiveResult(full, Activity.RESULT_OK, null);
        MainScreen.controller.resume();
        fullController.stop().destroy();
        // A new frame baseline shows playback continuing in the inline view after the return.
        int back = LiveTvTest.frames(player);
        assertTrue(Host.waitFor(() -> LiveTvTest.shows(view, player) && service.isPlaying() && LiveTvTest.frames(player) > back + 10, 10000));

        // Back stops the replay; the TV tab shown again goes on with live TV.
        vod.requireView().findViewById(R.id.img_btn_back).performClick();
        // The fragment is removed asynchronously, so its removal is waited on before the channel
        // is read.
        assertTrue(Host.waitFor(() -> !vod.isAdded(), 5000));
        assertEquals(MediaType.TV_CHANNEL, service.getPlayingChannel());
        assertNotEquals(VOD, service.getPlayingUrl());
    }

    @Test
    public void aReplayWithoutItsAdAsksBeforeMobileDataAndTheAdIsDueAgainAfterMidnight() throws Exception {
        TBSMainActivity main = MainScreen.open();
        Application app = main.getApplication();
        PlayerService service = main.getPlayerService();
        RecyclerView list = openVod(main).requireView().findViewById(R.id.rcv_replay_list);

        // ONCE, with its ad already shown: no ad, but on mobile data with the data switch off the app asks first.
        PrefStore.setDiloAdSetting(app, "{\"TV_REPLAY\":{\"dilo_ad_run\":\"ONCE\"}}");
        // With the ONCE rule and a stored entry already present, no ad plays and the tap goes
        // straight to the data check.
        PrefStore.setDiloAdTvReplay(app, "ONCE|1430");
        // The preference forbids mobile data while the active network is mobile, so the tap must
        // stop at the data-use dialog.
        PrefStore.setNetworkConfigValue(app, false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainScreen.tap(list, R.id.tv_replay_title, NEWS, R.id.tv_replay_title);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(main.getString(R.string.data_use_alert_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
        // Nothing from this replay plays until the dialog is confirmed.
        assertNotEquals(VOD, service.getPlayingUrl());
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        assertTrue(Host.waitFor(() -> VOD.equals(service.getPlayingUrl()), 10000));

        // ANY, 30 minutes apart: the phone's clock goes from 23:50, when the ad is shown, to 00:25.
        PrefStore.setDiloAdSetting(app, "{\"TV_REPLAY\":{\"dilo_ad_run\":\"ANY\",\"duration\":30}}");
        // The default zone is saved and restored in finally, so later tests see the real clock.
        TimeZone zone = TimeZone.getDefault();
        try {
            // 23 * 60 + 50 = 1430 minutes is 23:50, and after this tap the stored replay ad entry
            // must end in "2350".
            TimeZone.setDefault(zoneAt(23 * 60 + 50));
            MainScreen.tap(list, R.id.tv_replay_title, NEWS, R.id.tv_replay_title);
            assertTrue(PrefStore.getDiloAdTvReplay(app).endsWith("2350"));
            // 25 minutes is 00:25, 35 minutes after 23:50 and on the next day; the stored entry is
            // rewritten with that time.
            TimeZone.setDefault(zoneAt(25));
            MainScreen.tap(list, R.id.tv_replay_title, NEWS, R.id.tv_replay_title);
            assertTrue(PrefStore.getDiloAdTvReplay(app).endsWith("0025"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** From the TV tab, opens the VOD screen and waits for its list. */
    private static Fragment openVod(TBSMainActivity main) throws Exception {
        // The TV tab is chosen and given half a second before the VOD button is tapped.
        main.findViewById(R.id.btn_tv_channel).performClick();
        Host.idle(500);
        main.findViewById(R.id.image_vod).performClick();
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ReplayFragment") != null, 5000));
        Fragment vod = main.getSupportFragmentManager().findFragmentByTag("ReplayFragment");
        RecyclerView list = vod.requireView().findViewById(R.id.rcv_replay_list);
        // The list loads from the host, so the row is waited on for up to 10 seconds.
        assertTrue(Host.waitFor(() -> MainScreen.row(list, R.id.tv_replay_title, NEWS) != null, 10000));
        return vod;
    }

    /** A zone in which the clock now reads this minute of the day, half past its start. */
    private static TimeZone zoneAt(int minuteOfDay) {
        // The offset is chosen so that UTC now plus the offset lands 30 seconds into the wanted
        // minute, and floorMod keeps it between 0 and one day. At 10:00:00 UTC with minuteOfDay
        // 1430, the offset is 23:50:30 minus 10:00:00 = 13:50:30, so the clock reads 23:50:30.
        long day = TimeUnit.DAYS.toMillis(1);
        return new SimpleTimeZone((int) Math.floorMod(TimeUnit.MINUTES.toMillis(minuteOfDay) + 30000 - System.currentTimeMillis(), day), "Phone");
    }
}
