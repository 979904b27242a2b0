/*
 * Groups the Dilo ad settings for seven placements: intro, FM and TV live, replay and replay end.
 * Each placement is read from its own JSON key.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-argument constructor, and an absent key
 * keeps a fresh DiloAdSetting.
 */
data class DiloAdType(
    @SerializedName("TBS_INTRO")
    val tbsIntro: DiloAdSetting = DiloAdSetting( ),
    @SerializedName("FM_ONAIR")
    val fmOnair: DiloAdSetting = DiloAdSetting( ),
    @SerializedName("TV_ONAIR")
    val tvOnair: DiloAdSetting = DiloAdSetting( ),
    @SerializedName("FM_REPLAY")
    val fmReplay: DiloAdSetting = DiloAdSetting( ),
    @SerializedName("TV_REPLAY")
    val tvReplay: DiloAdSetting = DiloAdSetting( ),
    @SerializedName("FM_REPLAY_END")
    val fmReplayEnd: DiloAdSetting = DiloAdSetting( ),
    @SerializedName("TV_REPLAY_END")
    val tvReplayEnd: DiloAdSetting = DiloAdSetting( )
)
