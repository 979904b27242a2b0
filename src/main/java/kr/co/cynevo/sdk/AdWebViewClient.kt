/*
 * Keeps an AdView's visibility in step with page loading: onPageStarted hides it, onReceivedError
 * marks the load failed, and onPageFinished shows the view and its close button only if no error
 * was marked since the start. about:blank loads stay hidden and are not counted. Tracking requests
 * are logged. Click-tracking and opt-out links whose URL contains the ad server host substring are
 * opened through DiloSDKUtil.openUrl, and every other navigation loads inside the WebView.
 */
package kr.co.cynevo.sdk

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

internal class AdWebViewClient(private val context: Context, private val adView: AdView) : WebViewClient() {

    /**
     * A wall-clock time taken at page start, used only to log how long the load took.
     */
    private var pageStartTime: Long = 0

    override fun onLoadResource(view: WebView, url: String) {
        super.onLoadResource(view, url)
        // Logs tracking requests made by the page.
        if (url.contains("/tr/com?")) {
            DiloUtil.logDebug("AdView.onLoadResource() :: Send Tracking [ -- ] [vt] $url")
        }
    }

    override fun onPageStarted(view: WebView, url: String?, bitmap: Bitmap?) {
        super.onPageStarted(view, url, bitmap)
        // Hidden at every start, with its close button, so the previous page is never visible
        // while the next one loads.
        view.visibility = View.INVISIBLE
        adView.closeButton?.visibility = View.INVISIBLE
        if ("about:blank" != url) {
            DiloUtil.logDebug("AdView.setWebClient.onPageStarted() :: Webview Load start : index : ${AdView.loadCount} url : $url")
        }

        pageStartTime = System.currentTimeMillis()
        // Cleared at each start so that an error on the previous page does not keep this one
        // hidden.
        adView.hasError = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // A blank page stays hidden and does not advance loadCount.
        if ("about:blank" == url) {
            view.visibility = View.INVISIBLE
        } else {
            val diff = System.currentTimeMillis() - pageStartTime
            DiloUtil.logDebug("AdView.setWebClient.onPageFinished() :: Webview Load ended : index : ${AdView.loadCount}, $diff ms")
            // Example: onReceivedError during this load set hasError, so the view and button stay
            // hidden while the load still counts below.
            if (!adView.hasError) {
                adView.closeButton?.visibility = View.VISIBLE
                view.visibility = View.VISIBLE
            }

            AdView.loadCount++
        }
    }

    /**
     * Marks the current load as failed and hides the view at once; onPageFinished then keeps it
     * hidden.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        adView.hasError = true
        view.visibility = View.INVISIBLE
        adView.closeButton?.visibility = View.INVISIBLE
        // Any other code is logged as ERROR_UNKNOWN.
        val errStr = when (errorCode) {
            ERROR_UNSAFE_RESOURCE -> "ERROR_UNSAFE_RESOURCE"
            ERROR_TOO_MANY_REQUESTS -> "ERROR_TOO_MANY_REQUESTS"
            ERROR_FILE_NOT_FOUND -> "ERROR_FILE_NOT_FOUND"
            ERROR_FILE -> "ERROR_FILE"
            ERROR_BAD_URL -> "ERROR_BAD_URL"
            ERROR_FAILED_SSL_HANDSHAKE -> "ERROR_FAILED_SSL_HANDSHAKE"
            ERROR_UNSUPPORTED_SCHEME -> "ERROR_UNSUPPORTED_SCHEME"
            ERROR_REDIRECT_LOOP -> "ERROR_REDIRECT_LOOP"
            ERROR_TIMEOUT -> "ERROR_TIMEOUT"
            ERROR_IO -> "ERROR_IO"
            ERROR_CONNECT -> "ERROR_CONNECT"
            ERROR_PROXY_AUTHENTICATION -> "ERROR_PROXY_AUTHENTICATION"
            ERROR_AUTHENTICATION -> "ERROR_AUTHENTICATION"
            ERROR_UNSUPPORTED_AUTH_SCHEME -> "ERROR_UNSUPPORTED_AUTH_SCHEME"
            ERROR_HOST_LOOKUP -> "ERROR_HOST_LOOKUP"
            else -> "ERROR_UNKNOWN"
        }

        DiloUtil.logDebug("AdView.setWebClient.onReceivedError() :: $errStr")
    }

    /**
     * Returning true stops the WebView from loading the URL itself. Only URLs that contain the
     * host substring and an opt-out or click path are taken over, and null or other URLs return
     * false.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        DiloUtil.logDebug("AdView.shouldOverrideUrlLoading() :: WebView Url : $url")

        if (url != null) {
            if (url.contains("adserver.example")) {
                if (url.contains("/optout/android") || url.contains("/tr/clk?")) {
                    DiloSDKUtil.openUrl(context, url)
                    if (url.contains("/tr/clk?")) {
                        DiloUtil.logDebug("AdView.shouldOverrideUrlLoading() :: Send Tracking [ -- ] [clk] $url")
                    }

                    return true
                }
            }
        }

        return false
    }
}
