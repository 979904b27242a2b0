/*
 * Checks the main screen's image ads against ad settings that each test writes into PrefStore
 * before it builds TBSMainActivity. device() prepares the host and a phone, and sets dilo_ad_run
 * to NONE for both FM_ONAIR and TV_ONAIR. config() builds the JSON that each ad setting takes,
 * with a fixed link and an image name. The host records each image fetch, and served() looks for
 * that record. opensLink() clicks a view and checks that an ACTION_VIEW intent carrying LINK is
 * started.
 */
package com.zalmevo.tbs.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.AdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;



/**
 * The image ads of the main screen, named by the app's config (Remote Config, kept in PrefStore)
 * and served by the stand-in: the banner under the tabs, the TV slogan ad, the main popup, and the
 * interstitial stand-in asked on back.
 */
@RunWith(HostRunner.class)
public class ImageAdsTest {

    private static final String LINK = "http://m.broadcaster.example/event/bikes";

    private Application app;

    /**
     * Tests call this first and write their own ad settings only afterwards, always before
     * buildActivity, so the screen reads them as it is created.
     */
    private Application device() throws Exception {
        Host.server();
        Host.reset();
        Host.phone();
        app = RuntimeEnvironment.getApplication();
        PrefStore.setDiloAdSetting(app, "{\"FM_ONAIR\":{\"dilo_ad_run\":\"NONE\"},\"TV_ONAIR\":{\"dilo_ad_run\":\"NONE\"}}");
        return app;
    }

    private static String config(String image) {
        // The image name is placed under the /ads/ path of adUrl, and served() matches on that
        // path. do_not_show_again_duration is passed through as 12 and is never checked here.
        return "{\"linkUrl\":\"" + LINK + "\",\"adUrl\":\"https://img.broadcaster.example/ads/" + image + "\",\"do_not_show_again_duration\":12}";
    }

    /**
     * Only the path part is matched, so an image is identified by its name under /ads/ and not by
     * the image host.
     */
    private boolean served(String image) {
        return Host.requested("kind=media&path=/ads/" + image);
    }

    private void opensLink(View view) {
        view.performClick();
        // Started activities queue up in order, so any non-VIEW intents ahead of the link are
        // drained. A null means the click opened no ACTION_VIEW intent, and assertNotNull then
        // fails.
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction())) opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(LINK, opened.getDataString());
    }

    @Test
    public void bannerUnderTheFmTabShowsTheConfigImageAndOpensItsLink() throws Exception {
        device();
        PrefStore.setBannerAds(app, config("banner.png"));
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class).setup().get();
        ImageView banner = main.findViewById(R.id.img_banner_ads);

        // Waits up to 10 s for the image to load. The config banner then replaces the native ad
        // view, which must be GONE.
        assertTrue(Host.live(() -> banner.getDrawable() != null, 10000));
        assertTrue(served("banner.png"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adpopcorn_native_ad).getVisibility());
        opensLink(banner);
    }

    @Test
    public void withoutAConfigImageTheBannerIsTheNativeAdStandIn() throws Exception {
        device();
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class).setup().get();
        // The condition never holds, so this only runs the app for 1 s to let any pending banner
        // work finish before the visibilities are read.
        Host.live(() -> false, 1000);

        assertEquals(View.GONE, main.findViewById(R.id.img_banner_ads).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adpopcorn_native_ad).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void tvSloganAdOnATallScreenLoadsTheLargeImageAndOpensItsLink() throws Exception {
        device();
        // The TV ad setting holds a small and a large config. On this 360x800 dp screen only
        // tv_large.png must ever be fetched.
        PrefStore.setTvAds(app, "{\"small\":" + config("tv_small.png") + ",\"large\":" + config("tv_large.png") + "}");
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class).setup().get();
        // The test holds no reference to the TV tab, so the fragment is looked up by type. get()
        // throws if it is not attached.
        View tv = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.zalmevo.tbs.fragment.TvFragment).findFirst().get().getView();
        ImageView slogan = tv.findViewById(R.id.img_place_holder_logo);

        assertTrue(Host.live(() -> served("tv_large.png"), 10000));
        assertFalse(served("tv_small.png"));
        opensLink(slogan);
    }

    @Test
    public void mainPopupShowsUntilDoNotShowAgain() throws Exception {
        device();
        PrefStore.setMainPopupAds(app, config("main_popup.png"));
        Robolectric.buildActivity(TBSMainActivity.class).setup();
        // The popup is shown during setup(), so it is already the latest dialog with no further
        // waiting.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof AdDialog && popup.isShowing());
        ImageView image = popup.findViewById(R.id.imgAds);
        assertTrue(Host.live(() -> image.getDrawable() != null, 10000));
        assertTrue(served("main_popup.png"));
        opensLink(popup.findViewById(R.id.go_to_detail));

        // After "do not show again", building a second main screen opens no new dialog, so the
        // latest dialog is still this same popup object.
        popup.findViewById(R.id.do_not_show_again_btn).performClick();
        assertFalse(popup.isShowing());
        Robolectric.buildActivity(TBSMainActivity.class).setup();
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backOnTheMainScreenAsksTheInterstitialStandIn() throws Exception {
        device();
        TBSMainActivity main = Robolectric.buildActivity(TBSMainActivity.class).setup().get();
        Host.live(() -> false, 500);
        // The log is cleared after 500 ms of startup so that only what the back press logs is
        // searched.
        ShadowLog.clear();

        main.onBackPressed();
        Host.live(() -> false, 500);
        // Passes only if the AdPopcornSSP tag logged "5002 No ad for" plus the interstitial launch
        // placement id, while the back press left the activity running.
        assertTrue(ShadowLog.getLogsForTag("AdPopcornSSP").stream()
                .anyMatch(log -> log.msg.equals("5002 No ad for " + main.getString(R.string.adpopcorn_ad_interstitial_launch))));
        assertFalse(main.isFinishing());
    }
}
