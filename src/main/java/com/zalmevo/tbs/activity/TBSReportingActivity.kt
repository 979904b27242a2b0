/*
 * Activity that shows a report page in a TBSWebView limited to a set of domain patterns, with a
 * back button and no open or close animation. onCreate also passes the activity itself to the web
 * view. Results sent back for the web view's file-selector request code arrive in
 * onActivityResult. That method hands the chosen Uri, or an empty array if nothing was chosen, to
 * the web view's filePathCallback and then clears it. The back key steps back through web history
 * before the activity closes.
 */
package com.zalmevo.tbs.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.zalmevo.tbs.ViewIds
import com.zalmevo.tbs.databinding.ReportingBinding
import com.zalmevo.tbs.views.TBSWebView

class TBSReportingActivity : StatusBarActivity() {

    private var allowedDomains: Array<String> = arrayOf(
        "news\\.example",
        "203\\.0\\.113\\.10"
    )

    private var host: String = "m.news.example"
    private var url: String = "https://${host}/news/getAppReport.do?grd_800=visit"

    private lateinit var binding: ReportingBinding

    private fun setupListeners() {
        binding.backButton.setOnClickListener(::handleBackClick)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun handleBackClick(view: View) {
        with(binding) {
            webView.sendNavigationEvent()
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Only the file-selector request code is handled; other codes go just to super.
        when (requestCode) {
            TBSWebView.FILE_SELECTOR_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A single pick arrives in data. A multi-pick arrives in clipData, and only
                    // its first item is forwarded, so choosing three files passes on only the
                    // first.
                    if (intent?.clipData == null) {
                        val data = intent?.data
                        if (data != null) {
                            findViewById<TBSWebView>(ViewIds.webView)?.apply {
                                filePathCallback?.onReceiveValue(arrayOf(data))
                            }
                        }
                    } else {

                        val uri = intent.clipData?.getItemAt(0)?.uri

                        if (uri != null) {
                            findViewById<TBSWebView>(ViewIds.webView)?.apply {
                                filePathCallback?.onReceiveValue(arrayOf(uri))
                            }
                        }
                    }
                } else {
                    // On cancel or any other non-OK result, an empty array is delivered, so the
                    // page gets an answer with no files.
                    findViewById<TBSWebView>(ViewIds.webView)?.apply {
                        filePathCallback?.onReceiveValue(arrayOf<Uri>())
                    }
                }
                // The callback is cleared after every handled result, even when RESULT_OK carried
                // no Uri and the callback was never invoked.
                findViewById<TBSWebView>(ViewIds.webView)?.apply {
                    filePathCallback = null
                }
            }
        }
    }

    override fun onBackPressed() {
        val webView = findViewById<TBSWebView>(ViewIds.webView)!!
        when {
            // When the web view has history it goes back; otherwise the default back handling
            // closes the activity.
            webView.canGoBackward() -> { webView.goBack() }
            else -> { super.onBackPressed() }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ReportingBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setupListeners()
        setStatusDarkMode()

        with(binding.webView) {
            progressBar = binding.webContentProgress
            binding.webView.allowDomains = allowedDomains
            // The activity is set before loadUrl so the web view has it before the first page
            // loads.
            activity = this@TBSReportingActivity
            loadUrl(this@TBSReportingActivity.url)
        }
    }
}
