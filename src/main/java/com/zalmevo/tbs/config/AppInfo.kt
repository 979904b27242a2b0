/*
 * Wraps JSON latest_version; a missing key leaves a default Version().
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

data class AppInfo(
    @SerializedName("latest_version")
    val latest_version: Version = Version()
)
