/*
 * Holds SDK-wide helpers in a companion object: an advertising id that initAdid fills from a
 * background coroutine, a debug log of the device's location from a one-off HTTP request, and a
 * stack-based caller log. It also has a PendingIntent flag helper and openUrl. openUrl builds a
 * VIEW intent through createBrowserIntent, which asks the package manager for a launchable
 * activity in one of two fixed browser packages and pins the intent to the first one found. adId
 * stays null until that coroutine assigns it, so every reader must handle null.
 */
package kr.co.cynevo.sdk

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DiloSDKUtil {
    companion object {
        /**
         * Read once when the companion object is initialised.
         */
        val osRelease: String = Build.VERSION.RELEASE
        /**
         * Stays null if the user limits ad tracking or the lookup throws; a failed call leaves any
         * earlier value in place.
         */
        var adId: String? = null

        /**
         * Returns the name of an activity in the package that answers ACTION_MAIN, or "" when the
         * name is blank or the literal text "null", when nothing matches, or when the query
         * throws.
         */
        private fun getActivityName(context: Context, packageName: String): String {
            if (isNullString(packageName) || isBlankString(packageName)) return ""

            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.setPackage(packageName)

                val activities = context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.GET_RESOLVED_FILTER
                )
                // Returns on the first element, so the package manager's ordering decides which
                // activity is used.
                for (rInfo in activities) return rInfo.activityInfo.name
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        private fun logGeoInfo(response: JSONObject) {
            val info = try {
                // A missing "result" key throws and falls to the catch, which logs "-" just as a
                // false result does.
                if (response.getBoolean("result")) {
                    val ip = response.getString("ip")
                    val countryCode = response.getString("country_code")
                    // "country_name" must be an object with a "ko" key, giving a line such as "ip
                    // / localized name (code)".
                    val countryNm =
                        (response.getJSONObject("country_name")).getString("ko")
                    "$ip / $countryNm ($countryCode)"
                } else {
                    "-"
                }
            } catch (e: Exception) {
                "-"
            }
            logDebug("DiloUtil.logGeoInfo() :: $info")
        }

        private fun createBrowserIntent(context: Context, url: String): Intent {
            val pm: PackageManager? = context.packageManager
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Only URLs whose text starts with "http" are pinned; any other scheme keeps the plain
            // intent, and the system picks the handler.
            if (pm != null && url.startsWith("http")) {
                // The second package is tried only when the first has no launchable activity; if
                // neither has one, the component stays unset.
                var activityName = getActivityName(context, "com.android.browser")
                if (!TextUtils.isEmpty(activityName)) {
                    val componentName: ComponentName =
                        ComponentName("com.android.browser", activityName)
                    browserIntent.setComponent(componentName)
                } else {
                    activityName = getActivityName(context, "com.android.chrome")
                    if (!TextUtils.isEmpty(activityName)) {
                        val chrome: ComponentName =
                            ComponentName("com.android.chrome", activityName)
                        browserIntent.setComponent(chrome)
                    }
                }
            }
            return browserIntent
        }

        fun logCallerInfo() {
            val frames = Thread.currentThread().stackTrace
            if (frames.size >= 5) {
                // Index 3 is taken as the method that called logCallerInfo and index 4 as its
                // caller; fewer than five frames logs nothing.
                val caller = frames[3]
                // Keeps the text before the first dot, so "Foo.kt" becomes "Foo".
                val fileName = caller.fileName.split(".")[0]
                val method = caller.methodName
                val logLabel = "$fileName.$method()"

                val callerOfCaller = frames[4]
                val callerClass = callerOfCaller.className
                val callerMethod = callerOfCaller.methodName
                logDebug("$logLabel / caller :: $callerClass.$callerMethod()")
            }
        }

        fun withImmutableFlag(baseFlags: Int): Int {
            var flags = baseFlags
            // FLAG_IMMUTABLE exists from API 23, so older devices get baseFlags unchanged; on API
            // 31, FLAG_UPDATE_CURRENT comes back with the immutable bit added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = baseFlags or PendingIntent.FLAG_IMMUTABLE
            }
            return flags
        }

        /**
         * The response only feeds the debug log; nothing is stored. Each call creates a new queue
         * and stops it once the request ends.
         */
        fun requestGeoInfo(context: Context) {
            val reqQueue = Volley.newRequestQueue(context)
            val request = JsonObjectRequest(
                Request.Method.GET,
                "https://api.ip.pe.kr/json",
                null,
                { response ->
                    logGeoInfo(response)
                    reqQueue.stop()
                },
                { reqQueue.stop() },
            )
            reqQueue.add(request)
        }

        fun initAdid(context: Context) {
            // Taken before launch, so the logged time also covers coroutine dispatch and the
            // identifier lookup.
            val startTime = System.currentTimeMillis()
            // getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on the IO
            // dispatcher; the scope is not kept anywhere and cannot be cancelled.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    val isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled()

                    // The id is stored only when limit-ad-tracking is off.
                    if (!isLimitAdTrackingEnabled) {
                        logDebug("DiloUtil.initAdid() :: LimitAdTrackingEnabled = ${isLimitAdTrackingEnabled}")
                        val endTime = System.currentTimeMillis()
                        adId = adInfo.id
                        logVerbose("DiloUtil.initAdid() :: adid = $adId patch time = ${endTime - startTime} ms")
                    } else {
                        logVerbose("DiloUtil.initAdid() :: LimitAdTrackingEnabled = ${isLimitAdTrackingEnabled}")
                    }
                } catch (e: Exception) {
                    logWarning(e)
                }
            }.start()
        }

        fun openUrl(context: Context, url: String) {
            // Any Throwable while building the pinned intent falls back to a plain VIEW intent for
            // the same URL.
            val intent: Intent = try {
                createBrowserIntent(context, url)
            } catch (t: Throwable) {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            // NEW_TASK lets a non-Activity context, such as an application context, start the
            // browser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra(Browser.EXTRA_APPLICATION_ID, context.applicationContext.packageName)
            // If no activity handles the intent, the exception from startActivity is not caught
            // here and reaches the caller.
            context.startActivity(intent)
        }
    }
}
