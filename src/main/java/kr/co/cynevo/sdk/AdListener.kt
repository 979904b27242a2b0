/*
 * Every send ends in notifyEvent(Intent), which logs the action and broadcasts with the package
 * set to the app's own, so only that package's components receive it. sendAction, sendMessage and
 * sendError differ only in the action and the extra they put on the Intent.
 */
package kr.co.cynevo.sdk

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import kr.co.cynevo.sdk.model.DiloError

/**
 * Broadcasts the SDK's actions, messages and errors to the app's own package, where receivers
 * registered with SdkConstants.DILO_INTENT_FILTER read them.
 */
internal class AdListener(private val context: Context) {

    fun sendAction(action: String) = notifyEvent(Intent(action))

    fun sendMessage(message: String) =
        notifyEvent(Intent(SdkConstants.ACTION_ON_MESSAGE).putExtra(SdkConstants.EXTRA_MESSAGE, message))

    fun sendError(error: DiloError) =
        notifyEvent(Intent(SdkConstants.ACTION_ON_ERROR).putExtra(SdkConstants.EXTRA_ERROR, error as Parcelable))

    fun notifyEvent(action: String) = sendAction(action)

    fun notifyEvent(intent: Intent) {
        logDebug("AdListener.notifyEvent() :: ${intent.action}")
        // setPackage returns the same Intent, so the caller's Intent object is changed as well as
        // sent.
        context.sendBroadcast(intent.setPackage(context.packageName))
    }

    /**
     * A refused request, such as an early skip, goes out as a message: receivers of ACTION_ON_ERROR
     * read a DiloError from it.
     */
    fun notifyError(message: String) {
        logError("AdListener.notifyError() :: $message")
        sendMessage(message)
    }
}
