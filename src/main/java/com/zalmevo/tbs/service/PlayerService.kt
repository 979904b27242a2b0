/*
 * Plays live FM and TV streams, video and on-demand audio through one ExoPlayer held by an Android
 * service, and mirrors its state to bound clients and a notification. Clients bind through
 * ServiceBinder, call the play, pause and stop methods, and register PlayerEventListener objects.
 * playStream builds an HLS or progressive source, prepares the player and updates the foreground
 * notification. The player's event listener feeds the playing and loading flags back through
 * setPlaying and setLoading, which post listener callbacks on mainHandler, so no callbacks arrive
 * once onDestroy clears that handler. ActionReceiver maps notification, connectivity and headset
 * broadcasts onto the same methods, and for live channels an error or 30 seconds of buffering
 * moves to the next backup URL.
 */
package com.zalmevo.tbs.service

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.zalmevo.tbs.MediaType
import com.zalmevo.tbs.TbsApplication
import com.zalmevo.tbs.activity.TBSMainActivity
import com.zalmevo.tbs.activity.PermissionActivity.exitApplication
import com.zalmevo.tbs.config.CdnInfo
import com.zalmevo.tbs.fragment.AodPodcastFragment
import com.zalmevo.tbs.fragment.ReplayFragment
import com.zalmevo.tbs.model.BroadcastInfo
import com.zalmevo.tbs.util.NotificationHelper
import com.zalmevo.tbs.util.PrefStore
import com.zalmevo.tbs.util.AppUtils
import com.zalmevo.tbs.util.getNetworkState

import java.util.Timer
import java.util.TimerTask

class PlayerService : Service() {

    /**
     * Registered both globally and with LocalBroadcastManager using one filter, so each action can
     * arrive by either path; every branch acts on the enclosing service's state.
     */
    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("PlayerService", "Player receive event: ${intent?.toString() ?: "none"}")
            // Intents without an action are ignored.
            val action: String = intent.getAction() ?: return
            when (action) {
                "com.zalmevo.tbs.play.action" -> {
                    // Play is ignored while already playing; otherwise it restarts playingUrl with
                    // the last foreground flag, resetting the position only for live channels.
                    if (playing || playingUrl == null) return
                    Log.i(
                        "updateNotification",
                        "$playingTitle $playingUrl isForegroundPlaying $foreground"
                    )
                    // No restart happens while the title equals the string compared here.
                    if (playingTitle != "광고 재생중입니다") {
                        playStream(playingUrl, foreground, isLiveChannel)
                    }
                }
                "com.zalmevo.tbs.stop.action" -> {
                    if (playing) pause()
                }
                "com.zalmevo.tbs.touch.action" -> openMainActivity()
                "com.zalmevo.tbs.exit.action" -> {
                    // Exit only acts when no activity is alive; while one is alive the broadcast
                    // is ignored.
                    if (TbsApplication.getAppContext().isActivityAlive()) return
                    stop()
                    stopForegroundNotification()
                }
                "com.zalmevo.tbs.finish.action" -> {
                    finishBroadcastAndApplication(false)
                }
                "com.zalmevo.tbs.wifi.action", ConnectivityManager.CONNECTIVITY_ACTION -> {
                    // On a mobile connection with mobile playback turned off in preferences, an
                    // active stream is stopped; Wi-Fi or allowed mobile playback leaves it
                    // running.
                    val playOnMobile =
                        PrefStore.getNetworkConfigValue(this@PlayerService) //모바일에서 방송 재생 여부
                    if (AppUtils.equals(getNetworkState(context), "mobile") && playing && !playOnMobile) {
                        stop()
                    }
                }
                Intent.ACTION_HEADSET_PLUG -> {
                    //이어폰.
                    val state: Int = intent.getIntExtra("state", 0)
                    // A state above 0 means plugged in. Unplugging pauses, and pause sets
                    // pausedByUser, so playIfNeeded will not resume afterwards.
                    if (state > 0) {
                        Log.i("PlayerService", "Earphone is plugged")
                    } else {
                        Log.i("PlayerService", "Earphone is unPlugged")
                        if (isPlaying) {
                            pause()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returned from onBind so bound clients get the service instance itself and call its methods
     * directly.
     */
    inner class ServiceBinder : Binder() {
        fun getService(): PlayerService {
            return this@PlayerService
        }
    }

    /**
     * Created in onCreate on the main looper and nulled in onDestroy; every listener callback is
     * posted through it, so none are delivered after destruction.
     */
    internal var mainHandler: Handler? = null
    /**
     * Built in onCreate only when absent and released in onDestroy; callers reach it as a plain
     * field.
     */
    @JvmField
    var player: SimpleExoPlayer? = null

    val isPlaying: Boolean
        get() = playing

    var currentBroadCast: BroadcastInfo? = null
    /**
     * addListener keeps entries unique, and every callback to them runs on the main thread through
     * mainHandler.
     */
    private val listeners = mutableListOf<PlayerEventListener>()

    /**
     * Set only through setPlaying, that is from ExoPlayer's onIsPlayingChanged, never directly by
     * play or pause.
     */
    private var playing = false //현재 방송의 재생여부
    /**
     * Set by pause and cleared when playback actually starts; playIfNeeded checks it so a paused
     * stream is not restarted.
     */
    internal var pausedByUser = false

    //FM, TV 라이브 채널 여부
    private val isLiveChannel: Boolean
        get() = playingChannel != null &&
                (playingChannel == MediaType.FM_CHANNEL || playingChannel == MediaType.TV_CHANNEL)
    /**
     * Starts true and then follows buffering versus ready states in onPlayerStateChanged; other
     * states leave it unchanged.
     */
    var isLoading: Boolean = true
        private set
    /**
     * Records whether the last stream was started with a foreground notification;
     * refreshNotification only reposts while it is true.
     */
    private var foreground = true

    private var actionReceiver: ActionReceiver? = null

    /**
     * While true, stop() returns without doing anything.
     */
    var isFullScreenMode = false

    //Play Channel
    var playingChannel: MediaType? = null
        private set
    /**
     * Set by playStream after the new source is prepared, and reset to empty by stop and
     * notifyEmptyTitleAndPlayingUrl.
     */
    var playingUrl: String? = ""
        private set
    private var title = ""
    /**
     * Setting the title informs listeners and reposts the notification; stop and
     * notifyEmptyTitleAndPlayingUrl write the backing field directly and so skip the notification
     * refresh.
     */
    var playingTitle: String
        get() = title
        set(value) {
            title = value
            notifyPlayInfoChanged()
            refreshNotification()
        }

    fun isPlayingThisUrl(url: String?): Boolean {
        return AppUtils.equals(playingUrl, url)
    }

    private val playerListener = object : Player.EventListener {

        // The only place the playing flag changes.
        override fun onIsPlayingChanged(playing: Boolean) {
            setPlaying(playing)
            refreshNotification()
            if (playing) { //자동 이어폰 뺌 등등 일시정지시 자동 재생 관련 변수
                pausedByUser = false
            }
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            Log.d("PlayerService", "onLoadingChanged: $isLoading")
        }

        override fun onSeekProcessed() {}

        // For live FM or TV any error replays the next backup URL; other content hands the error
        // to listeners. Posting keeps playStream on the main thread, which matters because
        // BufferTimeoutTask calls this method from its Timer thread.
        override fun onPlayerError(error: ExoPlaybackException) {
            val cdnInfo: CdnInfo = PrefStore.getCdnInfo(this@PlayerService)

            // When mainHandler is null, after onDestroy, a live error is neither retried nor
            // reported.
            if (this@PlayerService.isLiveChannel && mainHandler != null) {

                var url: String? = null
                //백업 url로 자동 변경 처리
                if (this@PlayerService.playingChannel == MediaType.TV_CHANNEL) {
                    // Repeated errors walk tvCAST_0 through tvCAST_3 in order and wrap back to
                    // tvCAST_0.
                    val tvBackupUrls: List<String> = listOf(
                        cdnInfo.tvCAST_0,
                        cdnInfo.tvCAST_1,
                        cdnInfo.tvCAST_2,
                        cdnInfo.tvCAST_3
                    )

                    url = findNextBackupUrl(tvBackupUrls, this@PlayerService.playingUrl)

                } else { //RADIO_CHANNEL
                    // Six FM candidates, cycled the same way as the TV list.
                    val fmBackupUrls = listOf(
                        cdnInfo.fmCAST_0,
                        cdnInfo.fmCAST_1,
                        cdnInfo.fmCAST_2,
                        cdnInfo.fmCAST_3,
                        cdnInfo.fmCAST_4,
                        cdnInfo.fmCAST_5
                    )

                    url = findNextBackupUrl(fmBackupUrls, this@PlayerService.playingUrl)
                }

                mainHandler?.post {
                    // The retry always runs in the foreground and resets the position.
                    playStream(url, true, true)
                }
            } else { //라이브 채널이 아니면 에러 전달
                if (this@PlayerService.isLiveChannel.not())
                    this@PlayerService.reportPlayError(error)
            }
        }

        // Also called directly by playStream with STATE_BUFFERING, which sets loading and arms the
        // timeout before the player reports any state.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val stateString: String = when (playbackState) {
                Player.STATE_IDLE -> "ExoPlayer.STATE_IDLE      -"
                Player.STATE_BUFFERING -> "ExoPlayer.STATE_BUFFERING -"
                Player.STATE_READY -> "ExoPlayer.STATE_READY     -"
                Player.STATE_ENDED -> "ExoPlayer.STATE_ENDED     -"
                else -> "UNKNOWN_STATE             -"
            }
            Log.d("PlayerService", "changed state to $stateString playWhenReady: $playWhenReady")
            // IDLE and ENDED leave isLoading as it was.
            if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                setLoading(playbackState == Player.STATE_BUFFERING)
            }

            if (playbackState == Player.STATE_ENDED) { //광고재생 끝났을 때
                Log.d("PlayerService", "광고 호출")
                // diloTBSAdType decides which fragment is told the ad ended; any other value does
                // nothing.
                if (TBSMainActivity.diloTBSAdType == "TV_REPLAY") {
                    ReplayFragment.callDiloTvEnd()
                } else if (TBSMainActivity.diloTBSAdType == "FM_REPLAY") {
                    AodPodcastFragment.callDiloFmEnd()
                }
            }

            // Every state change cancels the pending timeout, so only 30000 ms spent in buffering
            // without another state change triggers the backup switch; purge drops cancelled tasks
            // from the timer queue.
            if (bufferTask != null) bufferTask!!.cancel()
            timer.purge()
            if (playbackState == Player.STATE_BUFFERING) {
                bufferTask = BufferTimeoutTask()
                timer.schedule(bufferTask!!, 30000) //버퍼링 시간이 너무 길어지면 백업 주소로 변경
            }
        }

        // One Timer serves every timeout; each new buffering state replaces the previous task.
        private var bufferTask: TimerTask? = null
        private val timer = Timer()

        inner class BufferTimeoutTask : TimerTask() {
            override fun run() {
                // running is false after onDestroy, so a timeout that fires late does not restart
                // playback in a destroyed service.
                if (running) {
                    Log.d("PlayerService", "Switch to backup url when buffering too long")
                    val error = ExoPlaybackException.createForRemote(
                        "Buffering too long"
                    )
                    onPlayerError(error)
                }
            }
        }

        // Empty entries are skipped.
        // Falls back to the first URL when the current one is the last entry or is not in the
        // list, and to the current URL when the list is empty. For four TV URLs, playing tvCAST_3
        // makes index + 1 = 4, which is out of range, so tvCAST_0 is chosen. An unknown URL gives
        // indexOf = -1, so list[0] is chosen.
        private fun findNextBackupUrl(urls: List<String>, playingUrl: String?): String {
            val list = urls.filter { it.isNotEmpty() }
            var url: String
            url = try {
                val index = list.indexOf(playingUrl)
                list[index + 1]
            } catch (e: Exception) {
                if (!list.isEmpty()) list[0] else playingUrl!!
            }
            return url
        }
    }

    /**
     * Each bind returns a new ServiceBinder, and each one resolves to this same service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return ServiceBinder()
    }

    override fun onCreate() {
        super.onCreate()
        // Only the player creation is guarded; the listener, receivers and handler are attached on
        // every onCreate.
        if (player == null) {
            val trackSelector = DefaultTrackSelector(this)
            // Caps video track selection at SD size.
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd())

            val builder: SimpleExoPlayer.Builder = SimpleExoPlayer.Builder(
                this
            )
            builder.setTrackSelector(trackSelector)

            val attributesBuilder: AudioAttributes.Builder = AudioAttributes.Builder()
            attributesBuilder.setContentType(C.CONTENT_TYPE_SPEECH)
            attributesBuilder.setUsage(C.USAGE_MEDIA)
            // Passing true lets ExoPlayer manage audio focus for these attributes.
            builder.setAudioAttributes(attributesBuilder.build(), true)

            player = builder.build()
        }
        // Playback starts as soon as a source is prepared.
        player!!.setPlayWhenReady(true)
        player!!.addListener(playerListener)
        registerReceivers()
        mainHandler = Handler(mainLooper)
        running = true
        // On Android O and later with the app in the background, the service enters the foreground
        // at once under id 1008, the same id playStream and refreshNotification use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            TbsApplication.getAppContext().getAppLifecycleObserver().isAppBackgrounded()
        ) {
            startForeground(
                1008,
                NotificationHelper.getInstance(this).getRadioServiceNotification(playing, playingTitle)
            )
        }
    }

    override fun onDestroy() {
        // Cleared first so a BufferTimeoutTask firing during teardown does nothing.
        running = false
        if (actionReceiver != null) {
            // Removed from both registries, matching registerReceivers.
            unregisterReceiver(actionReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver!!)
            //LocalBroadcastManager 해제.
        }
        // Without the handler, later listener posts and live-error retries are skipped.
        mainHandler = null
        player!!.removeListener(playerListener)
        player!!.release()
        Log.d("PlayerService", "service destroy")
        super.onDestroy()
    }

    /**
     * Duplicates are ignored, so a listener is called once per event.
     */
    fun addListener(listener: PlayerEventListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: PlayerEventListener?) {
        listeners.remove(listener)
    }

    /**
     * The channel is set before playStream, so isLiveChannel there already reflects it; the
     * position is always reset.
     */
    fun play(url: String, foreground: Boolean, channel: MediaType?) {
        playingChannel = channel
        playStream(url, foreground, true)
    }

    /**
     * Resumes only when nothing is playing and the last pause was not recorded in pausedByUser.
     */
    fun playIfNeeded() {
        if (playing) return

        if (pausedByUser) return

        pauseOrResume()
    }

    fun playRadio() { //FM
        val cdnInfo: CdnInfo = PrefStore.getCdnInfo(this)
        // Without a CDN URL the CHA001S one is played.
        // The URL scheme is upgraded from http to https. playingChannel is assigned after
        // playStream, so isLiveChannel during that call still reflects the previous channel.
        val url: String = cdnInfo.fmCAST_0.ifEmpty { PrefStore.getFMStreamingUrl(this) }.replace("http:", "https:")
        playStream(url, true, true)
        playingChannel = MediaType.FM_CHANNEL
    }

    fun playTv(playerView: PlayerView) { //Live TV
        val cdnInfo: CdnInfo = PrefStore.getCdnInfo(this)
        // Like playRadio it falls back to the stored URL and forces https, but the channel is set
        // before playback, so isLiveChannel is already true inside playStream.
        val url: String = cdnInfo.tvCAST_0.ifEmpty { PrefStore.getTVStreamingUrl(this) }.replace("http:", "https:")
        playingChannel = MediaType.TV_CHANNEL
        playVideo(url, playerView)
    }

    fun playVideo(url: String, playerView: PlayerView, channel: MediaType?) {
        playingChannel = channel
        playVideo(url, playerView)
    }

    /**
     * Attaches the shared player to the view first. resetPosition is true unless url is the very
     * same String instance as playingUrl, since !== compares references.
     */
    fun playVideo(url: String, playerView: PlayerView) {
        playerView.player = player
        playStream(url, true, playingUrl !== url)
    }

    /**
     * When nothing is playing, restarts the last URL with the last foreground flag, resetting the
     * position only for live channels.
     */
    fun pauseOrResume() {
        if (playing) {
            pause()
        } else if (playingUrl != null) {
            playStream(playingUrl, foreground, isLiveChannel)
        }
    }

    /**
     * Sets pausedByUser even for automatic pauses such as headset removal. VOD only clears
     * playWhenReady and keeps its position; other content stops the player, so resuming goes back
     * through playStream.
     */
    fun pause() {
        Log.d("PlayerService", "pause Player")
        pausedByUser = true
        if (playingChannel == MediaType.PLAY_VOD) {
            pausePlayer()
        } else {
            player!!.stop(false)
        }
    }

    /**
     * Used for URLs that do not start with http, such as local files.
     */
    private fun buildProgressiveSource(uri: Uri): MediaSource {
        val userAgent: String = Util.getUserAgent(this, "tbs")
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            this,
            userAgent
        )

        val factory: ProgressiveMediaSource.Factory = ProgressiveMediaSource.Factory(
            dataSourceFactory, DefaultExtractorsFactory()
        )
        return factory.createMediaSource(uri)
    }

    /**
     * Every URL starting with http, https included, is treated as HLS.
     */
    private fun buildHlsSource(uri: Uri): MediaSource {
        val userAgent: String = Util.getUserAgent(this, "tbs")
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            this,
            userAgent
        )

        val factory = HlsMediaSource.Factory(dataSourceFactory)
        return factory.createMediaSource(uri)
    }

    private fun pausePlayer() {
        player!!.playWhenReady = false
    }

    /**
     * Central path for all playback. The order is prepare, then the notification, then the
     * playingUrl update and a forced buffering state, so listeners and the timeout update at once.
     */
    internal fun playStream(url: String?, foreground: Boolean, resetPosition: Boolean) {
        if (url == null) return
        if (player == null) return

        Log.d("PlayerService", "Play Stream --> $url")

        // Example: a paused VOD with the same URL has playWhenReady false, so it resumes from its
        // position without being prepared again; a same URL with playWhenReady still true is
        // prepared again.
        if (AppUtils.equals(url, playingUrl)) {
            if (player!!.isPlaying) return
            if (!player!!.playWhenReady) {
                player!!.playWhenReady = true
                return
            }
        }

        // Resets the player before the new source replaces the old one.
        if (player!!.isPlaying) {
            player!!.stop(true)
        }

        val uri = Uri.parse(url)
        var mediaSource: MediaSource? = null
        if (url.startsWith("http")) { //streaming
            mediaSource = buildHlsSource(uri)
        } else { // Audio File or OnDemand
            mediaSource = buildProgressiveSource(uri)
        }
        // Live streams seek to window 0 at position 0 before preparing.
        if (this.isLiveChannel) //라이브 채널인 경우
            player!!.seekTo(0, 0L)

        if (!player!!.playWhenReady) {
            player!!.setPlayWhenReady(true)
        }
        // The second argument keeps or resets the position; false for the third keeps the player
        // state.
        player!!.prepare(mediaSource, resetPosition, false)

        // Exceptions from startForeground are caught and ignored, so playback continues without a
        // notification.
        try {
            if (foreground) {
                startForeground(
                    1008,
                    NotificationHelper.getInstance(this).getRadioServiceNotification(playing, playingTitle)
                )
            } else {
                stopForegroundNotification()
            }
        } catch (e: Exception) {
        }
        // Assigned only after prepare, so the same-URL check above compares against the previous
        // stream.
        playingUrl = url
        this.foreground = foreground
        notifyPlayInfoChanged()
        // Drives the buffering path: isLoading becomes true and a fresh 30-second timeout is
        // armed.
        playerListener.onPlayerStateChanged(true, Player.STATE_BUFFERING)
    }

    private fun registerReceivers() {
        if (actionReceiver == null) {
            actionReceiver = ActionReceiver()
            val filter = IntentFilter()
            filter.priority = 1000
            filter.addAction("com.zalmevo.tbs.play.action")
            filter.addAction("com.zalmevo.tbs.stop.action")
            filter.addAction("com.zalmevo.tbs.exit.action")
            filter.addAction("com.zalmevo.tbs.wifi.action")
            filter.addAction("com.zalmevo.tbs.finish.action")
            filter.addAction("com.zalmevo.tbs.touch.action")
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.addAction(Intent.ACTION_HEADSET_PLUG)
            // Registered as not exported for global broadcasts and again locally, so one receiver
            // serves both kinds of sender.
            registerReceiver(actionReceiver, filter, RECEIVER_NOT_EXPORTED)
            LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver!!, filter)
        }
    }

    /**
     * Clearing foreground also stops refreshNotification from reposting; stopForeground(true)
     * removes the notification.
     */
    private fun stopForegroundNotification() {
        foreground = false
        stopForeground(true)
    }

    /**
     * Reposts id 1008, so the existing foreground notification is replaced rather than another
     * added.
     */
    private fun refreshNotification() {
        Log.d("updateNotification", "updateNotification: $playing $playingTitle")
        if (foreground) {
            val mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(
                1008,
                NotificationHelper.getInstance(this).getRadioServiceNotification(playing, playingTitle)
            )
        }
    }

    /**
     * The posted block reads playingTitle and playingUrl when it runs, not when it is queued.
     */
    private fun notifyPlayInfoChanged() {
        if (mainHandler != null) {
            mainHandler!!.post { listeners.forEach { it.onPlayInfoChanged(playingTitle, playingUrl) } }
        }
    }

    /**
     * Compares only the channel type, not whether playback is active.
     */
    fun isPlaying(channelType: MediaType): Boolean {
        return playingChannel == channelType
    }

    /**
     * The posted block reads isPlaying when it runs, so quick successive changes can deliver the
     * latest value more than once.
     */
    private fun setPlaying(newPlaying: Boolean) {
        this.playing = newPlaying
        if (mainHandler != null) {
            mainHandler!!.post { listeners.forEach { it.onIsPlayingChanged(isPlaying) } }
        }
    }

    private fun setLoading(newLoading: Boolean) {
        this.isLoading = newLoading
        if (mainHandler != null) {
            mainHandler!!.post { listeners.forEach { it.onLoadingChanged(isLoading) } }
        }
    }

    private fun reportPlayError(error: ExoPlaybackException) {
        if (mainHandler != null) {
            mainHandler?.post { listeners.forEach { it.onPlayError(error) } }
        }
    }

    private fun openMainActivity() {
        val startMainActivityIntent = Intent(this, TBSMainActivity::class.java)
        // NEW_TASK is required to start an activity from a service context.
        startMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(startMainActivityIntent)
    }

    /**
     * Does nothing in full-screen mode. Unlike pause, it leaves pausedByUser and playingChannel
     * untouched and clears the URL and title without refreshing the notification.
     */
    fun stop() {
        if (isFullScreenMode) return
        Log.d("PlayerService", "stop Player")
        player!!.stop(false)
        playingUrl = ""
        title = ""
        notifyPlayInfoChanged()
    }

    /**
     * Stops and leaves the foreground now, then after 500 ms on the calling thread's Looper
     * cancels all of the app's notifications and calls stopSelf.
     */
    fun stopService() {
        stop()
        stopForegroundNotification()
        val handler = Handler()
        handler.postDelayed({
            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancelAll()
            stopSelf()
        }, 500)
    }

    fun updatePlayerView(playerView: PlayerView) {
        Log.d("PlayerService", "updatePlayerView")
        playerView.player = player
    }

    /**
     * Clears title and URL like stop but leaves the player running.
     */
    fun notifyEmptyTitleAndPlayingUrl() {
        title = ""
        playingUrl = ""
        notifyPlayInfoChanged()
    }

    /**
     * Stops the service and exits only when no activity is alive, unless force is true; the finish
     * broadcast passes false.
     */
    fun finishBroadcastAndApplication(force: Boolean) {
        Log.d(
            "PlayerService",
            "finishBroadcastAndApplication: " + TbsApplication.getAppContext().isActivityAlive()
        )
        if (TbsApplication.getAppContext().isActivityAlive().not() || force) {
            stopService()
            exitApplication()
        }
    }

    /**
     * running is true between onCreate and onDestroy.
     */
    companion object {
        //서비스 돌고 있는지 검사.
        var running = false
    }
}
