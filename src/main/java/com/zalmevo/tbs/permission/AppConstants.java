/*
 * Holds the permissions asked for at first start and the playback moments for which an audio ad is
 * requested.
 */
package com.zalmevo.tbs.permission;

import android.Manifest;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The permission list is fixed from the running SDK level when the class loads. Arrays.asList
 * returns a list that cannot grow, and singletonList returns one that cannot change.
 */
public class AppConstants {
    /**
     * The permissions that the first start asks for. The app cannot start without the phone
     * state; from Android 13 its player and alarm notifications need the notification permission.
     */
    public static final List<String> APP_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
            : Collections.singletonList(Manifest.permission.READ_PHONE_STATE);

    /**
     * The moment of playback that an audio ad is requested for (TBSMainActivity.diloTBSAdType).
     */
    public enum PlaybackState {
        FM_ONAIR, TV_ONAIR, FM_REPLAY, TV_REPLAY, FM_REPLAY_END, TV_REPLAY_END
    }
}
