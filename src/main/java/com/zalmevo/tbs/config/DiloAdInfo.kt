/*
 * Holds a Gson-mapped ad request configuration whose string defaults are placeholders such as
 * epiCode test_live and bracketed channel and creator names.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

/**
 * Any field missing from the JSON keeps its default here, for example adRequestDelay 3, duration 6
 * and adPositionType PRE.
 */
data class DiloAdInfo(
    @SerializedName("adRequestDelay")
    val adRequestDelay: Int = 3,    //광고요청 지연시간
    @SerializedName("epiCode")
    val epiCode: String = "test_live",
    @SerializedName("bundleId")
    val bundleId: String = "com.queen.sampleapp",
    @SerializedName("channelName")
    val channelName: String = "[테스트 채널]", // 채널명
    @SerializedName("creatorId")
    val creatorId: String = "[tester]", // BJ의 아이디
    @SerializedName("creatorName")
    val creatorName: String = "[테스트]", // BJ의 닉네임
    @SerializedName("productType")
    val productType: String = "DILO_PLUS", // 광고상품 유형
    @SerializedName("fillType")
    val fillType: String = "MULTI", // 광고채량 유형
    @SerializedName("duration")
    val duration: Int = 6,    //광고시간
    @SerializedName("adPositionType")
    val adPositionType: String = "PRE"
)
