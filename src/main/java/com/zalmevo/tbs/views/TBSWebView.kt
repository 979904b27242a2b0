/*
 * Provides a WebView subclass that keeps http and https pages from allowed hosts inside the view
 * and hands other links to outside apps. For each navigation, WebViewClientImpl checks the host: a
 * host that matches a pattern in allowDomains loads in place and fires a navigation broadcast.
 * Other links go through handleExternalUri and then the default ACTION_VIEW handler.
 * WebChromeClientImpl feeds page progress into progressBar and starts a file chooser through
 * activity, storing filePathCallback for the picked result. init installs both clients and the
 * settings, but none of activity, progressBar or allowDomains, so the caller must set these after
 * construction.
 */
package com.zalmevo.tbs.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat.startActivityForResult
import androidx.core.widget.ContentLoadingProgressBar

import com.jnhstudio.tbs_AndroidApp.R
import com.zalmevo.tbs.ViewIds

import java.net.URISyntaxException

class TBSWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0, defStyleRes: Int = 0
) : WebView(context, attrs, defStyleAttr, defStyleRes) {
    companion object {
        /**
         * Request code the file chooser is started with, so an activity result carrying it can be
         * routed to filePathCallback.
         */
        const val FILE_SELECTOR_REQUEST_CODE : Int = 101100
        /**
         * Action of the implicit broadcast sent by sendNavigationEvent, both for in-view loads of
         * allowed hosts and from canGoBackward.
         */
        const val ACTION_NAVIGATION : String = "tbs.web.navigation"

        const val SCHEME_KAKAO_LINK : String = "kakaolink"
        const val PACKAGE_NAME_KAKAO_TALK : String = "com.kakao.talk"
        const val PACKAGE_NAME_YOUTUBE : String = "com.google.android.youtube"
    }

    var progressBar : ContentLoadingProgressBar? = null
    /**
     * Set by onShowFileChooser and replaced on each new chooser request.
     */
    var filePathCallback : ValueCallback<Array<Uri>>? = null
    var activity : Activity? = null
    /**
     * Patterns tested against the request host in shouldOverrideUrlLoading; only http and https
     * requests are checked against them.
     */
    var allowDomains : Array<String> = arrayOf("")

    // Each allowed domain is a regular expression searched for in the host.
    private fun matchesAllowDomain(urlString: String?, allowedDomains: Array<String>?): Boolean {
        if (urlString == null) return false
        if (allowedDomains == null) return false
        for (domain in allowedDomains) {
            val pattern = Regex(domain);
            val matchResult: MatchResult = pattern.find(urlString) ?: continue
            return true
        }
        return false
    }

    private fun shouldOpenExternally(uri: Uri?): Boolean {
        val isSmsMailOrTel = uri?.scheme == "sms" || uri?.scheme == "mailto" || uri?.scheme == "tel"
        val isMp3 = uri?.lastPathSegment?.endsWith(".mp3") == true
        return isSmsMailOrTel || isMp3
    }

    private fun resolvePackageName(uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if (uri.scheme == SCHEME_KAKAO_LINK) {
            return PACKAGE_NAME_KAKAO_TALK
        }
        // Opaque URIs such as mailto:a@b have no query part, and Uri.getQueryParameter throws on
        // them, so they yield null; a hierarchical URI gives its packagename query value, or null
        // when it has none.
        return if (uri.isOpaque) null else uri.getQueryParameter("packagename")
    }

    private fun isIntentUri(uri: Uri?): Boolean = uri?.scheme == "intent"

    private fun isKakaoLinkUri(uri: Uri?): Boolean = uri?.scheme == SCHEME_KAKAO_LINK

    private fun isYoutubeUri(uri: Uri): Boolean {
        val host = uri.host
        return host != null && host.endsWith("youtube.com")
    }

    private fun proceedOnSslError(handler: SslErrorHandler, dialog: DialogInterface, which: Int) {
        handler.proceed()
    }

    private fun cancelOnSslError(handler: SslErrorHandler, dialog: DialogInterface, which: Int) {
        handler.cancel()
    }

    inner class WebViewClientImpl : WebViewClient() {
        private fun handleExternalUri(uri: Uri?): Boolean {
            if (uri == null) {
                return false
            }
            // resolvedUri is the data URI of a parsed intent: URI, or the original when parsing
            // fails or no data is set; the checks below use resolvedUri for the kakaolink and host
            // tests and the original uri elsewhere.
            var resolvedUri: Uri = uri

            if (isIntentUri(uri)) {
                try {
                    val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    resolvedUri = intent?.data ?: uri
                } catch (_: URISyntaxException) {}
            }

            if (isKakaoLinkUri(resolvedUri)) {
                if (openIntentUri(uri)) {
                    return true
                }
                return false
            }

            // sms, mailto and tel URIs are opaque, so resolvePackageName returns null,
            // openInPackage returns false and openUri offers them to any handling app; an mp3 link
            // with a packagename query tries that package first.
            if (shouldOpenExternally(uri)) {
                val pkgName = resolvePackageName(uri)
                if (openInPackage(uri, pkgName)) {
                    return true
                }
                return openUri(uri)
            }

            // A youtube.com link is sent only to PACKAGE_NAME_YOUTUBE.
            if (isYoutubeUri(resolvedUri)) {
                return openInPackage(resolvedUri, PACKAGE_NAME_YOUTUBE)
            }

            return false
        }

        private fun openInPackage(uri: Uri?, packageName: String?): Boolean {
            if (uri == null) {
                return false
            }
            if (packageName.isNullOrEmpty()) {
                return false
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                intent.setPackage(packageName)
                this@TBSWebView.context.startActivity(intent)
            } catch (_: Exception) {}
            return true
        }

        private  fun openUri(uri: Uri?): Boolean {
            if (uri == null) {
                return false
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                this@TBSWebView.context.startActivity(intent)
            } catch (_: Exception) {}
            return true
        }

        private fun openIntentUri(uri: Uri?): Boolean {
            if (uri == null) {
                return false
            }
            try {
                val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                // Adding BROWSABLE and clearing component and selector means the parsed intent can
                // only resolve to an activity that accepts browsable intents, never a component
                // named in the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                this@TBSWebView.context.startActivity(intent)
            } catch (_: Exception) {}
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // onPageStarted shows the bar and this hides it; both are skipped while progressBar is
            // unset.
            this@TBSWebView.progressBar?.visibility = GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            this@TBSWebView.progressBar?.visibility = VISIBLE
        }

        /**
         * The load stays paused until the user picks a dialog button, which calls exactly one of
         * proceed or cancel on handler.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
            val builder = CustomAlertDialog.AlertDialogBuilder(this@TBSWebView.context)

            builder.setMessage(this@TBSWebView.context.getString(R.string.alert_message_ssl_error))
            builder.setPositiveButton(this@TBSWebView.context.getString(R.string.alert_continue)) { dialog, which ->
                this@TBSWebView.proceedOnSslError(handler, dialog, which)
            }
            builder.setNegativeButton(this@TBSWebView.context.getString(R.string.alert_cancel)) { dialog, which ->
                this@TBSWebView.cancelOnSslError(handler, dialog, which)
            }
            builder.show()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request == null) return false

            // When scheme is web URL.
            val scheme = request.url?.scheme
            // An https URL for an allowed host broadcasts and returns false, so WebView loads it
            // here. Any other https host goes to handleExternalUri and then openUri, which returns
            // true for a non-null URL, so such a page is not loaded in this view.
            if ((scheme == "http" || scheme == "https")) {
                if (matchesAllowDomain(request.url?.host, allowDomains)) {
                    this@TBSWebView.sendNavigationEvent()
                    return false
                }

                if (handleExternalUri(request.url)) {
                    return true
                }

                if (openUri(request.url)) {
                    return true
                }

                return false
            }

            // Other than scheme is web URL.
            if (handleExternalUri(request.url)) {
                return true
            }
            return false
        }
    }

    inner class WebChromeClientImpl : WebChromeClient()  {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            this@TBSWebView.progressBar?.progress = newProgress
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning true below tells WebView this request is taken, so this callback has to be
            // invoked later, with a result or null, before the page can open another chooser.
            this@TBSWebView.filePathCallback = filePathCallback

            var i = Intent(Intent.ACTION_GET_CONTENT)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.setType("*/*")
            i = Intent.createChooser(i, "사진을 선택하세요.")

            val activity = this@TBSWebView.activity
            if (activity != null) {
                startActivityForResult(activity, i, FILE_SELECTOR_REQUEST_CODE, null)
            }

            return true
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Declines every new window request, including window.open calls that the settings in
            // init let scripts make without a user gesture.
            return false
        }
    }

    init {
        this.webViewClient = WebViewClientImpl()
        this.webChromeClient = WebChromeClientImpl()

        val settings = this.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = false
        settings.setDisplayZoomControls(false);
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.textZoom = 100
        settings.databaseEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportZoom(false)

        // This static switch applies to every WebView in the process and is on only when the app
        // is built debuggable.
        setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Third-party cookies are allowed for this view only, since the setting is per WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
    }

    fun sendNavigationEvent() {
        val intent = Intent(ACTION_NAVIGATION)
        // Implicit broadcast with no extras; receivers learn only that a navigation happened.
        context.sendBroadcast(intent)
    }

    /**
     * Broadcasts a navigation event when history allows a back step, but does not go back itself,
     * so the caller must call goBack when this returns true.
     */
    fun canGoBackward(): Boolean {
        val tbsWebView = findViewById<TBSWebView>(ViewIds.webView)
        if (tbsWebView!!.canGoBack()) {
            this.sendNavigationEvent()
            return true
        }
        return false
    }
}
