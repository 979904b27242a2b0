/*
 * Runs AdManager and DiloService against the Host's server and device, and watches the ad flow
 * only through the broadcasts the SDK sends to the app's intent filter. device() must run first in
 * each test: it prepares the server and a MediaPlayer, gets DiloService, registers the recording
 * receiver and takes the app's own AdManager. Each test then loads an ad built with request(). It
 * waits on events with Host.live or Host.waitFor, then reads the newest event of a kind with
 * last() and its extras.
 */
package kr.co.cynevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.host.Device;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.cynevo.sdk.model.AdInfo;
import kr.co.cynevo.sdk.model.DiloError;

/**
 * The rules of AdManager and DiloService that the app's ad flow rests on, through the events that
 * reach a receiver registered as the app registers its own (SdkConstants.DILO_INTENT_FILTER).
 */
@RunWith(HostRunner.class)
public class AdRulesTest {

    /**
     * Every broadcast, in arrival order; JUnit creates a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Intent> events = new ArrayList<>();
    private AdManager adManager;
    private Application app;
    private DiloService service;

    /**
     * The receiver is registered before any loadAd, so even an error broadcast sent right away is
     * recorded.
     */
    private void device() throws Exception {
        Host.server();
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Device.mediaPlayer();
        // The service instance is kept so a test can reach its private mediaPlayer through
        // reflection.
        service = (DiloService) Host.services(app, DiloService.class).get(DiloService.class);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, SdkConstants.DILO_INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
        // The AdManager the application itself holds, so the tests drive the same instance the app
        // uses.
        adManager = ((TbsApplication) app).adManager;
    }

    /**
     * The base request has no iconResourceId; tests add one when the request must be accepted.
     * Each call returns a fresh builder, so one test's additions never carry into the next build.
     */
    private RequestParam.RequestParamBuilder request() {
        return new RequestParam.RequestParamBuilder(app).bundleId(app.getPackageName()).epiCode("TBS_FM_ONAIR")
                .productType(RequestParam.ProductType.DILO).fillType(RequestParam.FillType.SINGLE_ANY).drs(0)
                .adPositionType(RequestParam.AdPositionType.PRE).channelName("FM").episodeName("Morning")
                .creatorId("TBS").creatorName("TBS");
    }

    private Intent last(String action) {
        // Scans from the end so the newest event of an action wins; gives null when none arrived.
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).getAction().equals(action)) return events.get(i);
        return null;
    }

    private boolean got(String action) {
        return last(action) != null;
    }

    @Test
    public void badOrRepeatedRequestsReachTheAppAsDiloErrors() throws Exception {
        device();

        adManager.loadAd(request().build());
        Host.idle(100);
        // If the error broadcast had not arrived by now, last() would give null and this line
        // would throw.
        DiloError missing = last(SdkConstants.ACTION_ON_ERROR).getParcelableExtra(SdkConstants.EXTRA_ERROR);
        // A request built without iconResourceId is answered with DiloError 3006.
        assertEquals(3006, missing.code);

        // Even with an icon, this second load is refused with 1001.
        adManager.loadAd(request().iconResourceId(R.drawable.app_icon).build());
        Host.idle(100);
        DiloError repeated = last(SdkConstants.ACTION_ON_ERROR).getParcelableExtra(SdkConstants.EXTRA_ERROR);
        assertEquals(1001, repeated.code);
        // "[]" means the server recorded no ad request at all: both loads were refused before any
        // network call.
        assertEquals("[]", Host.requests("kind=ad&path=/audio/ads"));
    }

    @Test
    public void anAdWhoseAudioIsMissingEndsInAMediaErrorWithItsErrorTracking() throws Exception {
        device();
        // Only this test's ad data is replaced; its audio URL has no .mp3 ending, unlike the ads
        // the other tests play.
        Host.putData("ads", "{\"ads\": [{\"id\": \"AD300\", \"title\": \"River Ferry\", \"advertiser\": \"Seoul Ferry\", \"seconds\": 5,"
                + " \"skipAfter\": 0, \"positions\": [\"pre\"], \"audio\": \"https://ad.adserver.example/media/ad300\"}]}");
        adManager.loadAd(request().iconResourceId(R.drawable.app_icon).build());
        // The ready event still comes, since the VAST answer itself is valid; the failure shows
        // only once start() plays the audio.
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_AD_READY), 10000));
        adManager.start();

        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_ERROR), 3000));
        DiloError error = last(SdkConstants.ACTION_ON_ERROR).getParcelableExtra(SdkConstants.EXTRA_ERROR);
        // 5001 is the code expected both for this audio and for audio whose data source throws, as
        // in the next test.
        assertEquals(5001, error.code);
        // The failure is also reported to the ad's error tracking URL, which the server logs with
        // the ad id.
        assertTrue(Host.waitFor(() -> Host.requested("kind=tracking&path=/tr/error&ad=AD300"), 3000));
    }

    @Test
    public void anAdWhoseAudioCannotBeOpenedEndsInAMediaError() throws Exception {
        device();
        // Robolectric's MediaPlayer throws this IOException when setDataSource is given this URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("https://ad.adserver.example/media/ad100.mp3")),
                new IOException("unreadable"));
        adManager.loadAd(request().iconResourceId(R.drawable.app_icon).build());

        // No start() call: the error arrives during loading, before the ad is ever ready.
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_ERROR), 10000));
        DiloError error = last(SdkConstants.ACTION_ON_ERROR).getParcelableExtra(SdkConstants.EXTRA_ERROR);
        assertEquals(5001, error.code);
        // After the failure, no notification with the id AudioAdTest sees while an ad plays is
        // showing.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8374923));
    }

    @Test
    public void aDuckHalvesTheAdAndThePlainGainAfterItRestoresFullVolume() throws Exception {
        device();
        adManager.loadAd(request().iconResourceId(R.drawable.app_icon).build());
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_AD_READY), 10000));
        adManager.start();
        // The listener from the SDK's newest audio focus request; calling it directly stands in
        // for the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // mediaPlayer is private, so reflection fetches the player DiloService plays on; its
        // shadow reports the volume set on it.
        Field player = DiloService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        ShadowMediaPlayer speaker = shadowOf((MediaPlayer) player.get(service));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A delta of 0 requires exactly 0.5; only the left channel is read.
        assertEquals(0.5f, speaker.getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A plain gain afterwards brings the volume back to exactly 1.0.
        assertEquals(1f, speaker.getLeftVolume(), 0);
    }

    @Test
    public void skipIsRefusedBeforeTheSkipOffsetAndTakenAfterIt() throws Exception {
        device();
        adManager.loadAd(request().iconResourceId(R.drawable.app_icon).build());

        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_AD_READY), 10000));
        adManager.start();
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_AD_START), 1000));
        AdInfo info = last(SdkConstants.ACTION_ON_AD_START).getParcelableExtra(SdkConstants.EXTRA_AD_INFO);
        assertEquals("Han River Bikes", info.title);
        // The skip offset is 3 seconds, so the first skip below comes too early.
        assertEquals(3, info.skipOffset);

        adManager.skip();
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_MESSAGE), 1000));
        // The refusal comes as an ON_MESSAGE text, not an error, and the text must match exactly.
        assertEquals("스킵 무시됨, 스킵 가능한 시점이 아닙니다", last(SdkConstants.ACTION_ON_MESSAGE).getStringExtra(SdkConstants.EXTRA_MESSAGE));
        assertFalse(got(SdkConstants.ACTION_ON_AD_SKIPPED));

        // ON_SKIP_ENABLED marks the moment the offset has passed; the second skip is made only
        // after it.
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_SKIP_ENABLED), 5000));
        adManager.skip();
        // A skip that is taken ends the whole ad break, and ON_AD_SKIPPED must also have been
        // sent.
        assertTrue(Host.live(() -> got(SdkConstants.ACTION_ON_ALL_AD_COMPLETED), 3000));
        assertTrue(got(SdkConstants.ACTION_ON_AD_SKIPPED));
    }
}
