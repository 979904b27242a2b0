/*
 * Maps ten JSON keys, four TV_CAST and six FM_CAST entries, onto string fields for Gson.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps empty strings
 * for keys absent from the JSON.
 */
data class CdnInfo(
    @SerializedName("TV_CAST_0")
    val tvCAST_0: String = "",
    @SerializedName("TV_CAST_1")
    val tvCAST_1: String = "",
    @SerializedName("TV_CAST_2")
    val tvCAST_2: String = "",
    @SerializedName("TV_CAST_3")
    val tvCAST_3: String = "",
    @SerializedName("FM_CAST_0")
    val fmCAST_0: String = "",
    @SerializedName("FM_CAST_1")
    val fmCAST_1: String = "",
    @SerializedName("FM_CAST_2")
    val fmCAST_2: String = "",
    @SerializedName("FM_CAST_3")
    val fmCAST_3: String = "",
    @SerializedName("FM_CAST_4")
    val fmCAST_4: String = "",
    @SerializedName("FM_CAST_5")
    val fmCAST_5: String = ""
)
