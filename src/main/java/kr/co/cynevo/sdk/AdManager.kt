/*
 * Requests an ad over HTTP, parses the VAST response and, when it has items, starts and binds a
 * foreground service that plays it, showing a companion web page in an AdView. Control flows
 * loadAd → throttle and validation → release broadcast → callback setup → requestAd → Volley GET →
 * parse → start and bind → onServiceConnected, which hands the service the stored request,
 * callback and parsed ad. The service reports companion URLs through the callback, and those reach
 * reloadCompanion. loadAd must store requestParam and the callback before the bind completes,
 * because onServiceConnected dereferences them. Play/pause, skip and release are sent as
 * package-scoped broadcasts rather than calls on the bound service.
 */
package kr.co.cynevo.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.toolbox.Volley
import kr.co.cynevo.sdk.model.AdList
import kr.co.cynevo.sdk.model.DiloError

class AdManager(private val context: Context) {
    /**
     * Set only in onServiceConnected, so until a bind completes isPlaying reports false and start
     * does nothing.
     */
    private var diloService: DiloService? = null

    private var companionAdView: AdView? = null
    private var requestParam: RequestParam? = null
    private var vastAd: AdList? = null
    /**
     * Set by the close button or by the service callback; while true every reloadCompanion call is
     * refused.
     */
    private var companionClosed = false
    /**
     * True after the service disconnects or reports its release; reset to false on each new
     * connection.
     */
    private var serviceReleased = false
    private var companionUrl: String? = null
    private var serviceListener: DiloService.PlaybackCallback? = null
    /**
     * These three fields hold the throttle state used by loadAd, and lastRequestTime is measured
     * on the elapsedRealtime clock.
     */
    private var lastRequestTime: Long = 0
    private var lastEpiCode: String? = null
    private var requestCount = 0

    private val eventSender = AdListener(context)
    private val requestQueue = Volley.newRequestQueue(context)
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            DiloUtil.logDebug("AdManager.onServiceConnected()")
            serviceReleased = false
            val binder = service as DiloService.LocalBinder
            this@AdManager.diloService = binder.service
            // Both requestParam and vastAd must already be set: loadAd stores the first before
            // requestAd runs, and the response handler stores the second before it binds.
            diloService!!.initialize(requestParam!!, serviceListener, vastAd)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceReleased = true
            DiloUtil.logDebug("AdManager.onServiceDisconnected()")
        }
    }

    private val serviceIntent = Intent(context, DiloService::class.java)
    /**
     * A repeat request for the same episode within 3000 ms is rejected until more than 10 have
     * been rejected in a row.
     */
    private val rejectWindowMs: Long = 3000
    private val rejectThreshold: Int = 10

    init {
        DiloUtil.logDebug("AdManager.AdManager() :: context : $context")
        DiloSDKUtil.initAdid(context)
    }

    val isPlaying: Boolean
        get() {
            DiloSDKUtil.logCallerInfo()
            // The null-safe call yields false whenever no service is bound.
            return diloService?.isPlaying ?: false
        }

    fun start() {
        DiloSDKUtil.logCallerInfo()
        // Unlike the other controls, this calls the bound service directly, so it has no effect
        // before onServiceConnected.
        diloService?.play()
    }

    fun playOrPause() {
        DiloSDKUtil.logCallerInfo()
        sendBroadcastAction(DiloUtil.ACTION_DILO_SERVICE_PLAY_OR_PAUSE)
    }

    fun skip() {
        DiloSDKUtil.logCallerInfo()
        sendBroadcastAction(DiloUtil.ACTION_DILO_SERVICE_SKIP)
    }

    fun release() {
        DiloSDKUtil.logCallerInfo()
        sendBroadcastAction(DiloUtil.ACTION_DILO_SERVICE_RELEASE)
    }

    /**
     * Returns true only when a stored companion URL was handed to the view; each guard below
     * returns false, and some also send a message explaining the refusal.
     */
    fun reloadCompanion(companionAdView: AdView, closeButton: ViewGroup?): Boolean {
        this.companionAdView = companionAdView
        DiloSDKUtil.logCallerInfo()

        // Installed before the guards, so the close button works even when this reload is refused.
        closeButton?.setOnClickListener {
            closeButton.visibility = View.INVISIBLE
            companionAdView.visibility = View.INVISIBLE
            eventSender.sendAction(DiloUtil.ACTION_ON_COMPANION_CLOSED)
            companionClosed = true
        }

        if (this.companionAdView == null) {
            DiloUtil.logDebug("AdManager.reloadCompanion() :: companionAdView is null")
            return false
        }

        if (serviceReleased) {
            DiloUtil.logDebug("AdManager.reloadCompanion() :: Service released, Ignoring...")
            eventSender.sendMessage("컴패니언 리로드 무시됨, 서비스가 이미 종료되었습니다")
            return false
        }

        if (diloService?.isSkipped == true) {
            DiloUtil.logDebug("AdManager.reloadCompanion() :: User skipped Ad, Ignoring...")
            eventSender.sendMessage("컴패니언 리로드 무시됨, 사용자가 광고를 건너뛰었습니다")
            return false
        }

        if (companionClosed) {
            DiloUtil.logDebug("AdManager.reloadCompanion() :: User closed Companion, Ignoring...")
            eventSender.sendMessage("컴패니언 리로드 무시됨, 사용자가 컴패니언을 닫았습니다")
            return false
        }

        // Loads only while the view is attached to a window that is currently visible.
        if (this.companionAdView?.windowVisibility != View.VISIBLE) {
            DiloUtil.logDebug("AdManager.reloadCompanion() :: Skipping companion; Companion Window is not VISIBLE")
            return false
        }

        if (this.companionAdView?.visibility == View.INVISIBLE) {
            DiloUtil.logDebug("AdManager.reloadCompanion() :: companionAdView size : ${this.companionAdView?.width} x ${this.companionAdView?.height ?: "null"} (w h)")
        }

        if (this.companionAdView != null) {
            // AdWebViewClient shows and hides this button together with the page.
            this.companionAdView?.closeButton = closeButton
        }

        // Copied to a local value so the null check smart-casts.
        val url = companionUrl
        if (url != null) {
            this.companionAdView?.loadUrl(url)
            return true
        }

        return false
    }

    /**
     * Throttles repeats, rejects invalid parameters, releases any running ad, then stores state
     * and issues the HTTP request.
     */
    fun loadAd(requestParam: RequestParam) {
        DiloSDKUtil.logCallerInfo()

        // Same episode requested again within the reject window
        if (requestParam.epiCode == lastEpiCode && SystemClock.elapsedRealtime() - lastRequestTime < rejectWindowMs) {
            // Each rejected request also moves lastRequestTime, so the window slides. Example:
            // with the same epiCode sent every second, repeats 1–10 are rejected; on the 11th,
            // requestCount reaches 11, which exceeds 10, so the request falls through and the
            // count is reset.
            lastRequestTime = SystemClock.elapsedRealtime()
            lastEpiCode = requestParam.epiCode
            if (++requestCount <= rejectThreshold) {
                DiloUtil.logDebug("AdManager.loadAd() :: Request Rejected in ${rejectWindowMs}ms, reqCount : $requestCount <= th : $rejectThreshold\nepiCode : ${requestParam.epiCode}")
                eventSender.sendMessage("요청 무시됨, 요청이 너무 많습니다")
                val error = DiloError(DiloError.TYPE_REQUEST, DiloError.CODE_TOO_MANY_REQUEST, "요청이 너무 많습니다", "요청 무시됨")
                eventSender.sendError(error)
                return
            }
        }
        lastRequestTime = SystemClock.elapsedRealtime()
        lastEpiCode = requestParam.epiCode
        // Reached when the episode differs, when 3000 ms or more have passed, or when the
        // threshold was exceeded; in each case counting starts again.
        requestCount = 0

        val error = requestParam.error
        if (error != null) {
            // A preset error on the parameters is reported and no request is sent.
            eventSender.sendError(error)
            return
        }

        if (requestParam.companionAdView != null && requestParam.compX == 0 && requestParam.compY == 0) {
            // Zero for both sizes means none were given, so the view's current pixel size is used;
            // a view not yet laid out gives 0 x 0.
            requestParam.setCompanionSize(requestParam.companionAdView!!.width, requestParam.companionAdView!!.height)
        }

        // Tells any running service to release before a new ad is requested.
        sendBroadcastAction(DiloUtil.ACTION_DILO_SERVICE_RELEASE)

        if (requestParam.fillType == RequestParam.FillType.SINGLE || requestParam.fillType == RequestParam.FillType.SINGLE_ANY) {
            // Single fill types need a visible companion window; otherwise DILO_PLUS is downgraded
            // to DILO on the caller's object, and DILO_PLUS_ONLY ends with no fill.
            if (requestParam.companionAdView?.windowVisibility != View.VISIBLE) {
                DiloUtil.logDebug("AdManager.loadAd() :: CompanionAdView is not VISIBLE")
                when (requestParam.productType) {
                    RequestParam.ProductType.DILO_PLUS -> {
                        requestParam.productType = RequestParam.ProductType.DILO
                        DiloUtil.logDebug("AdManager.loadAd() :: Change ProductType DILO_PLUS -> DILO")
                    }
                    RequestParam.ProductType.DILO_PLUS_ONLY -> {
                        DiloUtil.logDebug("AdManager.loadAd() :: DILO_PLUS_ONLY -> NO_FILL")
                        eventSender.sendAction(DiloUtil.ACTION_ON_NO_FILL)
                        return
                    }
                    else -> {
                    }
                }
            }
        }

        this.requestParam = requestParam
        companionAdView = requestParam.companionAdView

        // Stays hidden until AdWebViewClient finishes a page load without errors.
        companionAdView?.visibility = View.INVISIBLE

        serviceListener = object : DiloService.PlaybackCallback {
            override fun onCompanionUrl(url: String?) {
                companionUrl = url
                // Reloads with the view and close button of the request that created this
                // callback.
                reloadCompanion(requestParam.companionAdView!!, requestParam.closeButton)
            }

            override fun onCompanionClosed(closed: Boolean) {
                companionClosed = closed
            }

            override fun serviceReleased() {
                companionUrl = ""

                try {
                    // unbindService throws IllegalArgumentException when nothing is bound, and
                    // that case is ignored.
                    context.unbindService(serviceConnection)
                    DiloUtil.logDebug("AdManager.DiloService.DiloServiceListener.serviceReleased() :: unbindService()")
                } catch (ignored: IllegalArgumentException) {
                }

                val stopIntent = Intent(context, DiloService::class.java)
                // The service was started as well as bound, so it is also stopped here.
                context.stopService(stopIntent)
                DiloUtil.logDebug("AdManager.DiloService.DiloServiceListener.serviceReleased() :: stopService()")
                serviceReleased = true
            }
        }

        requestAd(requestParam)
    }

    private fun requestAd(requestParam: RequestParam) {
        DiloUtil.logDebug("DiloUtil.getAdid() :: adid = ${DiloSDKUtil.adId}")
        val adid = DiloSDKUtil.adId
        // A null adid is sent as an empty string.
        requestParam.adid = if (adid != null) adid else ""
        val url = requestParam.toUrl()
        // The toUrl(true) form is used only for this log line; the request itself uses toUrl().
        DiloUtil.logDebug("AdManager.adRequest() :: adTag URL : ${requestParam.toUrl(true)}")
        DiloSDKUtil.requestGeoInfo(context)
        val stringRequest = Utf8StringRequest(
                Request.Method.GET,
                url,
                { response ->
                    try {
                        DiloUtil.logVerbose("AdManager.adRequest() :: Vast Response Size : ${response.length}")
                        val parser = VastParser(response)
                        parser.printResponse()
                        vastAd = parser.parse()
                        // Only a non-empty item list starts playback; an empty or null list, a
                        // parse exception or a network error each report no fill.
                        if (vastAd?.items?.isEmpty() == false) {
                            // The service is started before it is bound, so it keeps running after
                            // unbindService until stopService in serviceReleased.
                            ContextCompat.startForegroundService(context, serviceIntent)
                            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                        } else {
                            eventSender.sendAction(DiloUtil.ACTION_ON_NO_FILL)
                        }
                    } catch (e: Exception) {
                        DiloUtil.logError("AdManager.adRequest() :: Error : $e")
                        eventSender.sendAction(DiloUtil.ACTION_ON_NO_FILL)
                    }
                },
                { error ->
                    DiloUtil.logError("AdManager.adRequest() :: Error : $error")
                    eventSender.sendAction(DiloUtil.ACTION_ON_NO_FILL)
                }
        )
        // With caching off, each loadAd goes to the server.
        stringRequest.setShouldCache(false)
        requestQueue.add(stringRequest)
    }

    private fun sendBroadcastAction(action: String) {
        // setPackage limits delivery to receivers inside this app.
        val intent = Intent(action).setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
