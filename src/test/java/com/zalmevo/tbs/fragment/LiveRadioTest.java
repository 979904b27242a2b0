/*
 * Tests live FM playback on the main screen through PlayerService and its ExoPlayer, including the
 * notification posted with id 1008 and its buttons. launch runs the intro activity to capture the
 * Intent it starts for TBSMainActivity. It writes the ad, mobile-data and optional CDN
 * preferences, then builds the main activity from that Intent and waits for the bound player and
 * the selected FM tab. The notification helpers inflate the notification's RemoteViews into a new
 * FrameLayout so the tests can read its title or click its buttons. Host's server is reset before
 * and after every test, so data one test puts there does not reach the next. LiveTvTest reuses
 * launch.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSIntroActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Device;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;


/** Live FM on the main screen: PlayerService plays the stand-in's stream through ExoPlayer. */
@RunWith(HostRunner.class)
public class LiveRadioTest {

    /** The remote config's ad setting with no audio ad before the stations. */
    static final String NO_ON_AIR_ADS = "{\"FM_ONAIR\":{\"dilo_ad_run\":\"NONE\"},\"TV_ONAIR\":{\"dilo_ad_run\":\"NONE\"}}";

    @Before
    @After
    public void resetServer() throws Exception {
        Host.server();
        Host.reset();
    }

    /**
     * Launches the app as the user does, through the intro (which stores the config and stream URLs),
     * with the mobile-data switch on. PrefStore keeps the first test's preferences for the whole JVM.
     */
    static ActivityController<TBSMainActivity> launch() throws Exception {
        // The usual launch keeps the CDN URLs that the intro stored.
        return launch(true);
    }

    /** Without cdnUrls, as after a first start whose remote config gave none. */
    static ActivityController<TBSMainActivity> launch(boolean cdnUrls) throws Exception {
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        Device.media();
        // Both permissions are granted before the intro starts, so the intro and the notification
        // checks run with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(TBSIntroActivity.class).setup();
        // A one-element array lets the lambda below keep the Intent it polled, because a lambda
        // cannot assign a local variable.
        Intent[] main = new Intent[1];
        // getNextStartedActivity hands out started intents one at a time. Polling therefore passes
        // over any other activity the intro starts until TBSMainActivity's intent appears, for up
        // to 60 s.
        assertTrue(Host.waitFor(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null
                && main[0].getComponent().getClassName().equals(TBSMainActivity.class.getName()), 60000));
        // These preferences are written after the intro has run and before the main screen is
        // built, so they replace whatever the intro stored for these keys.
        PrefStore.setDiloAdSetting(app, NO_ON_AIR_ADS);
        PrefStore.setNetworkConfigValue(app, true);
        // Storing an empty string clears the CDN info and leaves only the channel URLs from the
        // stream data.
        if (!cdnUrls) PrefStore.setCdnInfo(app, "");
        ActivityController<TBSMainActivity> controller = Robolectric.buildActivity(TBSMainActivity.class, main[0]).setup();
        // as a user, the test goes on once the screen has bound the player and shown its default tab
        assertTrue(Host.waitFor(() -> controller.get().getPlayerService() != null
                && controller.get().findViewById(R.id.btn_fm_channel).isSelected(), 15000));
        return controller;
    }

    private static View notificationView(Application app) {
        // Null when no notification with id 1008 is posted, as after the exit button. Every helper
        // below builds on this.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1008);
        // Each call inflates a fresh view tree from the latest posted notification. A click
        // therefore always acts on the current buttons, not on a tree inflated earlier.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String notificationTitle(Application app) {
        View view = notificationView(app);
        return view == null ? null : ((TextView) view.findViewById(R.id.text_noti_title)).getText().toString();
    }

    private static boolean notificationHas(Application app, int button) {
        View view = notificationView(app);
        // Which buttons the notification holds depends on the state: the stop button while playing
        // and the play button while stopped, as the waits below check.
        return view != null && view.findViewById(button) != null;
    }

    private static void tapNotification(Application app, int button) {
        // Throws NullPointerException when no notification or no such button exists, so it is
        // called only after a wait has shown the button.
        notificationView(app).findViewById(button).performClick();
    }

    private static int icon(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the button's
        // state can be compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fmPlaysWithTitleAndNotificationAndFollowsPlayButtonAndNotificationActions() throws Exception {
        ActivityController<TBSMainActivity> controller = launch();
        TBSMainActivity main = controller.get();
        Application app = main.getApplication();
        PlayerService player = main.getPlayerService();
        TextView programme = main.findViewById(R.id.text_program_title);
        TextView title = main.findViewById(R.id.text_player_title);
        ImageView play = main.findViewById(R.id.button_play);

        // Playback starts asynchronously, so the test waits until the player plays and the
        // programme title is non-empty and matches the player title.
        assertTrue(Host.waitFor(() -> player.isPlaying() && programme.length() > 0
                && programme.getText().toString().equals(title.getText().toString()), 60000));
        assertEquals("https://stream.example/radio/fm/playlist.m3u8", player.getPlayingUrl());
        assertEquals(View.GONE, main.findViewById(R.id.progress_radio_loading).getVisibility());
        assertEquals(R.drawable.ic_action_pause, icon(play));
        assertTrue(Host.waitFor(() -> programme.getText().toString().equals(notificationTitle(app))
                && notificationHas(app, R.id.button_radio_stop), 10000));

        play.performClick();
        assertTrue(Host.waitFor(() -> !player.isPlaying() && icon(play) == R.drawable.ic_btn_play
                && notificationHas(app, R.id.button_radio_play), 10000));
        play.performClick();
        assertTrue(Host.waitFor(() -> player.isPlaying() && icon(play) == R.drawable.ic_action_pause, 30000));

        tapNotification(app, R.id.button_radio_stop);
        assertTrue(Host.waitFor(() -> !player.isPlaying() && notificationHas(app, R.id.button_radio_play), 10000));
        tapNotification(app, R.id.button_radio_play);
        assertTrue(Host.waitFor(() -> player.isPlaying() && notificationHas(app, R.id.button_radio_stop), 30000));

        // Pausing and stopping the activity first means the exit button is tried while the screen
        // is no longer in front.
        controller.pause().stop();
        tapNotification(app, R.id.button_radio_exit);
        assertTrue(Host.waitFor(() -> !player.isPlaying() && notificationView(app) == null, 10000));
        // After exit the playing URL reads as an empty string rather than the last stream.
        assertEquals("", player.getPlayingUrl());
    }

    @Test
    public void aProgrammeWithoutAPlaylistShowsNoPlaylistButtonAsTheRadioStopsAndPlays() throws Exception {
        // The schedule given to MainScreen.open decides the programme shown, and the wait below
        // expects its title.
        TBSMainActivity main = MainScreen.open("{\"CH_A\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"FM_NEWS\"}],"
                + "\"CH_B\":[{\"days\":\"1234567\",\"start\":\"0000\",\"end\":\"0000\",\"programId\":\"TV_NEWS\"}]}");
        PlayerService player = main.getPlayerService();
        View playlist = main.findViewById(R.id.image_playlist);
        assertTrue(Host.waitFor(() -> player.isPlaying() && "News Factory".contentEquals(((TextView) main.findViewById(R.id.text_program_title)).getText()), 60000));

        main.findViewById(R.id.button_play).performClick();
        assertTrue(Host.waitFor(() -> !player.isPlaying(), 10000));
        // The playlist image stays GONE both when stopped and, below, when playing again, because
        // this programme has no playlist.
        assertEquals(View.GONE, playlist.getVisibility());
        main.findViewById(R.id.button_play).performClick();
        assertTrue(Host.waitFor(player::isPlaying, 30000));
        assertEquals(View.GONE, playlist.getVisibility());
    }

    @Test
    public void aFailingFirstStreamUrlMovesToTheNextCdnUrl() throws Exception {
        // Only the fm2 URL is listed for FM here, yet the test expects the fm path to have been
        // requested and fm2 to end up playing. The player has to move on from the first URL to
        // reach it.
        Host.putData("streams", "{\"channels\":{\"FM\":{\"live\":true,\"urls\":[\"https://stream.example/radio/fm2/playlist.m3u8\"]},"
                + "\"TV\":{\"live\":true,\"video\":true,\"urls\":[\"https://stream.example/tv/tv/playlist.m3u8\"]}}}");
        TBSMainActivity main = launch().get();
        PlayerService player = main.getPlayerService();

        assertTrue(Host.waitFor(() -> player.isPlaying(), 60000));
        assertEquals("https://stream.example/radio/fm2/playlist.m3u8", player.getPlayingUrl());
        assertTrue(Host.requested("path=/radio/fm/playlist.m3u8"));
    }

    @Test
    public void withoutCdnUrlsTheChannelUrlOfTheStreamDataPlaysRetriedUntilItAnswers() throws Exception {
        Host.putData("streams", "{\"channels\":{\"FM\":{\"live\":true,\"urls\":[]}}}");
        TBSMainActivity main = launch(false).get();
        PlayerService player = main.getPlayerService();

        // An array holds the counter because the anonymous listener cannot assign a local
        // variable.
        int[] errors = {0};
        player.player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                errors[0]++;
            }
        });
        // At least one player error shows that the empty URL list was tried before the data gains
        // a URL.
        assertTrue(Host.waitFor(() -> errors[0] > 0, 60000));
        Host.putData("streams", "{\"channels\":{\"FM\":{\"live\":true,\"urls\":[\"https://stream.example/radio/fm/playlist.m3u8\"]}}}");
        // Once the data lists a URL, the retries have to reach it within 30 s.
        assertTrue(Host.waitFor(() -> player.isPlaying(), 30000));
        assertEquals("https://stream.example/radio/fm/playlist.m3u8", player.getPlayingUrl());
    }

    @Test
    public void headsetUnplugPausesAndMobileDataStopsWhenTheDataSwitchIsOff() throws Exception {
        TBSMainActivity main = launch().get();
        Application app = main.getApplication();
        PlayerService player = main.getPlayerService();
        assertTrue(Host.waitFor(player::isPlaying, 60000));

        // ACTION_HEADSET_PLUG with state 0 reports an unplugged headset.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Host.waitFor(() -> !player.isPlaying(), 10000));
        main.findViewById(R.id.button_play).performClick();
        assertTrue(Host.waitFor(player::isPlaying, 30000));

        // With the mobile-data switch off, a Wi-Fi connection must leave playback alone, as the
        // check after the 500 ms idle shows.
        PrefStore.setNetworkConfigValue(app, false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(500);
        assertTrue(player.isPlaying());
        // Switching the active network to mobile with the switch off has to stop playback and
        // clear the playing URL.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.waitFor(() -> !player.isPlaying() && "".equals(player.getPlayingUrl()), 10000));
        // The switch is turned back on because PrefStore keeps its values for the whole JVM, and
        // later tests expect it on.
        PrefStore.setNetworkConfigValue(app, true);
    }
}
