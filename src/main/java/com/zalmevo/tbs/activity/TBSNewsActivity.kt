/*
 * Activity that shows a news list page in a TBSWebView limited to a set of domain patterns. It has
 * back and home buttons and pull-to-refresh, and it opens and closes without animation. onCreate
 * inflates the binding and wires the listeners, then gives the web view its progress bar and
 * domain list before loading the start URL. The system back key steps back through web history
 * before it closes the activity.
 */
package com.zalmevo.tbs.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.zalmevo.tbs.ViewIds
import com.zalmevo.tbs.databinding.NewsBinding
import com.zalmevo.tbs.views.TBSWebView

class TBSNewsActivity : StatusBarActivity() {

    companion object {
        @JvmStatic
        fun runActivity(activity: Activity?) {
            // A null activity makes the call do nothing.
            activity ?: return
            activity.startActivity(
                Intent(
                    activity,
                    TBSNewsActivity::class.java
                )
            )
            // Zero resource IDs turn off the enter transition; finish does the same for the exit.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Dots are escaped, so the entries read as regular-expression patterns.
     */
    private var allowedDomains: Array<String> = arrayOf(
        "news\\.example",
        "r-log\\.dable\\.io",
        "203\\.0\\.113\\.10"
    )

    private var host: String = "m.news.example"
    /**
     * Built once when the activity is created, from the host value at that moment.
     */
    private var url: String = "https://${host}/news/newsAppList.do?grd_800=visit"


    private lateinit var binding: NewsBinding

    private fun setupListeners() {
        binding.backButton.setOnClickListener(::handleBackClick)
        binding.homeButton.setOnClickListener(::handleHomeClick)
        binding.swipeLayout.setOnRefreshListener(::handleRefresh)
    }

    /**
     * The spinner is hidden at once instead of waiting for the reload to finish.
     */
    private fun handleRefresh() {
        with(binding.swipeLayout) {
            setRefreshing(false)
        }
        with(findViewById<TBSWebView>(ViewIds.webView)!!) { reload() }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun handleHomeClick(view: View) {
        // Opens the home page in whichever app handles VIEW intents, not in this web view.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://m.news.example/news/main.do")))
    }

    private fun handleBackClick(view: View) {
        with(binding) {
            // The web view is notified before the activity closes.
            webView.sendNavigationEvent()
        }
        finish()
    }

    override fun onBackPressed() {
        val webView = findViewById<TBSWebView>(ViewIds.webView)!!
        when {
            // The activity only closes once the web view has no earlier page to return to.
            webView.canGoBackward() -> { webView.goBack() }
            else -> { super.onBackPressed() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = NewsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setupListeners()
        setStatusDarkMode()


        with(binding.webView) {
            progressBar = binding.webContentProgress
            // The domains and progress bar are assigned before loadUrl so they are in place for
            // the first page.
            binding.webView.allowDomains = allowedDomains
            loadUrl(this@TBSNewsActivity.url)
        }


    }
}
