/*
 * Checks that live TV plays in the TV tab's PlayerView, moves to FullVideoActivity's PlayerView
 * when the mask is tapped, and comes back to the tab on exit. shows tells which PlayerView the
 * shared SimpleExoPlayer renders into. frames counts the video buffers the decoder has output, so
 * each step must see new frames after a move and not only a bound view. The test drives the
 * lifecycles of both activities by hand, in the order Android uses when one activity covers
 * another.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.FullVideoActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Live TV in the TV tab's PlayerView, then full screen in FullVideoActivity and back. */
@RunWith(HostRunner.class)
public class LiveTvTest {

    /** The player plays into this view: its picture goes to the view's SurfaceView (a callback of its holder). */
    static boolean shows(PlayerView view, SimpleExoPlayer player) {
        // Both conditions must hold: the view is bound to this player, and its SurfaceView's
        // holder has at least one callback registered.
        return view.getPlayer() == player
                && !shadowOf((SurfaceView) view.getVideoSurfaceView()).getFakeSurfaceHolder().getCallbacks().isEmpty();
    }

    static int frames(SimpleExoPlayer player) {
        // The counters are null before a video decoder exists, which reads as 0. Rendered and
        // skipped buffers are added so that a dropped frame still counts as progress.
        return player.getVideoDecoderCounters() == null ? 0 : player.getVideoDecoderCounters().renderedOutputBufferCount
                + player.getVideoDecoderCounters().skippedOutputBufferCount;
    }

    @Before
    public void resetServer() throws Exception {
        Host.server();
        Host.reset();
    }

    @Test
    public void tvPlaysInTheTabThenFullScreenAndBackToTheTab() throws Exception {
        ActivityController<TBSMainActivity> mainController = LiveRadioTest.launch();
        TBSMainActivity main = mainController.get();
        PlayerService service = main.getPlayerService();
        SimpleExoPlayer player = service.player;
        PlayerView tab = main.findViewById(R.id.player_view);

        main.findViewById(R.id.btn_tv_channel).performClick();
        // Requiring more than zero frames proves that video was decoded, not only that the view
        // was bound.
        assertTrue(Host.waitFor(() -> service.isPlaying() && frames(player) > 0 && shows(tab, player), 60000));
        assertEquals("https://stream.example/tv/tv/playlist.m3u8", service.getPlayingUrl());
        assertEquals(128, player.getVideoFormat().width);

        main.findViewById(R.id.view_player_mask).performClick();
        // FullVideoActivity is started for a result, so its Intent is taken from the shadow and
        // built by hand below.
        Intent full = shadowOf(main).getNextStartedActivityForResult().intent;
        // Pausing main, setting up the full screen and only then stopping main follows the order
        // Android uses when a new activity covers the old one.
        mainController.pause();
        ActivityController<FullVideoActivity> fullController = Robolectric.buildActivity(FullVideoActivity.class, full).setup();
        mainController.stop();
        Activity screen = fullController.get();
        PlayerView big = screen.findViewById(R.id.player_view);
        // This frame count is a snapshot. Waiting for a higher count proves playback goes on
        // through the new surface.
        int shown = frames(player);
        assertTrue(Host.waitFor(() -> shows(big, player) && !shows(tab, player) && service.isPlaying() && frames(player) > shown, 30000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_exit_full_screen).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_tv_load).getVisibility());

        screen.findViewById(R.id.btn_exit_full_screen).performClick();
        assertTrue(screen.isFinishing());
        fullController.pause();
        // Restart, then delivery of the result, then resume: the result reaches main before it
        // resumes, as on a device.
        mainController.restart();
        shadowOf(main).receiveResult(full, Activity.RESULT_OK, null);
        mainController.resume();
        // The full-screen activity is torn down only after main has resumed.
        fullController.stop().destroy();
        int back = frames(player);
        assertTrue(Host.waitFor(() -> shows(tab, player) && service.isPlaying() && frames(player) > back, 30000));
        assertEquals("https://stream.example/tv/tv/playlist.m3u8", service.getPlayingUrl());
    }
}
