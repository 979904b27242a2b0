@file:JvmName("AppUtilsKt")
package com.zalmevo.tbs.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import com.jnhstudio.tbs_AndroidApp.R
import com.zalmevo.tbs.MediaType
import com.zalmevo.tbs.MediaType.EFM_CHANNEL
import com.zalmevo.tbs.MediaType.FM_CHANNEL
import com.zalmevo.tbs.MediaType.TV_CHANNEL
import com.zalmevo.tbs.TbsApplication
import com.zalmevo.tbs.activity.PermissionActivity
import com.zalmevo.tbs.model.ProgramResponse
import com.zalmevo.tbs.model.TbsTvProgramResponse
import com.zalmevo.tbs.network.HttpRequests
import com.zalmevo.tbs.network.HttpTask
import com.zalmevo.tbs.views.CustomAlertDialog
import com.google.gson.Gson
import androidx.core.content.res.ResourcesCompat
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import java.util.UUID

/**
 * 현재 앱의 AppVersion 을 가져옴
 *
 * @param ctx           현재 Context
 * @return              현재 앱 버전
 */
@SuppressLint("LongLogTag")
@Suppress("DEPRECATION")
fun getLocalAppVersion(ctx: Context): String {
    return try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        // Returns "" when the package cannot be found.
        Log.e("getLocalAppVersion", "NameNotFoundException Occur")
        ""
    }

}

/**
 * 로딩 ProgressBar 를 띄움
 */
fun getLoadingProgress(ctx: Context): ProgressDialog {
    val progressDialog = ProgressDialog(ctx)
    val drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.custom_indicator, null)

    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    progressDialog.setMessage("로딩...")
    progressDialog.setIndeterminateDrawable(drawable)
    // The dialog is returned without being shown. Back can still cancel it; only outside touches
    // are blocked.
    progressDialog.setCanceledOnTouchOutside(false)

    return progressDialog
}


/**
 * recentVersion 과 LocalAppVersion 을 Compare 함
 *
 * @param ctx               현재 Context
 * @param recentVersion     최신 버전 정보
 * @return                  현재 앱 버전과 최신 버전과의 상태를 표시
 */
fun compareAppVersion(ctx: Context, recentVersion: String): Boolean {
    // An empty recentVersion means no update. Example: recent "1.2.3" against local "1.2.10" gives
    // false, since 3 > 10 fails.
    if (recentVersion == "") {
        return false
    }
    val recentVer = IntArray(3)
    val localVer = IntArray(3)
    val localAppVer = getLocalAppVersion(ctx)
    val recentVerArr = recentVersion.split("\\.".toRegex()).toTypedArray()
    val localVerArr = localAppVer.split("\\.".toRegex()).toTypedArray()
    // Up to three parts of recentVersion are read, and a fourth or later part is ignored. Each part
    // must be numeric, or Integer.valueOf throws. Parts that are not read, or that localAppVer
    // lacks, stay 0, so "1.3" compares as 1.3.0.
    for (index in 0 until minOf(recentVer.size, recentVerArr.size)) {
        recentVer[index] = Integer.valueOf(recentVerArr[index])
        localVer[index] = localVerArr.getOrNull(index)?.let { Integer.valueOf(it) } ?: 0
    }

    // recentVersion 이 로컬 버전보다 높으면, true 반환
    return (recentVer[0] > localVer[0] || (recentVer[0] >= localVer[0]
            && recentVer[1] > localVer[1]) || (recentVer[0] == localVer[0] && recentVer[1] == localVer[1]
            && recentVer[2] > localVer[2]))
}

/**
 * Android Device Id를 가져옴
 * <br>
 * 내부 저장소에 UUID를 저장하고 있으며, UUID 가 없을 시 Android Id를 기반으로 createUUID 를 통해 발행함
 * @param context   현재 Context
 * @return          발행된 UUID
 */
fun getDeviceUUID(context: Context): String {
    // 저장소에 deviceId가 있을 경우 기존에 있는 ID 사용
    val deviceId = PrefStore.getDeviceId(context)

    val uuid: UUID
    // A stored value must be a valid UUID string, or fromString throws IllegalArgumentException,
    // which is not caught here.
    if (deviceId != null) {
        uuid = UUID.fromString(deviceId)
    } else { // creates new UUID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        try {
            // When ANDROID_ID equals this fixed value it is not used as a seed. The telephony
            // device ID is tried next, then a random UUID. nameUUIDFromBytes gives the same UUID
            // for the same input, so a seeded ID survives reinstalls while the seed stays the
            // same.
            uuid = if ("9774d56d682e549c" != androidId) {
                UUID.nameUUIDFromBytes(androidId.toByteArray(charset("utf8")))
            } else {
                val deviceId = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                if (deviceId != null) UUID.nameUUIDFromBytes(deviceId.toByteArray(charset("utf8"))) else UUID.randomUUID()
            }
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
        // Persisting the result keeps even a random fallback stable on every later call, since the
        // stored ID is read first.
        PrefStore.setDeviceId(context, uuid.toString())
    }

    return uuid.toString()
}

/**
 * Android Id 의 MD5 해시를 16진수 대문자 문자열로 가져옴
 *
 * @param context   현재 Context
 * @return          해시 문자열 (실패 시 빈 문자열)
 */
fun getDeviceId(context: Context): String {
    val androidId: String
    try {
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) //디바이스 아이디
        val md = MessageDigest.getInstance("MD5")
        val array = md.digest(androidId.toByteArray())
        val sb = StringBuilder()

        for (b in array) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff". Single
            // digits are zero-padded, so 10 becomes "0a". The result is always 32 uppercase hex
            // characters.
            var hex = Integer.toHexString(b.toInt() and 0xFF)
            while (hex.length < 2)
                hex = "0$hex"
            sb.append(hex)
        }
        return sb.toString().uppercase(Locale.US)
    } catch (e: Exception) {
        // Any failure returns "", including a null ANDROID_ID.
        return ""
    }

}

/**
 * DP 단위를 픽셀로 변환한다.
 *
 * @param context   현재 Context
 * @param dp        dp 사이즈
 * @return          픽셀 사이즈
 */
fun dpToPx(context: Context, dp: Int): Int {
    val displayMetrics = context.resources.displayMetrics
    // Scales by the logical density (densityDpi / 160). Example: 10 dp at density 2.0 gives 20 px.
    // pxToDp divides by the same factor, so a round trip can differ by rounding.
    return Math.round(dp * displayMetrics.density)
}

/**
 * px 단위를 dp 단위로 변환한다.
 *
 * @param context   현재 Context
 * @param px        px 사이즈
 * @return          dp 사이즈
 */
fun pxToDp(context: Context, px: Int): Int {
    val displayMetrics = context.resources.displayMetrics
    return Math.round(px / displayMetrics.density)
}

/**
 * 현재 디스플레이의 넓이와 높이 사이즈를 가져온다
 *
 * @param context       현재 Context
 * @return              Display Size 정보를 담은 배열 [width, height]
 */
fun getDisplaySize(context: Context): IntArray {
    val displayMetrics = context.resources.displayMetrics

    return intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
}

/**
 * 네트워크 연결 상태를 반환 함
 *
 * @param ctx           현재 Context
 * @return              현재 Context 에 따른 Network Type
 */
fun getNetworkState(ctx: Context): String {
    var networkType = ""
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns "" when there is no active network, or when the type is neither mobile nor wifi.
    val networkInfo = cm.activeNetworkInfo ?: return ""

    run {
        if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
            networkType = "mobile"

        } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            networkType = "wifi"
        }
    }

    return networkType
}

/**
 * Server 의 Stack Log 요청
 *
 * @param ctx           현재 Context
 * @param baseMessage   기본 Stack Log 메시지
 * @param param         함께 전달할 파라미터
 */
fun requestStackLog(ctx: Context, baseMessage: String?, param: String?) {
    try {
        baseMessage?.let { Log.e("baseMessage", it) }
        // A null baseMessage is concatenated as the text "null". getDeviceUUID may store a new
        // device ID as a side effect.
        val refinedMessage = (baseMessage + " AppVer : " + getLocalAppVersion(ctx)
                + " OSVer : " + Build.VERSION.RELEASE + " Network : " + getNetworkState(ctx)
                + " MODEL : " + Build.MODEL + " DEVICEID : " + getDeviceUUID(ctx))
        Log.e("RefinedMessage", refinedMessage)

        val params = HashMap<String, String?>()
        params["method"] = "appController"
        params["reqId"] = "CUU003I"
        params["errMsg"] = refinedMessage
        params["userId"] = PrefStore.getUserId(ctx)
        params["param"] = param

        HttpRequests.httpGetRequest(ctx, "https://station.example/app2.do", params, null, false)
    } catch (re: RuntimeException) {
        Log.e("Error", "exception Occur")
    }

}

/**
 * Server 의 Stack Log 요청 (새 플레이어를 위한 새 Stack Log API)
 *
 * @param ctx           현재 Context
 * @param baseMessage   전달할 메시지
 */
fun requestStackLogNewPlayer(ctx: Context, baseMessage: String?) {
    try {
        baseMessage?.let { Log.e("baseMessage", it) }
        var refinedMessage = " OSVer : " + Build.VERSION.RELEASE
        refinedMessage += " Network : " + getNetworkState(ctx)
        refinedMessage += " MODEL : " + Build.MODEL
        refinedMessage += " DEVICEID : " + getDeviceUUID(ctx)
        Log.e("RefinedMessage", refinedMessage)

        val params = HashMap<String, String?>()
        params["method"] = "appController"
        params["reqId"] = "CUU003I"
        // Unlike requestStackLog, the raw message goes in errMsg and the device info goes in
        // param. userId is fixed.
        params["errMsg"] = baseMessage
        params["userId"] = "NEW_PLAYER"
        params["param"] = refinedMessage

        HttpRequests.httpPostRequest(ctx, "https://station.example/app2.do", params, object : HttpTask.HttpCallback {
            override fun success(response: String) {
                Log.e("RES", response)
            }

            override fun fail() {
                Log.e("RES_FAIL", "FAIL")
            }
        }, false)
    } catch (re: RuntimeException) {
        Log.e("Error", "exception Occur")
    }

}


/**
 * HTML 텍스트를 일반 텍스트로 변환
 *
 * @param str               HTML 텍스트
 * @return                  변환된 텍스트
 */
fun toText(str: String?): String? {
    if (str == null) {
        return null
    }
    var res = str
    res = res.replace("<br>".toRegex(), "\n")
    res = res.replace("&gt;".toRegex(), ">")
    res = res.replace("&lt;".toRegex(), "<")
    res = res.replace("&quot;".toRegex(), "\"")
    res = res.replace("&nbsp;".toRegex(), " ")
    // &amp; is decoded last so an escaped entity stays literal. "&amp;lt;" becomes "&lt;", not
    // "<".
    res = res.replace("&amp;".toRegex(), "&")

    return res
}

/**
 * 문자열의 Tag 를 변환함
 *
 * @param str           변경할 문자열
 * @param type          변환 타입 (decode|encode)
 * @return              Tag가 치환된 문자열
 */
fun replaceTag(str: String?, type: String): String {
    var res = ""
    if (str == null || str == "") { return res }

    if (type == "encode") {                // encode 일 경우
        // & is escaped first so the entities added by later steps are not escaped a second time.
        res = replaceAllLiteral(str, "&", "&amp;")
        res = replaceAllLiteral(res, "\"", "&quot;")
        res = replaceAllLiteral(res, "'", "&apos;")
        res = replaceAllLiteral(res, "<", "&lt;")
        res = replaceAllLiteral(res, ">", "&gt;")
        // "\r\n" encodes to "<br><p>". Any type other than "encode" or "decode" returns "".
        res = replaceAllLiteral(res, "\r", "<br>")
        res = replaceAllLiteral(res, "\n", "<p>")
    } else if (type == "decode") {         // decode 일 경우
        // The steps run in the reverse order of encode, so & is restored last and an escaped
        // entity or tag stays literal.
        res = replaceAllLiteral(str, "<p>", "\n")
        res = replaceAllLiteral(res, "<br>", "\r")
        res = replaceAllLiteral(res, "&gt;", ">")
        res = replaceAllLiteral(res, "&lt;", "<")
        res = replaceAllLiteral(res, "&apos;", "'")
        res = replaceAllLiteral(res, "&quot;", "\"")
        res = replaceAllLiteral(res, "&amp;", "&")
    }

    return res
}

/**
 * 모든 문자열 패턴을 바꾸어줌
 * @param str               수행할 문자열
 * @param pattern           패턴 문자열
 * @param replace           변경할 문자열
 * @return                  변경된 문자열
 */
private fun replaceAllLiteral(str: String?, pattern: String, replace: String): String {
    if (str == null || str == "") return ""

    var s = 0
    var e: Int
    val result = StringBuffer()

    while (true) {
        // Matches are found left to right and do not overlap, so "aaa" with pattern "aa" gives one
        // replacement. Every caller passes a non-empty pattern. With an empty one, indexOf would
        // return s each time and s would never advance.
        e = str.indexOf(pattern, s)
        if (e < 0) break
        result.append(str.substring(s, e))
        result.append(replace)
        s = e + pattern.length
    }
    result.append(str.substring(s))
    return result.toString()
}

/**
 * 에러 발생 시 앱 종료를 위한 AlertDialog
 * @param ctx           현재 Context
 * @return AlertDialog  에러 후 앱 종료를 위한 AlertDialog
 */
fun getErrorAlertDialog(ctx: Context): CustomAlertDialog {
    val alertDialogBuilder = CustomAlertDialog.AlertDialogBuilder(ctx)
    alertDialogBuilder.setTitle(ctx.getString(R.string.alert_title))
    alertDialogBuilder.setMessage(ctx.getString(R.string.app_exit_error_message))
    alertDialogBuilder.setPositiveButton(ctx.getString(R.string.alert_ok)) { _, _ ->
        PermissionActivity.exitApplication()
    }

    // The dialog is already shown when it is returned. OK exits the application.
    return alertDialogBuilder.show()
}

/** HashMap 을 GET 메소드 형태로 가져옴 */
fun makeGetParams(params: HashMap<String, String>): String {
    val sb = StringBuilder()
    for (key in params.keys) {
        // The first key gets '?' and the rest get '&'. Values are appended as-is. Example: {a=1,
        // b=2} gives "?a=1&b=2", in HashMap iteration order. An empty map gives "".
        if (sb.length == 0) {
            sb.append("?$key=")
            sb.append(params[key])
        } else {
            sb.append("&$key=")
            sb.append(params[key])
        }
    }

    return sb.toString()
}

/**
 * AppStore 페이지를 띄워줌
 */
@JvmOverloads
fun openAppStorePage(ctx: Context, packageName: String = ctx.packageName){
    val appStoreIntent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("market://details?id=$packageName")
        // Limits the intent to the Play Store app. If that app is missing, startActivity throws
        // ActivityNotFoundException.
        setPackage("com.android.vending")
    }

    ctx.startActivity(appStoreIntent)
}

/**
 * 뉴스 웹 페이지를 띄움
 */
fun openTbsNewsPage(ctx: Context) {
    val newsPageIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://m.station.example/news/main.do "))
    ctx.startActivity(newsPageIntent)
}


/**
 * Url Web Page 를 CustomTab 형식으로 띄우기 위한 함수 (현재 동작 없음)
 * @param url 띄울 웹페이지 URL (없을 시 기본값으로 뉴스 페이지)
 */
fun loadCustomTabForSite(ctx: Context, url: String="http://m.station.example/news/main.do"){
}


/**
 * 공유 Activity 를 띄움
 *
 * @param ctx       현재 Context
 * @param subject   사용되지 않음
 * @param text      공유할 텍스트
 * @param title     공유 제목
 */
fun showShareActivity(ctx: Context, subject: String?, text: String?, title: String?) {
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        putExtra(Intent.EXTRA_TITLE, title)
        // subject is ignored, and the subject extra is always empty.
        putExtra(Intent.EXTRA_SUBJECT, "")
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }

    ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share)))
}


/**
 * 기기의 SoftKey Navigation 사용 가능한가에 대한 판단
 *
 * @param context   현재 Context
 * @return          soft-key 사용 가능 여부 (true: 사용 가능, false: 사용 불가능)
 */
fun isSoftKeyDevice(context: Context): Boolean {
    val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
    val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)

    // Any hardware menu or back key counts as no soft keys.
    return if(hasMenuKey || hasBackKey){
        Log.i("SoftKey", "device has no soft keys")
        false
    } else{
        Log.i("SoftKey", "device has soft keys")
        true
    }
}

/**
 * Status bar 를 숨김 (FullScreen 플래그 설정)
 */
fun hideStatusBar(ctx: Context): Unit = with(ctx as Activity){
    val attributes = this.window.attributes
    // The attributes must be assigned back for the window to apply the flag. ctx must be an
    // Activity, or the cast throws ClassCastException.
    attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
    this.window.attributes = attributes
}

/**
 * Status bar 를 보임 (FullScreen 플래그 해제)
 */
fun showStatusBar(ctx: Context):Unit = with(ctx as Activity){
    val attributes = this.window.attributes
    // Clears only FLAG_FULLSCREEN and leaves the other flags as they were.
    attributes.flags = attributes.flags and  WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
    this.window.attributes = attributes
}

/**
 * Broadcast 의 방송시간을 포맷팅조정하여 반환함
 *
 * @param startTime             시작시간
 * @param endTime               종료시간
 * @param hourAndMinSeparator   Time (ex: 00:00 <= ':')
 * @param startEndSeparator     Start ~ End (ex: 00:00 ~ 01:00 <= ' ~ ')
 *
 * @return formatted (ex: 00:00 ~ 00:00)
 */
@JvmOverloads
fun formatBroadCastStartEndTime(startTime: String, endTime: String, hourAndMinSeparator: String = ":", startEndSeparator: String = " ~ "): String {
    // Both times need at least two characters, or insert throws. Example: "0930", "1030" gives
    // "09:30 ~ 10:30".
    val startString = StringBuilder(startTime).insert(2, hourAndMinSeparator)
    val endString = StringBuilder(endTime).insert(2, hourAndMinSeparator)

    return startString.append(startEndSeparator).append(endString).toString()
}


/**
 * 현재 클릭된 프로그램의 URL get method
 *
 * @param context   현재 context
 * @return          현재 클릭된 프로그램의 URL
 * */
fun getProgramUrl(context: Context, programId: String, channel: MediaType): String {
    var programUrl: String? = ""

    when(channel){
        FM_CHANNEL -> {
            val fmBroadInfo = PrefStore.getFMBroadInfoFromOpenApi(context)
            var broadInfo: ProgramResponse? = ProgramResponse()
            try {
                // Parse errors are swallowed. broadInfo then stays empty, or null if fromJson
                // returns null, and the lookup falls back to the channel page.
                broadInfo = Gson().fromJson(fmBroadInfo, ProgramResponse::class.java)
            } catch (e: Exception) {}

            programUrl = broadInfo?.listTBSFMProgramInfo?.row?.find { it?.getPROGRAM_ID() == programId }?.getPROGRAM_URL()
            if(programUrl.isNullOrEmpty()) programUrl = getTbsMobilePage(FM_CHANNEL)
        }

        TV_CHANNEL -> {
            val tvBroadInfo = PrefStore.getTVBroadInfoFromOpenApi(context)
            var broadInfo: TbsTvProgramResponse? = TbsTvProgramResponse()
            try {
                broadInfo = Gson().fromJson(tvBroadInfo, TbsTvProgramResponse::class.java)
            }catch (e: Exception){}

            programUrl = broadInfo?.listTBSTVProgramInfo?.row?.find { it?.getPROGRAM_ID() == programId }?.getPROGRAM_URL()
            if(programUrl.isNullOrEmpty()) programUrl = getTbsMobilePage(TV_CHANNEL)
        }

        else -> programUrl = "http://m.station.example/fm/programesView.do" // 그 외 채널 => FM 페이지
    }

    // Every branch assigns a non-null value. Blank lookups are replaced by getTbsMobilePage, so
    // this !! does not throw.
    return programUrl!!
}

/** 해당 Channel 의 모바일 웹 페이지 URL 을 반환함 **/
fun getTbsMobilePage(channel: MediaType): String {
    return when(channel){
        FM_CHANNEL -> "http://m.station.example/fm/programesView.do"
        TV_CHANNEL -> "http://m.station.example/tv/programesView.do"
        EFM_CHANNEL -> "http://m.station.example/efm/onair.do"
        else -> "http://m.station.example/fm/programesView.do"
    }
}

/** 서울시 열린 데이터 광장 방송 프로그램 정보 Open Api Url 을 반환함 */
fun getBroadInfoOpenApiUrl(context: Context, channel: MediaType): String {
    var service = "ListTBSFMProgramInfo"
    when(channel){
        TV_CHANNEL -> service = "ListTBSTVProgramInfo"
        else -> service = "ListTBSFMProgramInfo"
    }

    return "http://openAPI.seoul.go.kr:8088/${context.getString(R.string.seoul_open_api_key)}/json/$service/1/100/"
}

/**
 * In-App Review API
 *
 * Launches a Google Play Store review flow.
 */
fun Activity?.requestInAppReviewFlow(doAfter: (() -> Unit)?) {
    val activity = this
    if (activity == null) {
        return
    }
    val reviewManager = TbsApplication.getAppContext().googlePlayReviewManager
    val requestReviewFlowTask = reviewManager.requestReviewFlow()
    // doAfter runs only if the review request succeeds. It then runs when the launch flow
    // completes, whether or not a review was shown.
    requestReviewFlowTask.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            val reviewInfo = task.result
            val launchReviewFlowTask = reviewManager.launchReviewFlow(activity, reviewInfo!!)
            launchReviewFlowTask.addOnCompleteListener { _ ->
                doAfter?.invoke()
            }
        }
    }
}

fun getHeightSlideAnimator(
    layout: ViewGroup,
    startHeight: Int,
    endHeight: Int,
    onEnd: Runnable?
): ValueAnimator {
    val animator = ValueAnimator.ofInt(startHeight, endHeight)
    animator.apply {
        addUpdateListener { updateLayoutHeight(layout, it) }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // onEnd also runs after cancel(), because the animator calls onAnimationEnd after
                // onAnimationCancel.
                onEnd?.run()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        // Duration is in milliseconds.
        duration = 400
    }

    return animator
}

private fun updateLayoutHeight(layout: ViewGroup, valueAnimator: ValueAnimator){
    val value = valueAnimator.animatedValue as Int
    val layoutParams = layout.layoutParams
    layoutParams.height = value
    // The params are reassigned so the view picks up the changed height on each frame.
    layout.layoutParams = layoutParams
    layout.requestLayout()
}
