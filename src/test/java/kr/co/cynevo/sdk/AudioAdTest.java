/*
 * Runs the whole pre-roll path through the app's own screens. Opening TBSMainActivity makes the FM
 * or TV tab request an ad. The tests then follow the ad views, the player service's title and
 * channel, the ad notification and the tracking calls the server records. Each test calls device()
 * before startMain. Most checks are Host.live polls with timeouts, since the ad plays in real
 * seconds. With the server's ad data left as it is, the ad served is Metro Card.
 */
package kr.co.cynevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSIntroActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Device;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio ad before a station plays: the FM tab asks for it (TBSMainActivity.onDiloAdRequest),
 * the stand-in's ad server answers with VAST, DiloService plays it on the device's MediaPlayer,
 * and the main screen's ad views follow it until the station starts.
 */
@RunWith(HostRunner.class)
public class AudioAdTest {

    private TBSMainActivity main;

    /**
     * Returns the application so a test can store preferences before the activity starts and reads
     * them.
     */
    private Application device() throws Exception {
        Host.server();
        Host.reset();
        Host.phone();
        Device.mediaPlayer();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A null intent opens the FM tab, as the FM request below shows; a startChannel extra picks
     * another tab.
     */
    private void startMain(Intent intent) {
        main = Robolectric.buildActivity(TBSMainActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The server logs each tracking call with its event and ad id, so this asks whether that exact
     * call was made.
     */
    private boolean tracked(String event, String ad) {
        return Host.requested("kind=tracking&path=/tr/" + event + "&ad=" + ad);
    }

    @Test
    public void fmOnAirAdPlaysWithItsViewsThenTheStationStarts() throws Exception {
        device();
        startMain(null);
        PlayerService player = main.getPlayerService();

        // The title reads "[advertiser] title"; it showing up is the first sign the ad has
        // started.
        assertTrue(Host.live(() -> text(R.id.ad_title).equals("[Seoul Metro] Metro Card"), 15000));
        String request = Host.requests("kind=ad&path=/audio/ads");
        // The request body must carry FM's episode code, drs 5, dilo_plus and multi fill; the body
        // is passed as the failure message to show what was sent.
        assertTrue(request, request.contains("\"epi_code\": \"TBS_FM_ONAIR\"") && request.contains("\"drs\": \"5\"")
                && request.contains("\"product_type\": \"dilo_plus\"") && request.contains("\"fill_type\": \"multi\""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_wrapper).getVisibility());
        assertEquals("광고 1/1", text(R.id.ad_count));
        assertEquals("스킵 불가능", text(R.id.skip_button));
        // While the ad plays, the player service reports the ad-playing string as its title
        // instead of a station name.
        assertEquals(main.getString(R.string.txt_dilo_ad_ing), player.getPlayingTitle());
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The ad notification is up only while the ad plays; it must be gone once the station
        // starts.
        assertNotNull(shadowOf(notifications).getNotification(8374923));
        // The progress text reads elapsed / total; 00:02 of the 5-second ad must appear within the
        // wait.
        assertTrue(Host.live(() -> text(R.id.progress_text).equals("00:02 / 00:05"), 5000));

        // When the ad ends, the FM channel plays and the ad wrapper is GONE.
        assertTrue(Host.live(() -> player.getPlayingChannel() == MediaType.FM_CHANNEL, 10000));
        assertEquals(View.GONE, main.findViewById(R.id.ad_wrapper).getVisibility());
        assertNull(shadowOf(notifications).getNotification(8374923));
        // Every tracking event of a fully played ad must reach the server; each gets its own wait,
        // since they arrive asynchronously.
        for (String event : new String[] {"impression", "start", "progress", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertTrue(event, Host.waitFor(() -> tracked(event, "AD200"), 3000));
        }
    }

    @Test
    public void skipAfterTheOffsetEndsTheAdAndStartsTheStation() throws Exception {
        Application app = device();
        // With this setting stored, the ad served is Han River Bikes, which has a 3-second skip
        // offset.
        PrefStore.setDiloAdSetting(app, "{\"FM_ONAIR\":{\"dilo_ad_duration\":10}}");
        startMain(null);
        PlayerService player = main.getPlayerService();

        assertTrue(Host.live(() -> text(R.id.ad_title).equals("[Seoul Bikes] Han River Bikes"), 15000));
        // This ad carries a companion, so the companion view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.companion_ad_view).getVisibility());
        // The countdown label shows the seconds left before skipping is allowed.
        assertTrue(Host.live(() -> text(R.id.skip_button).equals("2초 후 건너뛰기"), 5000));
        main.findViewById(R.id.skip_button).performClick();
        // A wait that never succeeds, used only to let a skip call reach the server before
        // checking that none was made.
        Host.live(() -> false, 300);
        assertFalse(tracked("skip", "AD100"));
        // Once the offset passes, the label changes and the second click is taken.
        assertTrue(Host.live(() -> text(R.id.skip_button).equals("건너뛰기"), 5000));
        main.findViewById(R.id.skip_button).performClick();

        assertTrue(Host.live(() -> player.getPlayingChannel() == MediaType.FM_CHANNEL, 3000));
        assertTrue(Host.waitFor(() -> tracked("skip", "AD100"), 3000));
        // A skipped ad sends the skip call and never the complete call.
        assertFalse(tracked("complete", "AD100"));
    }

    @Test
    public void noFillOnTheTvTabStartsTheStation() throws Exception {
        device();
        // An empty ads list means no fill: no ad plays and the channel starts at once.
        Host.putData("ads", "{\"ads\": []}");
        // startChannel opens the TV tab, whose request must use TBS_TV_ONAIR.
        startMain(new Intent().putExtra("startChannel", MediaType.TV_CHANNEL.toString()));
        PlayerService player = main.getPlayerService();

        assertTrue(Host.live(() -> player.getPlayingChannel() == MediaType.TV_CHANNEL, 15000));
        String request = Host.requests("kind=ad&path=/audio/ads");
        assertTrue(request, request.contains("\"epi_code\": \"TBS_TV_ONAIR\""));
        // The wrapper is INVISIBLE here but GONE after a played ad, so the two paths leave it in
        // different states.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ad_wrapper).getVisibility());
    }

    @Test
    public void theIntroAdViewsFollowTheSameEvents() throws Exception {
        device();
        // Both activities stay alive; the intro's views show the ad that main's request started.
        TBSIntroActivity intro = Robolectric.buildActivity(TBSIntroActivity.class).setup().get();
        startMain(null);

        assertTrue(Host.live(() -> ((TextView) intro.findViewById(R.id.ad_title_intro)).getText().toString()
                .equals("[Seoul Metro] Metro Card"), 15000));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.ad_wrapper_intro).getVisibility());
        // The intro finishes itself once the ad is over.
        assertTrue(Host.live(intro::isFinishing, 10000));
    }
}
