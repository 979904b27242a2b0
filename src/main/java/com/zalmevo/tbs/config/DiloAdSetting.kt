package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

/**
 * 광고 배열 중 하나를 지정
 * ANY: 배열 중 랜덤
 *
 * FIRST: 배열 중 첫번째
 * SECOND: 배열 중 두번째
 * THIRD: 배열 중 세번째
  */

data class DiloAdSetting (
    @SerializedName("dilo_ad_run")
    val diloAdRun: String = "ANY",          // 광고 배열 중 어느것을 실행시킬 지 결정
                                                    //   ANY, 배열 중 하나를 임의로 선택
                                                    //   FIRST, SECOND, THIRD 선택시 해당 배열에서 지정
    @SerializedName("dilo_ad_duration")
    val diloAdDuration: Int = 5,       // 광고 배열 선택시 각각의 Dilo Ad 가 실행되는 시간 설정
    @SerializedName("adRequestDelay")
    val adRequestDelay: Int = 3,

    @SerializedName("channelName")
    val channelName: String = "[테스트 채널]",
    @SerializedName("creatorId")
    val creatorId: String = "[tester]",

    @SerializedName("creatorName")
    val creatorName: String = "[테스트]",
    @SerializedName("productType")
    val productType: String = "DILO_PLUS",
    @SerializedName("fillType")
    val fillType: String = "MULTI",          // 기본값은 MULTI

    @SerializedName("duration")
    val duration: Long = 6,         // 기본값은 6
    @SerializedName("adPositionType")
    val adPositionType: String = "PRE"
)
