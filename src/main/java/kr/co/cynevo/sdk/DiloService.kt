/*
 * Plays a list of audio ads in a bound foreground service, reports each step to the host through
 * broadcasts and a callback, and sends tracking requests. A host binds, then calls initialize with
 * the ad list, views and callback; this starts the foreground notification and begins preparing
 * the first ad, and once the ready event arrives the host calls play. While an ad plays, a
 * countdown timer polls the player to publish progress, enable skipping and fire quartile
 * tracking. The completion listener then advances currentIndex, and prepares and auto-plays the
 * next ad until the list ends and the service releases itself, while broadcasts and audio-focus
 * changes drive pause, resume, skip and release.
 */
package kr.co.cynevo.sdk

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Parcelable
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import kr.co.cynevo.sdk.model.Ad
import kr.co.cynevo.sdk.model.AdInfo
import kr.co.cynevo.sdk.model.AdList
import kr.co.cynevo.sdk.model.DiloError
import kr.co.cynevo.sdk.model.PlaybackProgress
import kr.co.cynevo.sdk.model.TrackingData
import kr.co.cynevo.sdk.model.TrackingData.TrackingEvent

class DiloService : Service() {

    /**
     * Returned from onBind so a bound client can reach this service instance directly through
     * service.
     */
    inner class LocalBinder : Binder() {
        val service: DiloService get() = this@DiloService
    }

    /**
     * Host hooks: play reports the companion URL and resets the closed flag for each ad, and
     * release reports serviceReleased as its last step.
     */
    interface PlaybackCallback {
        fun serviceReleased()
        fun onCompanionUrl(ampCompanionUrl: String?)
        fun onCompanionClosed(closed: Boolean)
    }

    /**
     * Ads in playback order, copied from the AdList in initialize; currentIndex indexes into it
     * and reaching its size ends playback.
     */
    private var playlists: MutableList<Ad>? = null
    private var currentAd: Ad? = null
    /**
     * Tracking entries of the ad now playing, keyed by TrackingEvent.value; replaced in play and
     * in the completion listener so dispatchTracking always looks up the current ad.
     */
    private var trackingEvents: Map<String, TrackingData>? = HashMap()
    /**
     * Zero-based index of the current ad while it plays; the completion listener increments it
     * before the next ad is prepared.
     */
    private var currentIndex: Int = 0
    private var callback: PlaybackCallback? = null

    private var mediaPlayer: MediaPlayer? = null
    private var playing: Boolean = false
    private var companionView: AdView? = null
    private var skipButton: Button? = null
    private var closeButton: ViewGroup? = null
    /**
     * Set true by the progress timer once the skip offset is reached; skipFromBroadcast refuses to
     * skip while it is false.
     */
    private var skippable: Boolean = false

    /**
     * Polls the player every 200 ms during one ad; cancelled on pause, skip and release and
     * replaced on every play.
     */
    private var progressTimer: CountDownTimer? = null

    private var audioManager: AudioManager? = null
    private var audioAttributes: AudioAttributes? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var notifier: NotificationHelper? = null
    private var adListener: AdListener? = null
    private var requestQueue: RequestQueue? = null
    /**
     * Wall-clock time at which prepareAsync was called, used only to log how long preparation
     * took.
     */
    private var startTime: Long = 0

    val isPlaying: Boolean
        get() {
            return playing
        }

    /**
     * Set by a skip and cleared in play; while true the timer stops its tracking checks and the
     * completion listener omits the final progress update and the COMPLETE tracking.
     */
    private  var skipped: Boolean = false

    /**
     * Only ever set to true, so every later HYBRID ad also broadcasts a companion reload request.
     */
    private  var taskRemoved: Boolean = false

    val isSkipped: Boolean
        get() {
            return skipped
        }

    /**
     * Player volume last applied on a duck; the may-duck gain case doubles it, so the usual 0.5
     * returns to 1.0.
     */
    private var duckVolume: Float = 0f

    override fun onBind(intent: Intent) : IBinder? {
        logDebug("DiloService.onBind() :: $intent")
        return LocalBinder()
    }

    override fun onCreate() {
        logDebug("DiloService.onCreate()")
        super.onCreate()

        // All four actions come only from broadcasts; both play/pause actions toggle the same way
        // in the receiver.
        val filter:IntentFilter = IntentFilter().apply {
            addAction(DiloUtil.ACTION_DILO_SERVICE_RELEASE)
            addAction(DiloUtil.ACTION_DILO_SERVICE_PLAY_OR_PAUSE)
            addAction(DiloUtil.ACTION_DILO_SERVICE_SKIP)
            addAction(DiloUtil.ACTION_DILO_NOTIFICATION_PLAY_PAUSE)
        }
        // From API 33 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED keeps
        // other apps from sending these commands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onDestroy() {
        logDebug("DiloService.onDestroy()")

        // Pairs with the registration in onCreate; the notification is cancelled and the listener
        // told the service is gone before the superclass tears down.
        unregisterReceiver(receiver)
        notifier?.cancel()
        adListener?.notifyEvent(DiloUtil.ACTION_ON_SVC_DESTROYED)

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logDebug("DiloService.onStartCommand() :: $intent flags : $flags, startId : $startId")

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        logDebug("DiloService.onTaskRemoved()")
        notifier?.cancel()

        // Remembered so play can ask the host to reload the companion view for later hybrid ads.
        taskRemoved = true

        super.onTaskRemoved(rootIntent)
    }

    /**
     * Must run before play. The ad list and its items must be non-null and hold at least one ad,
     * or the non-null assertions and the index 0 lookup throw; preparing the first ad starts here
     * through initPlayer.
     */
    fun initialize(requestParam: RequestParam, callback: PlaybackCallback?, adList: AdList?) {
        logDebug("DiloService.setContext()")

        this.companionView = requestParam.companionAdView
        this.skipButton = requestParam.skipButton
        this.closeButton = requestParam.closeButton
        this.callback = callback

        // Builds the focus request ahead of time on API 26+, so the prepared listener can request
        // focus with it.
        initAudioFocusRequest()

        playlists = mutableListOf()
        currentIndex = 0

        playlists!!.addAll(adList?.items!!)
        currentAd = playlists!![currentIndex]

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        adListener = AdListener(this)
        requestQueue = Volley.newRequestQueue(this)

        // The notification helper must exist before startForeground, which takes its builder's
        // notification.
        notifier = NotificationHelper(this, requestParam)
        startForeground(8374923, notifier!!.notificationBuilder.build())
        notifier?.show()

        // initPlayer ends by calling prepareMedia, so the first ad starts preparing asynchronously
        // before mediaPlayer is even assigned.
        val player = MediaPlayer()
        initPlayer(player)
        this.mediaPlayer = player
    }

    /**
     * Hides only the companion and close views; the skip button is hidden separately in the
     * completion listener.
     */
    private fun hideViews() {
        companionView?.visibility = View.INVISIBLE
        closeButton?.visibility = View.INVISIBLE
    }

    /**
     * Starts the current ad, so it must follow initialize and the ready event. It returns early
     * when there is no player or playback is running; it sends impression and start tracking,
     * announces the ad with an AdInfo extra, then starts the progress timer.
     */
    fun play() {
        logDebug("DiloService.play()")

        if (mediaPlayer == null || playing) {
            return
        }

        // Switches tracking to this ad before the impression request below is sent.
        trackingEvents = currentAd!!.trackingEvents

        dispatchTracking(TrackingEvent.IMPRESSION)

        skippable = false
        skipped = false
        // A new ad's companion is not closed yet.
        callback!!.onCompanionClosed(false)
        logDebug("DiloService.play() ::       AD offset : " + (currentIndex + 1) + "/" + playlists?.size)
        logDebug("DiloService.play() ::      skipOffset : " + currentAd!!.media?.skipOffset.toSeconds())
        logDebug("DiloService.play() ::        duration : " + currentAd!!.media?.duration.toSeconds())
        logDebug("DiloService.play() ::            type : " + currentAd!!.adType?.value)
        logDebug("DiloService.play() ::  advertiserName : " + currentAd!!.advertiser)
        logDebug("DiloService.play() ::  Campaign/Ad CD : " + currentAd!!.campaignCd + " | " + currentAd?.adCd)
        logDebug("DiloService.play() ::           title : " + currentAd!!.adTitle)

        // HYBRID ads need a companion; the non-null assertion throws if the media has none.
        if (currentAd!!.adType == Ad.AdType.HYBRID) {
            val companion = currentAd!!.media?.companion!!

            logDebug("DiloService.play() :: Audio/Companion : " + currentAd!!.media?.title + " | " + companion.url)
            logDebug("DiloService.play() ::   Companion Url : " + companion.companionUrl)
            logDebug("DiloService.play() ::  Companion Size : " + companion.width + " x " + companion.height + " (w h)")

            callback!!.onCompanionUrl(currentAd?.media?.companion?.companionUrl)

            if(taskRemoved){
                adListener?.notifyEvent(DiloUtil.ACTION_RELOAD_COMPANION)
            }
        } else {
            logDebug("DiloService.play() ::           Audio : " + currentAd!!.media?.title)
            hideViews()
        }

        val intent = Intent(DiloUtil.ACTION_ON_AD_START)
        val data =
            AdInfo.AdInfoBuilder()
                .type(currentAd?.adType?.value).advertiserName(currentAd?.advertiser)
                .title(currentAd?.adTitle).totalCount(playlists?.size ?: 0).currentOffset(currentIndex + 1)
                .skipOffset(currentAd?.media?.skipOffset.toSeconds())
                .duration(currentAd?.media?.duration.toSeconds())
                .hasCompanion(currentAd?.media?.companion != null)
                .build()

        intent.putExtra(DiloUtil.EXTRA_AD_INFO, data)
        adListener?.notifyEvent(intent)

        mediaPlayer!!.start()
        playing = true

        // The initial notification progress uses the zero-based currentIndex and position 0, while
        // the timer below reports currentIndex + 1.
        notifier?.updateProgress(PlaybackProgress(currentIndex, playlists!!.size, 0.0, mediaPlayer!!.duration.toDouble()))

        dispatchTracking(TrackingEvent.START)

        // One flag per one-shot event, local to this play call, so each event fires at most once
        // per ad.
        val trackingDone = hashMapOf<TrackingEvent, Boolean>(
            Pair(TrackingEvent.PROGRESS, false),
            Pair(TrackingEvent.SKIP, false),
            Pair(TrackingEvent.FIRST_QUARTILE, false),
            Pair(TrackingEvent.MID_POINT, false),
            Pair(TrackingEvent.THIRD_QUARTILE, false)
        )

        // Duration in seconds, the base for the percentage used by the quartile checks.
        val totalTime = mediaPlayer!!.duration.toDouble() / 1000

        progressTimer?.cancel()
        // Runs 5 s longer than the ad so ticks keep arriving until completion; for a 30 s ad that
        // is 35000 ms at 200 ms per tick.
        progressTimer = object : CountDownTimer(mediaPlayer!!.duration.toLong() + 5000, 200) {

            private var counter = 0

            override fun onTick(millisUntilFinished: Long) {
                // Ticks that arrive while paused or after release do nothing, because release sets
                // mediaPlayer to null.
                if (mediaPlayer == null || !isPlaying) {
                    return
                }

                val currentTime = mediaPlayer!!.currentPosition.toDouble() / 1000

                var progress = PlaybackProgress((currentIndex + 1), playlists!!.size, currentTime, totalTime)
                val intent = Intent(DiloUtil.ACTION_ON_TIME_UPDATE).putExtra(DiloUtil.EXTRA_PROGRESS, progress)
                adListener?.notifyEvent(intent)

                // 1초마다 갱신
                if(counter++ % 5 == 4){
                    notifier?.updateProgress(progress)
                }

                if (!skipped) {
                    // The PROGRESS time comes from the errorUrl field of the PROGRESS entry
                    // through toSeconds with Long.MAX_VALUE passed in; if no such entry exists the
                    // threshold is Long.MAX_VALUE and the event never fires.
                    if (!trackingDone[TrackingEvent.PROGRESS]!!
                        && currentTime >= trackingEvents!![TrackingEvent.PROGRESS.value]?.errorUrl.toSeconds(Long.MAX_VALUE)
                    ) {
                        trackingDone[TrackingEvent.PROGRESS] = true
                        dispatchTracking(TrackingEvent.PROGRESS)
                    }

                    val skipTime = currentAd?.media?.skipOffset.toSeconds(Long.MAX_VALUE)

                    // A skip offset of 0 seconds never enables skipping; with an offset of 5 the
                    // button appears on the first tick at or after 5.0 s.
                    if (!trackingDone[TrackingEvent.SKIP]!! && skipTime != 0L && currentTime.toLong() >= skipTime) {
                        trackingDone[TrackingEvent.SKIP] = true
                        skipButton?.visibility = View.VISIBLE
                        skippable = true
                        adListener?.notifyEvent(DiloUtil.ACTION_ON_SKIP_ENABLED)
                    }

                    // Percent played, e.g. 7.5 s of a 30 s ad gives 25, which fires the first
                    // quartile.
                    val currentProgress = currentTime * 100 / totalTime

                    // The else-if chain fires at most one quartile per tick, so after a seek past
                    // several marks the remaining ones follow on the next ticks, 200 ms apart.
                    if (!trackingDone[TrackingEvent.FIRST_QUARTILE]!! && currentProgress >= 25) {
                        trackingDone[TrackingEvent.FIRST_QUARTILE] = true
                        dispatchTracking(TrackingEvent.FIRST_QUARTILE)
                    } else if (!trackingDone[TrackingEvent.MID_POINT]!! && currentProgress >= 50) {
                        trackingDone[TrackingEvent.MID_POINT] = true
                        dispatchTracking(TrackingEvent.MID_POINT)
                    } else if (!trackingDone[TrackingEvent.THIRD_QUARTILE]!! && currentProgress >= 75) {
                        trackingDone[TrackingEvent.THIRD_QUARTILE] = true
                        dispatchTracking(TrackingEvent.THIRD_QUARTILE)
                    }
                }
            }

            override fun onFinish() {}
        }

        progressTimer!!.start()
    }

    /**
     * Returns true when playback ends up stopped. The notification is updated before playing
     * flips, so it receives the state from before the pause.
     */
    private fun pause(): Boolean {
        logDebug("DiloService.pause()")

        if (playing) {
            mediaPlayer?.pause()

            adListener?.notifyEvent(DiloUtil.ACTION_ON_PAUSE)
            progressTimer?.cancel()

            notifier?.updatePlayPause(playing)
            playing = false
        }

        return !playing
    }

    /**
     * CountDownTimer.start begins a fresh countdown of the full length. As in pause, the
     * notification receives the state from before the change, and the return value is true only
     * when playback is still stopped.
     */
    private fun resume(): Boolean {
        logDebug("DiloService.resume()")

        if (!playing) {
            mediaPlayer?.start()
            progressTimer?.start()

            adListener?.notifyEvent(DiloUtil.ACTION_ON_RESUME)
            notifier?.updatePlayPause(playing)

            playing = true
        }

        return !playing
    }

    /**
     * Ends the whole session: the notification and timer stop, the player is freed and nulled,
     * focus is abandoned, and the host is told last. It is reached by broadcast, by permanent
     * focus loss, by player errors and after the last ad.
     */
    private fun release() {
        logDebug("DiloService.release()")

        notifier?.cancel()

        progressTimer?.cancel()

        // stop, reset and release run in that order, and mediaPlayer is set to null so the timer
        // guard and play no longer use the freed player.
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()

        stopForeground(true)

        stopSelf()

        mediaPlayer = null

        abandonFocus()

        callback?.serviceReleased()
    }

    /**
     * Sends one tracking hit for the current ad. It needs the current tracking map, an entry under
     * the event's value, and a non-null progressUrl in that entry; otherwise it only logs an
     * error.
     */
    private fun dispatchTracking(event: TrackingEvent ) {
        if (trackingEvents == null) {
            logError("DiloService.sendTracking() :: TrackingEvents is null")
            return
        }

        val trackingData = trackingEvents!![event.value] ?: run {
            logError("DiloService.sendTracking() :: Event or Event url is null")
            return
        }

        trackingData.progressUrl ?: run {
            logError("DiloService.sendTracking() :: Event or Event url is null")
            return
        }

        sendTrackingRequest(trackingData)
    }

    /**
     * Issues a GET to the entry's progressUrl through the Volley queue; success and failure are
     * only logged.
     */
    private fun sendTrackingRequest(trackingData: TrackingData) {
        val eventUrl = trackingData.progressUrl!!

        // For the PROGRESS entry the log label gets a dash and the errorUrl value added to it.
        var extra = if(trackingData.impressionUrl == TrackingEvent.PROGRESS.value) "-" + trackingData.errorUrl else ""

        var request = Utf8StringRequest(Request.Method.GET, eventUrl, Response.Listener<String> {
            logDebug("DiloService.getRequest() :: Send Tracking [ OK ] [${trackingData.impressionUrl}${extra}] $eventUrl")
        }, Response.ErrorListener {
            logDebug("DiloService.getRequest() :: Send Tracking [FAIL] [${trackingData.impressionUrl}${extra}] $eventUrl")
        })

        // Caching is turned off so that every tracking call reaches the network rather than being
        // answered from Volley's cache.
        request.setShouldCache(false)
        requestQueue?.add(request)
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logDebug("DiloService.onReceive() :: $intent")

            when (intent.action) {
                DiloUtil.ACTION_DILO_SERVICE_RELEASE -> release()
                DiloUtil.ACTION_DILO_SERVICE_PLAY_OR_PAUSE -> if(isPlaying) pause() else resume()
                DiloUtil.ACTION_DILO_SERVICE_SKIP -> this@DiloService.skipFromBroadcast()
                DiloUtil.ACTION_DILO_NOTIFICATION_PLAY_PAUSE -> if(isPlaying) pause() else resume()
            }
        }
    }

    /**
     * A skip needs a skippable ad (nonzero skip offset) and a reached skip time; otherwise the
     * listener receives an error message and nothing changes.
     */
    private fun skipFromBroadcast() {
        if (currentAd?.media?.skipOffset.toSeconds() == 0L) {
            logDebug("DiloService.skip() :: Skip ignored, current AD is not skippable")
            adListener?.notifyError("스킵 무시됨, 스킵 가능한 광고가 아닙니다")

            return
        }

        if (!skippable) {
            logDebug("DiloService.skip() :: Skip ignored, skip time not reached")
            adListener?.notifyError("스킵 무시됨, 스킵 가능한 시점이 아닙니다")

            return
        }

        mediaPlayer?.apply {
            // Set before the seek so that the completion reached right after it sees the ad as
            // skipped.
            skipped = true

            // jump close to the end so the completion listener moves on to the next ad
            seekTo(this.duration - 200)
            dispatchTracking(TrackingEvent.SKIP)

            adListener?.notifyEvent(DiloUtil.ACTION_ON_AD_SKIPPED)
            hideViews()

            // Stops the quartile and progress ticks for the rest of the skipped ad.
            progressTimer?.cancel()

            logDebug("DiloService.skip() :: Skipped")
        }
    }

    /**
     * Maps focus changes onto release, pause, resume and volume changes. A permanent loss ends the
     * whole session, while a transient loss only pauses.
     */
    private val focusListener: AudioManager.OnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    logDebug("DiloService.onAudioFocusChange = AUDIOFOCUS_LOSS")
                    release()
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    logDebug("DiloService.onAudioFocusChange = AUDIOFOCUS_LOSS_TRANSIENT")
                    pause()
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    logDebug("DiloService.onAudioFocusChange = AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")

                    // Half of the player's full volume (1). MediaPlayer volumes scale the stream
                    // level already, so the stream level itself does not enter here.
                    duckVolume = 0.5f
                    mediaPlayer!!.setVolume(duckVolume, duckVolume)
                }

                AudioManager.AUDIOFOCUS_GAIN -> {
                    logDebug("DiloService.onAudioFocusChange = AUDIOFOCUS_GAIN")
                    // Focus also comes back this way after a duck, so full volume returns here.
                    mediaPlayer?.setVolume(1f, 1f)
                    resume()
                }

                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    logDebug("DiloService.onAudioFocusChange = AUDIOFOCUS_GAIN_TRANSIENT")
                    // Resumes at whatever volume was set last; only plain AUDIOFOCUS_GAIN restores
                    // full volume.
                    resume()
                }

                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                    logDebug("DiloService.onAudioFocusChange = AUDIOFOCUS_GAIN, beforeCanDuckVolume=$duckVolume")

                    // Undoes the earlier duck by doubling, e.g. 0.5 becomes 1.0.
                    duckVolume *= 2f
                    mediaPlayer!!.setVolume(duckVolume, duckVolume)

                    resume()
                }
            }
        }

    /**
     * Builds the attributes and focus request once, on API 26+ only; later calls reuse them
     * because each is created only when null.
     */
    private fun initAudioFocusRequest() {
        logDebug("DiloService.initAudioFocusRequest()")
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (audioAttributes == null) {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            }

            if (audioFocusRequest == null)
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes!!)
                        .setOnAudioFocusChangeListener(focusListener).build()
        }
    }

    /**
     * Gives up focus with the API matching the platform level; below Lollipop nothing is called,
     * and any exception is swallowed.
     */
    private fun abandonFocus() {
        logDebug("DiloService.abandonFocus()")

        try {
            val api = Build.VERSION.SDK_INT

            if (api >= Build.VERSION_CODES.LOLLIPOP
                && api < Build.VERSION_CODES.O) {
                audioManager!!.abandonAudioFocus(focusListener)
            } else if (api >= Build.VERSION_CODES.O) {
                // Makes sure the request exists before it is passed to abandonAudioFocusRequest.
                initAudioFocusRequest()
                audioManager!!.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Loads the current ad's media URL into the player and starts asynchronous preparation; the
     * prepared listener then takes over. A failure releases the service and broadcasts a media
     * error.
     */
    private fun prepareMedia(player: MediaPlayer) {
        val audioUrl = currentAd!!.media!!.mediaUrl

        try {
            // setDataSource is only valid in the Idle state, so a player that has already played
            // must be reset first. A failure ends the ads as a player error does.
            player.reset()
            player.setDataSource(this, Uri.parse(audioUrl))

            startTime = System.currentTimeMillis()
            logDebug("DiloService.MediaPlayer.prepareAsync() started")
            player.prepareAsync()
        } catch (e: Exception) {
            logError("DiloService.init() :: Fail to set datasource : $audioUrl")
            logWarning(e)
            release()
            // The error carries the platform's unknown and I/O error codes as strings, as the
            // player's own error listener would report what and extra.
            val diloError = DiloError(DiloError.TYPE_MEDIA, DiloError.CODE_MEDIA_ERROR, MediaPlayer.MEDIA_ERROR_UNKNOWN.toString(), MediaPlayer.MEDIA_ERROR_IO.toString())
            adListener?.notifyEvent(Intent(DiloUtil.ACTION_ON_ERROR).putExtra(DiloUtil.EXTRA_ERROR, diloError as Parcelable?))
        }
    }

    /**
     * Configures the player once and installs its listeners. The first prepared listener only
     * requests focus and reports ready, leaving the start to the host. From the first completion
     * on, a replacement prepared listener plays each next ad automatically.
     */
    private fun initPlayer(player: MediaPlayer) {
        logDebug("DiloService.init()")

        player.setLooping(false)
        // A partial wake lock keeps the CPU running so playback continues with the screen off;
        // setWakeMode needs the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)

        player.setOnPreparedListener {
            logDebug("DiloService.MediaPlayer.prepareAsync() elapsed :: " + ((System.currentTimeMillis() - startTime)) + " ms")
            if(currentIndex < playlists!!.size){
                logDebug("DiloService.requestFocus()")
                var result = 0

                try {
                    val api = Build.VERSION.SDK_INT
                    if (api >= Build.VERSION_CODES.LOLLIPOP
                        && api < Build.VERSION_CODES.O
                    ) {
                        result = audioManager!!.requestAudioFocus(
                            focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN
                        )
                    } else if (api >= Build.VERSION_CODES.O) {
                        initAudioFocusRequest()
                        result = audioManager!!.requestAudioFocus(audioFocusRequest!!)
                    } else {
                        result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    }
                } catch (ignore: Exception) {
                }

                // The focus result is only logged; the ready event is sent whether or not focus
                // was granted.
                when (result) {
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        logDebug("DiloService.requestFocus() :: result = AUDIOFOCUS_REQUEST_GRANTED")
                    }

                    else -> logDebug("DiloService.requestFocus() :: result = $result")
                }

                adListener?.notifyEvent(DiloUtil.ACTION_ON_AD_READY)
            }
        }

        player.setOnCompletionListener {
            playing = false
            try {
                // Takes the ad that just finished and advances the index past it; an index already
                // past the end stops the listener here.
                currentAd = playlists!![currentIndex++]
            }catch(e: IndexOutOfBoundsException){
                return@setOnCompletionListener
            }
            trackingEvents = currentAd!!.trackingEvents

            skipButton?.visibility = View.INVISIBLE

            if (!skipped) {
                val totalTime = player.duration.toDouble() / 1000
                // Reports the finished ad as fully played; currentIndex was already advanced, so
                // it equals the finished ad's one-based position.
                val progress = PlaybackProgress(currentIndex, playlists!!.size, totalTime, totalTime)
                val intent = Intent(DiloUtil.ACTION_ON_TIME_UPDATE).putExtra(DiloUtil.EXTRA_PROGRESS, progress)
                adListener?.notifyEvent(intent)

                notifier?.updateProgress(progress)
                dispatchTracking(TrackingEvent.COMPLETE)
            }

            adListener?.notifyEvent(DiloUtil.ACTION_ON_AD_COMPLETED)

            // With 3 ads, finishing ad 0 leaves currentIndex 1, so ad 1 is prepared; finishing ad
            // 2 leaves 3, which is not below 3, so the service releases and reports all ads
            // complete.
            when {
                playlists != null && currentIndex < playlists!!.size -> {
                    // Replaces the first prepared listener, so every later ad starts by itself
                    // once prepared.
                    player.setOnPreparedListener {
                        logDebug("DiloService.MediaPlayer.prepareAsync() end :: elapsed " + ((System.currentTimeMillis() - startTime)) + " ms")
                        if(currentIndex < playlists!!.size){
                            this@DiloService.play()
                        }
                    }

                    if(currentIndex < playlists!!.size){
                        currentAd = playlists!![currentIndex]
                        this.prepareMedia(player)
                    }
                }

                else -> {
                    this@DiloService.release()
                    adListener?.notifyEvent(DiloUtil.ACTION_ON_ALL_AD_COMPLETED)
                }
            }
        }

        // Sends the ad's ERROR tracking entry if it has a progressUrl, releases everything, then
        // broadcasts the what and extra codes as a media error.
        player.setOnErrorListener { _, what, extra ->
            playing = false

            val errorUrl = currentAd?.trackingEvents?.get(TrackingEvent.ERROR.value)
            if (errorUrl?.progressUrl == null) {
                logError("DiloService.sendError() :: Error url is null")
            } else {
                sendTrackingRequest(errorUrl)
            }

            this.release()

            val diloError = DiloError(DiloError.TYPE_MEDIA, DiloError.CODE_MEDIA_ERROR, what.toString(), extra.toString())
            val intent = Intent(DiloUtil.ACTION_ON_ERROR).putExtra(DiloUtil.EXTRA_ERROR, diloError as Parcelable?)
            adListener?.notifyEvent(intent)

            // Returning false tells MediaPlayer the error was not handled.
            false
        }

        this.prepareMedia(player)
    }
}
