/*
 * Holds separate iOS and Android version strings, each empty by default.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

data class Version(
    @SerializedName("ios")
    val ios: String = "",
    @SerializedName("android")
    val android: String = ""
)
