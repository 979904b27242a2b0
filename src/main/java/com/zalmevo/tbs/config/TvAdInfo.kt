/*
 * Pairs small and large AdInfo settings, each defaulting to AdInfo's own defaults.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

data class TvAdInfo(
    @SerializedName("small")
    val small: AdInfo = AdInfo( ),
    @SerializedName("large")
    val large: AdInfo = AdInfo( )
)
