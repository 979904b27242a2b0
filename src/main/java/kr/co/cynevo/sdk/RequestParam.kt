package kr.co.cynevo.sdk

import android.app.PendingIntent
import android.content.Context
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.Button
import kr.co.cynevo.sdk.model.DiloError

/**
 * 광고요청 파라미터 저장 클래스
 */
class RequestParam private constructor() {

    /**
     * The values are distinct bits, so they can be combined with or and tested with hasFlag.
     */
    companion object {
        /** 알림영역에 일시정지 버튼을 사용한다 */
        const val FLAG_USE_PAUSE_IN_NOTIFICATION = 0x01

        /** 알림영역에 진행상태(progress bar)를 사용한다 */
        const val FLAG_USE_PROGRESSBAR_IN_NOTIFICATION = 0x02
    }

    /** 광고 제품 종류 */
    enum class ProductType(val value: String) {
        /**
         * The value string is sent as product_type in the request URL.
         */
        DILO("dilo"),
        DILO_PLUS("dilo_plus"),
        DILO_PLUS_ONLY("dilo_plus_only")
    }

    /**
     * The value string is sent as fill_type. build() also forces drs to 0 for SINGLE_ANY.
     */
    enum class FillType(val value: String) {
        SINGLE("single"),
        SINGLE_ANY("single_any"),
        MULTI("multi")
    }

    /** 광고 위치 종류 */
    enum class AdPositionType(val value: String) {
        /** 프로그램 시작전 */
        PRE("pre"),
        /** 프로그램 중간 */
        MID("mid"),
        /** 프로그램 끝 */
        POST("post")
    }

    /** 컴패니언 광고를 보일 대상 */
    internal var companionAdView: AdView? = null
    /** 광고 종류 (ctype) */
    internal var cType = 0
    /** 광고 형태 (aptype) */
    internal var apType: String? = null
    /** 사운드레벨 설정여부 */
    internal var ringMode = false
    /** 미디어 볼륨 설정여부 */
    internal var mediaVol = false
    /** 광고 제품 종류 */
    internal var productType: ProductType? = null
    /** 컴패니언 광고 너비 (comp_x) */
    internal var compX = 0
    /** 컴패니언 광고 높이 (comp_y) */
    internal var compY = 0
    /** 광고를 요청할 에피소드 코드 */
    internal var epiCode: String? = null
    /** 광고를 요청할 에피소드 번들 아이디 */
    internal var bundleId: String? = null
    /** 응답 형태 (restype) */
    internal var resType: String? = null
    /** build() 시 검출된 파라미터 오류 */
    internal var error: DiloError? = null
    /** 광고요청 URL 파라메터 -- 광고 ID */
    internal var adid: String? = null
    /** 광고요청 URL */
    internal var url: String? = null
    /** 광고요청 URL 파라메터 -- 오디오 재생시간 */
    internal var drs = Integer.MIN_VALUE
    /** 광고요청 URL 파라메터 -- 오디오 채널 이름 */
    internal var channelName: String? = null
    /** 광고요청 URL 파라메터 -- 오디오 에피소드 이름 */
    internal var episodeName: String? = null
    /** 광고요청 URL 파라메터 -- 오디오 프로그램 프로듀서(필수) */
    internal var creatorName: String? = null
    /** 광고요청 URL 파라메터 -- 오디오 프로그램 프로듀서 고유번호 (필수) */
    internal var creatorId: String? = null
    /** 광고요청 URL 파라메터 -- 오디오 광고 위치 */
    internal var adPositionType: AdPositionType? = null
    /** 광고 채움 형태 */
    internal var fillType: FillType? = null
    /** 닫기버튼을 갖고 있는 ViewGroup, null 가능 */
    internal var closeButton: ViewGroup? = null
    /** 스킵버튼 -- 광고 스킵버튼을 별도로 사용하는 경우에 설정한다. */
    internal var skipButton: Button? = null
    /** Feature flag -- SDK의 Feature를 변경할 때 사용하는 플래그 */
    internal var flags = 0
    /** 알림영역 아이콘 리소스 id (필수) */
    internal var iconResourceId = Integer.MIN_VALUE
    /** Optional, PendingIntent for Notification */
    internal var notificationContentIntent: PendingIntent? = null
    /** Optional, String title for Notification -- Extra, 알림내용 Primary Text */
    internal var notificationContentTitle: String? = null
    /** Optional, String text for Notification  -- Extra, 알림내용 Secondary text */
    internal var notificationContentText: String? = null

    /** 현재 flag가 설정되어 있는지 검사한다 */
    internal fun hasFlag(flag: Int): Boolean {
        // Every bit of flag must be set, so a combined mask only matches when all its flags are
        // on. For example, flags = 0x01 gives hasFlag(0x03) = false. A flag of 0 always matches.
        return (flags and flag) == flag
    }

    /** 컴패니언 광고 크기 */
    internal fun setCompanionSize(x: Int, y: Int) {
        this.compX = x
        this.compY = y
    }

    /** 광고요청 URL을 만든다. encrypt가 true이면 방송사 정보를 가린다 */
    internal fun toUrl(encrypt: Boolean = false): String? {
        // productType, fillType and adPositionType are dereferenced with !!, so this throws
        // NullPointerException unless build() got past checks 3003 to 3005. Only call it when
        // error is null. A null String field is written into the URL as the text "null".
        return compactString(
            "\n            ${url}" +
                    "\n            ?appbundle=${bundleId}" +
                    "\n            &epi_code=${epiCode}" +
                    "\n            &adid=${adid}" +
                    "\n            &ctype=${cType}" +
                    "\n            &aptype=${apType}" +
                    "\n            &restype=${resType}" +
                    "\n            &comp_x=${compX}" +
                    "\n            &comp_y=${compY}" +
                    "\n            &product_type=${productType!!.value}" +
                    "\n            &fill_type=${fillType!!.value}" +
                    "\n            &drs=${drs}" +
                    "\n            &ch_name=${channelName}" +
                    "\n            &ep_name=${episodeName}" +
                    "\n            &creator_name=${if (encrypt) "<ENCRYPTED>" else creatorName}" +
                    "\n            &creator_identifier=${if (!encrypt) creatorId else "<ENCRYPTED>"}" +
                    "\n            &ad_position=${adPositionType!!.value}" +
                    "\n            &sdkver=0.6" +
                    "\n            &os_type=android" +
                    "\n            &sdk_type=android" +
                    "\n            &os_ver=${DiloSDKUtil.osRelease}\n        "
        )
    }

    /**
     * RequestParam을 위한 Builder pattern
     *
     * @see [RequestParam]
     */
    class RequestParamBuilder
    /**
     * RequestParam을 생성하기 위한 Builder 생성자
     *
     * @param context 설정 정보를 읽어오기 위한 context
     */
    (
        /** 설정 정보를 읽어오기 위한 context */
        private val context: Context
    ) {

        /** Internal reference to the RequestParam object */
        private val requestParam: RequestParam = RequestParam()

        /**
         * 광고 위치 설정
         *
         * @param adPositionType try `RequestParam.AdPositionType.PRE` or others
         * @return `RequestParamBuilder` for operation chain
         */
        fun adPositionType(adPositionType: RequestParam.AdPositionType): RequestParamBuilder {
            logDebug("RequestParam.adPositionType() :: $adPositionType")
            requestParam.adPositionType = adPositionType
            return this
        }

        /**
         * Optional, dilo SDK Feature flag (@see [RequestParam.Companion] flags)
         *
         * @param flag Feature flag configure
         * @return `RequestParamBuilder` for operation chain
         */
        fun addFlags(flag: Int): RequestParamBuilder {
            logDebug("RequestParam.addFlags() :: $flag")
            // This sets bits without touching the others. For example, 0x01 or 0x02 gives 0x03.
            requestParam.flags = requestParam.flags or flag
            return this
        }

        /**
         * [RequestParam] 내부의 필수 항목들을 검사하여 누락되거나 유효하지 않은 항목이 있으면 오류를 기록하고,
         * 기본값과 광고요청 URL을 설정한 뒤 객체를 반환한다
         *
         * @return 설정이 끝난 RequestParam
         */
        fun build(): RequestParam {

            // This is an else-if chain, so only the first missing or invalid field is recorded, in
            // code order 3001 to 3011. build() never throws; callers must check error on the
            // returned object.
            if (isBlankString(requestParam.bundleId)) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_BUNDLE_ID, "RequestParam의 필수 항목이 누락되었습니다", "param=bundleId"
                )
            } else if (isBlankString(requestParam.epiCode)) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_EPI_CODE, "RequestParam의 필수 항목이 누락되었습니다", "param=epiCode"
                )
            } else if (requestParam.productType == null) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_PRODUCT_TYPE, "RequestParam의 필수 항목이 누락되었습니다", "param=productType"
                )
            } else if (requestParam.fillType == null) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_FILL_TYPE, "RequestParam의 필수 항목이 누락되었습니다", "param=fillType"
                )
            } else if (requestParam.adPositionType == null) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_AD_POSITION_TYPE, "RequestParam의 필수 항목이 누락되었습니다", "param=adPositionType"
                )
            } else if (requestParam.iconResourceId == Integer.MIN_VALUE) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_ICON_RESOURCE_ID, "RequestParam의 필수 항목이 누락되었습니다", "param=iconResourceId"
                )
            } else if (requestParam.drs == Integer.MIN_VALUE || requestParam.drs < 0) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_DURATION,
                    "RequestParam의 필수 항목이 누락되었거나 유효하지 않습니다",
                    "param=drs, 유효범위 : drs >= 0"
                )
            } else if (isNullString(requestParam.channelName)) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_CHANNEL_NAME, "RequestParam의 필수 항목이 누락되었습니다", "param=channelName"
                )
            } else if (isNullString(requestParam.episodeName)) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_EPISODE_NAME, "RequestParam의 필수 항목이 누락되었습니다", "param=episodeName"
                )
            } else if (isNullString(requestParam.creatorName)) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_CREATOR_NAME, "RequestParam의 필수 항목이 누락되었습니다", "param=creatorName"
                )
            } else if (isNullString(requestParam.creatorId)) {
                requestParam.error = DiloError(
                    DiloError.TYPE_REQUEST,
                    DiloError.CODE_MISSING_REQUIRED_PARAM_CREATOR_ID, "RequestParam의 필수 항목이 누락되었습니다", "param=creatorId"
                )
            }

            // This runs after validation, so a missing or negative drs still records 3007 for
            // SINGLE_ANY even though the sent value becomes 0. It also runs when an earlier error
            // was recorded.
            if (requestParam.fillType === RequestParam.FillType.SINGLE_ANY) {
                requestParam.drs = 0
            }

            // These have no setters, so every built request sends ctype=2, aptype=2 and restype=2.
            // Any value set before build() is overwritten.
            requestParam.cType = 2
            requestParam.apType = "2"
            requestParam.resType = "2"

            // 테스트 서버 사용 설정에 따라 요청 URL을 고른다
            val pref =
                PreferenceManager.getDefaultSharedPreferences(context)
            // The URL is read from default SharedPreferences on every build(). The key is absent
            // or false by default, which selects the https server.
            requestParam.url =
                if (pref.getBoolean("pref_dilo_ad_target", false))
                    "http://test.adserver.example:17001/audio/ads" else
                    "https://ad.adserver.example/audio/ads"

            // The builder holds a single instance, so every build() returns the same object.
            // Setter calls after build() change the object already returned.
            return requestParam
        }

        /**
         * 오디오 프로그램 채널 URL 설정 _[bundleId] 주소의 http 프로토콜 명시는 제거됨_
         *
         * @param bundleId urlEncoded
         * @return `RequestParamBuilder` for operation chain
         */
        fun bundleId(bundleId: String): RequestParamBuilder {
            logDebug("RequestParam.bundleId() :: $bundleId")
            val encoded: String = bundleId.replaceFirst("^https?://".toRegex(), "")
            requestParam.bundleId = urlEncode(encoded)
            logDebug("RequestParam.bundleId()  :: encoded : $encoded")
            return this
        }

        /**
         * 오디오 채널 이름 설정
         *
         * @param channelName urlEncoded
         * @return `RequestParamBuilder` for operation chain
         */
        fun channelName(channelName: String): RequestParamBuilder {
            logDebug("RequestParam.channelName() :: $channelName")
            // Trimming happens before encoding, so leading or trailing spaces are never sent as
            // encoded characters.
            requestParam.channelName = urlEncode(channelName.trim())
            logDebug("RequestParam.channelName() :: encoded : ${requestParam.channelName}")
            return this
        }

        /**
         * 닫기 버튼을 갖고 있는 ViewGroup 설정, null 가능
         *
         * @param closeButton closeButton instance of [ViewGroup]
         * @return `RequestParamBuilder` for operation chain
         */
        fun closeButton(closeButton: ViewGroup?): RequestParamBuilder {
            logDebug("RequestParam.closeButton() :: $closeButton")
            requestParam.closeButton = closeButton
            return this
        }

        /**
         * Optional, custom [AdView] for companion ad.
         *
         * @param companionAdView an [AdView] view for companion ad
         * @return `RequestParamBuilder` for operation chain
         * @see .companionSize
         */
        fun companionAdView(companionAdView: AdView): RequestParamBuilder {
            logDebug("RequestParam.companionAdView() :: $companionAdView")
            requestParam.companionAdView = companionAdView
            return this
        }

        /**
         * Pixel size of Companion Ad Area
         * @param pixelWidth (px) width of companion ad
         * @param pixelHeight (px) height of companion ad
         * @return `RequestParamBuilder` for operation chain
         * @see .companionAdView
         */
        fun companionSize(pixelWidth: Int, pixelHeight: Int): RequestParamBuilder {
            logDebug("RequestParam.companionSize() :: $pixelWidth x $pixelHeight (w h)")
            // Sizes are not validated. If this is never called, comp_x=0 and comp_y=0 are sent.
            requestParam.compX = pixelWidth
            requestParam.compY = pixelHeight
            return this
        }

        /**
         * 방송사 고유코드 설정 (회원번호 등)
         *
         * @param creatorId urlEncoded
         * @return `RequestParamBuilder` for operation chain
         */
        fun creatorId(creatorId: String): RequestParamBuilder {
            // The value is masked in the log to match toUrl(encrypt = true), which hides
            // creator_identifier.
            logDebug("RequestParam.creatorId() :: " + "<ENCRYPTED>")
            requestParam.creatorId = urlEncode(creatorId.trim())
            return this
        }

        /**
         * 방송사명 설정
         *
         * @param creatorName urlEncoded
         * @return `RequestParamBuilder` for operation chain
         */
        fun creatorName(creatorName: String): RequestParamBuilder {
            // The value is masked in the log to match toUrl(encrypt = true), which hides
            // creator_name.
            logDebug("RequestParam.creatorName() :: " + "<ENCRYPTED>")
            requestParam.creatorName = urlEncode(creatorName.trim())
            return this
        }

        /**
         * 오디오 재생시간 (0 이상)
         *
         * @param drs Duration
         * @return `RequestParamBuilder` for operation chain
         */
        fun drs(drs: Int): RequestParamBuilder {
            logDebug("RequestParam.duration() :: $drs")
            // Negative values are accepted here and reported by build() as error 3007.
            requestParam.drs = drs
            return this
        }

        /**
         * 오디오 프로그램 에피소드 코드 설정
         *
         * @param epiCode urlEncoded
         * @return `RequestParamBuilder` for operation chain
         */
        fun epiCode(epiCode: String): RequestParamBuilder {
            logDebug("RequestParam.epiCode() :: $epiCode")
            // Uses the same scheme stripping as bundleId, so an episode URL is sent without its
            // protocol.
            val encoded: String = epiCode.replaceFirst("^https?://".toRegex(), "")
            requestParam.epiCode = urlEncode(encoded)
            logDebug("RequestParam.epiCode() :: encoded : $encoded")
            return this
        }

        /**
         * 오디오 에피소드 이름 설정
         *
         * @param episodeName urlEncoded
         * @return `RequestParamBuilder` for operation chain
         */
        fun episodeName(episodeName: String): RequestParamBuilder {
            logDebug("RequestParam.episodeName() :: $episodeName")
            requestParam.episodeName = urlEncode(episodeName.trim())
            logDebug("RequestParam.episodeName() :: encoded : ${requestParam.episodeName}")
            return this
        }

        /**
         * 광고 채움 형태 설정
         *
         * @param fillType MULTI, SINGLE, SINGLE_ANY
         * @return `RequestParamBuilder` for operation chain
         */
        fun fillType(fillType: RequestParam.FillType): RequestParamBuilder {
            logDebug("RequestParam.fillType() :: $fillType")
            requestParam.fillType = fillType
            return this
        }

        /**
         * R.drawable.* id for Notification icon (필수)
         *
         * @param resourceId 알림영역 아이콘 리소스 id
         * @return `RequestParamBuilder` for operation chain
         */
        fun iconResourceId(resourceId: Int): RequestParamBuilder {
            logDebug("RequestParam.iconResourceId() :: $resourceId")
            requestParam.iconResourceId = resourceId
            return this
        }

        /**
         * Optional, PendingIntent for Notification
         *
         * @param intent 알림내용 PendingIntent
         * @return `RequestParamBuilder` for operation chain
         */
        fun notificationContentIntent(intent: PendingIntent?): RequestParamBuilder {
            logDebug("RequestParam.notificationContentIntent() :: $intent")
            requestParam.notificationContentIntent = intent
            return this
        }

        /**
         * Optional, String text to be shown in Notification
         *
         * @param text 알림내용; Secondary text
         * @return `RequestParamBuilder` for operation chain
         */
        fun notificationContentText(text: String?): RequestParamBuilder {
            logDebug("RequestParam.notificationContentText() :: $text")
            requestParam.notificationContentText = text
            return this
        }

        /**
         * Optional, String title to be shown in Notification
         *
         * @param title 알림내용; Primary text
         * @return `RequestParamBuilder` for operation chain
         */
        fun notificationContentTitle(title: String?): RequestParamBuilder {
            logDebug("RequestParam.notificationContentTitle() :: $title")
            requestParam.notificationContentTitle = title
            return this
        }

        /**
         * 광고 제품 종류 설정
         *
         * @param productType DILO, DILO_PLUS, DILO_PLUS_ONLY
         * @return `RequestParamBuilder` for operation chain
         */
        fun productType(productType: RequestParam.ProductType): RequestParamBuilder {
            logDebug("RequestParam.productType() :: $productType")
            requestParam.productType = productType
            return this
        }

        /**
         * Optional, dilo SDK Feature flag (@see [RequestParam.Companion] flags)
         *
         * @param flag Feature flag configure
         * @return `RequestParamBuilder` for operation chain
         */
        fun removeFlags(flag: Int): RequestParamBuilder {
            logDebug("RequestParam.removeFlags() :: $flag")
            // This clears only the given bits. For example, flags 0x03 with removeFlags(0x01)
            // gives 0x02.
            requestParam.flags = requestParam.flags and flag.inv()
            return this
        }

        /**
         * Optional, dilo SDK Feature flag (@see [RequestParam.Companion] flags)
         *
         * @param flags Feature flag configure
         * @return `RequestParamBuilder` for operation chain
         */
        fun setFlags(flags: Int): RequestParamBuilder {
            logDebug("RequestParam.setFlags() :: $flags")
            // This replaces every flag, including ones set earlier by addFlags.
            requestParam.flags = flags
            return this
        }

        /**
         * 스킵버튼 설정하기.
         *
         * @param skipButton skipButton instance of [Button]
         * @return `RequestParamBuilder` for operation chain
         */
        fun skipButton(skipButton: Button?): RequestParamBuilder {
            logDebug("RequestParam.skipButton() :: $skipButton")
            requestParam.skipButton = skipButton
            return this
        }

    }

}
