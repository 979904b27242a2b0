/*
 * Returns the app's static state to what a new process has. reset cancels the previous
 * application's ad requests, clears the loopers, then goes through the listed classes: static
 * collections are emptied and other non-final statics get initial values. Finally it clears
 * ExoPlayer's decoder data, Glide and the Firebase instances. It must run before the new test's
 * app code uses these classes, or that code would see the last test's values.
 */
package com.zalmevo.tbs.host;

import android.os.Handler;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.firebase.FirebaseApp;
import com.zalmevo.tbs.TbsApplication;

import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import kr.co.cynevo.sdk.AdManager;

/**
 * A device starts the app in a new process; Robolectric keeps one class loader for many tests.
 * Before each test after the first, the app's static state goes back to what a new process has.
 */
public final class Statics {

    /**
     * Each name is loaded with Class.forName, which also initialises the class if it was not yet.
     * A name missing from the class path makes reset throw.
     */
    private static final String[] CLASSES = {
            "com.zalmevo.tbs.util.PrefStore", "com.zalmevo.tbs.util.NotificationHelper",
            "com.zalmevo.tbs.activity.PermissionActivity", "com.zalmevo.tbs.activity.TBSIntroActivity",
            "com.zalmevo.tbs.activity.TBSMainActivity", "com.zalmevo.tbs.fragment.TvFragment",
            "com.zalmevo.tbs.fragment.ReplayFragment", "com.zalmevo.tbs.fragment.AodPodcastFragment",
            "com.zalmevo.tbs.obsolete.TBSReplayActivity", "com.zalmevo.tbs.obsolete.TBSPodcastActivity",
            "com.zalmevo.tbs.service.FileDownloadService", "nlogger.NLogger", "torrevel.track.WiseLogger", "kr.co.cynevo.sdk.AdView",
            "com.google.firebase.analytics.FirebaseAnalytics", "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
            "com.igaworks.ssp.AdPopcornSSP"};

    private Statics() {}

    public static void reset() throws Exception {
        // The last process's audio-ad requests end with it: a response still on its way is not
        // delivered into this test (where it would bind the ad service for an app that is gone).
        TbsApplication last = TbsApplication.getAppContext();
        // Nothing to cancel when there was no earlier application or it never made an ad manager.
        if (last != null && last.adManager != null) {
            Field queue = AdManager.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            RequestQueue requests = (RequestQueue) queue.get(last.adManager);
            // The filter matches every request, so all pending ones are cancelled before the queue
            // is stopped.
            requests.cancelAll(request -> true);
            requests.stop();
        }
        // A new process's main looper is empty: what the last one's threads posted after its end is dropped.
        ShadowPausedLooper.resetLoopers();
        for (String name : CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Instance fields and Handler-typed statics are left untouched.
                if (!Modifier.isStatic(modifiers) || Handler.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections are cleared in place, final ones included. Other final statics keep
                // their value, and non-final ones are set to initial(field).
                if (value instanceof Collection) ((Collection<?>) value).clear();
                else if (!Modifier.isFinal(modifiers)) field.set(null, initial(field));
            }
        }
        // ExoPlayer's cache of the device's decoders: each test's device has its own (Device.media).
        MediaCodecUtil.clearDecoderInfoCache();
        Field h264 = MediaCodecUtil.class.getDeclaredField("maxH264DecodableFrameSize");
        h264.setAccessible(true);
        // The field is private, so -1 is written through reflection alongside the cache clear.
        h264.set(null, -1);
        Glide.tearDown();
        FirebaseApp.clearInstancesForTest();
    }

    /** The value the field's declaration gives it. */
    private static Object initial(Field field) {
        Class<?> type = field.getType();
        // loadCount goes back to 1 in whichever listed class declares it. Otherwise Strings become
        // "", booleans false, longs 0, and anything else null.
        if (field.getName().equals("loadCount")) return 1;
        if (type == String.class) return "";
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        return null;
    }
}
