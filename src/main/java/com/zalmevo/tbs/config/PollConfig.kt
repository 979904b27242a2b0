/*
 * Holds polling settings: an interval in seconds, 20 by default, and program titles, empty by
 * default.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

data class PollConfig(
    @SerializedName("interval_in_sec")
    val interval_in_sec: Int = 20,
    @SerializedName("program_title")
    val program_title: List<String> = emptyList()
)
