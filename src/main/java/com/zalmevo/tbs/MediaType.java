/*
 * Seven media kinds: three channel types and four playback types, usable as Serializable values.
 */
package com.zalmevo.tbs;

import java.io.Serializable;

public enum MediaType implements Serializable {
    FM_CHANNEL,
    EFM_CHANNEL,
    TV_CHANNEL,
    PLAY_PODCAST,
    PLAY_REPLAY,
    PLAY_VOD,
    PLAY_AOD
}
