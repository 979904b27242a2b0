/*
 * Top-level helpers shared by the SDK: string checks, newline stripping, URL encoding, logcat
 * wrappers under one tag, and conversion of clock-style durations to seconds.
 */
package kr.co.cynevo.sdk

import android.util.Log
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

fun isNullString(s: String?): Boolean {
    // The text "null", after trimming, counts as null.
    return s == null || "null" == s.trim()
}

fun isBlankString(s: String?): Boolean {
    return s == null || s.isBlank() || "" == s.trim()
}

fun compactString(s: String): String {
    // The Kotlin text "\\n" is the regex \n, so newline characters are removed after trimIndent:
    // "a\nb" becomes "ab".
    return s.trimIndent().replace("\\n".toRegex(), "")
}

fun urlEncode(s: String): String {
    var encodedString = s
    try {
        // On UnsupportedEncodingException the input comes back unencoded.
        encodedString = URLEncoder.encode(s, "UTF-8")
    } catch (ignore: UnsupportedEncodingException) {
    }
    return encodedString
}

internal fun logError(msg: Any): Int {
    return Log.e("DILO_ANDROID_SDK", msg.toString())
}

internal fun logWarning(msg: Any): Int {
    return Log.w("DILO_ANDROID_SDK", msg.toString())
}

internal fun logVerbose(msg: Any): Int {
    return Log.v("DILO_ANDROID_SDK", msg.toString())
}

internal fun logDebug(msg: Any): Int {
    return Log.d("DILO_ANDROID_SDK", msg.toString())
}

/**
 * Example: "01:02:03.500" gives 3723.
 */
fun parseDuration(offsetString: String?, defaultValue: Long = 0): Long {
    if (offsetString == null) return defaultValue
    val values = offsetString.split(":").toTypedArray()
    if (values.isEmpty()) return defaultValue
    var result: Long = 0
    try {
        if (values.size == 3) {
            val dotIndex = values[2].indexOf(".")
            // Drops the fraction, so "03.500" counts as 3 seconds.
            if (dotIndex != -1) values[2] = values[2].substring(0, dotIndex)

            result += ((values[0].toInt() * 60 * 60).toLong()
                + (values[1].toInt() * 60).toLong()
                + values[2].toInt().toLong())
        } else if (values.size == 2) {
            // "02:30" gives 150.
            result += (values[0].toInt() * 60).toLong() + values[1].toInt()
        } else {
            // One part or four or more parts give 0, not defaultValue; only a non-numeric part
            // yields defaultValue.
            result = 0
        }
    } catch (e: NumberFormatException) {
        return defaultValue
    }
    return result
}

/** parseDuration of this text, in the form the player calls it. */
fun String?.toSeconds(defaultValue: Long = 0): Long = parseDuration(this, defaultValue)
