/*
 * Gson-mapped ad settings; absent JSON keys keep the defaults, such as a duration of 12.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

data class AdInfo(
    @SerializedName("linkUrl")
    val linkUrl: String = "",
    @SerializedName("adUrl")
    val adUrl: String = "",
    @SerializedName("do_not_show_again_duration")
    val do_not_show_again_duration: Int = 12
)
