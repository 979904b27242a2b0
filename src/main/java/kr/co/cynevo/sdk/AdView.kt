/*
 * A WebView that shows companion ad pages: every constructor ends in the same setup, which hides
 * the view, logs page console output and installs AdWebViewClient. The view starts hidden and is
 * shown only by AdWebViewClient after a load that finished without error. hasError and closeButton
 * are shared with that client, and AdManager assigns closeButton in reloadCompanion.
 */
package kr.co.cynevo.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

class AdView : WebView {
    // Set when the current page failed to load
    internal var hasError = false
    /**
     * Hidden and shown together with this view; a null value is skipped.
     */
    internal var closeButton: ViewGroup? = null

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) {
        initialize(context)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initialize(context: Context) {
        // Starts hidden, so nothing shows before a page finishes loading.
        visibility = INVISIBLE
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            WebView.getCurrentWebViewPackage()?.let {
                DiloUtil.logDebug("AdView.init() :: WebView version : ${it.versionName}")
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                DiloUtil.logDebug("AdView.onConsoleMessage() :: ${consoleMessage.messageLevel().name} | ${consoleMessage.message()}")
                // A JavaScript console error hides the page and its close button.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    visibility = INVISIBLE
                    closeButton?.visibility = INVISIBLE
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webViewClient = AdWebViewClient(context, this@AdView)

        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            // Renders the page in a hardware layer.
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }

        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        settings.javaScriptEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        // Each load fetches the page from the network instead of the WebView cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
    }

    companion object {
        // Index of the next page load, shown in the logs
        internal var loadCount = 1
    }

}
