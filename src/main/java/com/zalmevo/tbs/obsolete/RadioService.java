/*
 * Streams audio through one shared MediaPlayer and keeps a foreground notification in step with
 * it. Activities bind through LocalBinder, register RadioStateListener callbacks, and drive
 * playback with startBraodCast and radioPlayOrPause. FM and EFM channels are prepared on a
 * StreamingTask that reads the stream URL from PrefStore, while explicit URLs are prepared
 * directly on the calling thread. onStartCommand registers RadioActionReceiver and the phone state
 * listener, and both of them pause or resume through the same player and then notify the
 * listeners. When the ExoPlayer preference is "Y", the MediaPlayer paths are skipped and isPlaying
 * reports false.
 */
package com.zalmevo.tbs.obsolete;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.PermissionActivity;
import com.zalmevo.tbs.activity.TBSFinishReserveActivity;
import com.zalmevo.tbs.activity.TBSIntroActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.service.RadioStateListener;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.NotificationHelper;
import com.zalmevo.tbs.util.PrefStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class RadioService extends Service {

    private static final String TAG = RadioService.class.getSimpleName();
    /**
     * Shared by the public methods, the streaming task and the receiver; it is null until the
     * first start and goes back to null after playerRelease.
     */
    public MediaPlayer player;
    final private IBinder binder = new LocalBinder();

    /**
     * Kept free of duplicates by addListener; the notify methods call every entry in order, and
     * isTvFragmentShowing polls each entry.
     */
    final private List<RadioStateListener> listeners = new ArrayList<>();
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private RadioActionReceiver receiver;
    private String playTitle = "";
    private String playUrl;
    private MediaType playType;
    private StreamingTask streamTask;    // Async Task로 방송을 플레이 하는 쓰레드

    private boolean foreground = false;    // 서비스의 Foreground유무를 확인하기 위한 변수
    /**
     * Set only when a call interrupts active playback, so the idle state resumes only what a call
     * paused and not a stream the user stopped.
     */
    private boolean pausedByCall = false;
    private boolean resumeOnNetwork = false;// 네트워크 끊기기 전에 재생 중이었는지 여부 체크하기 위한 변수

    /**
     * Holds "on" or "off", taken from PrefStore on each start and replaced by the "lte3g" extra of
     * any received broadcast; the connectivity branch compares it with "on" to decide whether
     * mobile data may carry the stream.
     */
    private String lte3gSetting = ""; // 모바일 네트워크 on/off셋팅 저장 변수
    /**
     * The same id is used by startForeground and by every notify call, so each update replaces the
     * foreground notification instead of adding another one.
     */
    public final static int RADIO_SERVICE_ID = 600;

    /**
     * Both ringing and off-hook pause a playing stream. Going back to idle resumes it only when
     * the call caused the pause.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (pausedByCall) {
                        // Resuming is skipped while a listener reports a TV fragment or the main
                        // activity is gone, but the flag is still cleared below, so a later idle
                        // state does not resume.
                        if (!isPlaying() && !isTvFragmentShowing() && !TBSMainActivity.isActivityDestroy) {
                            radioPlayOrPause();
                            notifyRadioStateChanged();
                        }
                        pausedByCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlaying()) {
                        pausedByCall = true;
                        radioPlayOrPause();
                        notifyRadioStateChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancels the finish alarm, clears its stored time to 0, pauses and leaves the foreground, and
     * then exits the application, in that order.
     */
    private void finishApp() {
        Intent intent = new Intent();
        intent.setAction("com.zalmevo.tbs.finish.action");
        // Built with the same action and request code as the alarm's PendingIntent, so it matches
        // the registered one, and both the intent and the alarm are cancelled.
        PendingIntent pi = PendingIntent.getBroadcast(this, TBSFinishReserveActivity.APP_FINISH_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            pi.cancel();
            alarmManager.cancel(pi);
        }

        PrefStore.setFinishAlarmRegistTime(this, 0L);

        radioPauseStopForeground();

        PermissionActivity.exitApplication();
    }

    /**
     * Returns false when no listener is registered.
     */
    private boolean isTvFragmentShowing() {
        for(RadioStateListener l : listeners) {
            if(l.isTvFragment()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The prepared callback of the explicit-URL path; unlike the task's callback, it starts
     * playback without checking the foreground flag.
     */
    private void onStreamPrepared(MediaPlayer mp) {
        player.start();
        updateRadioControlNoti();
        notifyRadioStateChanged();
        notifyRadioLoaded();
    }
    /**
     * Returning false reports the error as not handled by this listener.
     */
    private boolean onStreamError(MediaPlayer mp, int what, int extra) {
        Log.e("error", "에러당");

        Toast.makeText(RadioService.this, getString(R.string.broadcast_error_message), Toast.LENGTH_LONG).show();
        notifyRadioStateChanged();
        notifyRadioLoaded();
        String errorString = "OnError , type of error : " + what + " an extra code ; " + extra;
        AppUtilsKt.requestStackLog(this, errorString, "Podcast, Replay");
        return false;
    }
    private void playExoStream(boolean autoPlay, String playUrl) {
    }
    private void stopExoPlayer() {
    }
    /**
     * Callers that use both notifiers send the state change first and then the loaded event.
     */
    private void notifyRadioLoaded() {
        for (RadioStateListener listener : listeners)
            listener.onRadioLoaded();
        return;
    }

    private void notifyRadioStateChanged() {
        for (RadioStateListener listener : listeners)
            listener.onRadioStateChanged();
        return;
    }

    /**
     * The contains check keeps a listener that registers twice from getting each callback twice.
     */
    public void addListener(RadioStateListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public MediaType getCurrentPlayType() {
        return playType;
    }

    public String getPlayTitle() {
        return playTitle;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    /**
     * A RuntimeException from a player in a bad state releases it, so later calls return false
     * until a new stream is started.
     */
    public boolean isPlaying() {
        if(PrefStore.getExoPlayerUseYn(this).equalsIgnoreCase("Y")) {
            return false;
        } else if (player != null) {
            try {
                return player.isPlaying();
            } catch (RuntimeException e) {
                playerRelease();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind Called");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Radio Service Destroy");

        // The player is released before teardown; receiver and telephonyManager stay null if
        // onStartCommand never ran, which is why they are checked.
        playerRelease();

        if (receiver != null)
            unregisterReceiver(receiver);
        if(telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("RadioService", "service Started");

        // Turns the boolean preference into the string form that RadioActionReceiver compares.
        if (!PrefStore.getNetworkConfigValue(getApplicationContext())) {
            lte3gSetting = "off";
        } else {
            lte3gSetting = "on";
        }

        // 스트리밍 태스크 정의
        if (streamTask == null) {
            // Created once here and run by the first channel start; an AsyncTask can execute only
            // once, so startBraodCast replaces it for every later start.
            streamTask = new StreamingTask();
        }

        // 액션 리시버 설정
        if (receiver == null) {
            receiver = new RadioActionReceiver();
            IntentFilter filter = new IntentFilter();
            // Priority only affects ordered broadcasts.
            filter.setPriority(1000);
            filter.addAction("com.zalmevo.tbs.play.action");
            filter.addAction("com.zalmevo.tbs.stop.action");
            filter.addAction("com.zalmevo.tbs.exit.action");
            filter.addAction("com.zalmevo.tbs.wifi.action");
            filter.addAction("com.zalmevo.tbs.finish.action");
            filter.addAction("com.zalmevo.tbs.touch.action");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the receiver is registered as not exported, so it gets this
                // app's own broadcasts and system ones such as connectivity and headset changes,
                // but not broadcasts from other apps.
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        }

        // 노티피케이션 매니저 정의
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // 전화가 걸려오면 Pause시키도록 설정 추가
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); // 전화 올때 and 미디어 재생중일 경우 멈춤 체크

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Setting the field to null makes the next start build a fresh player.
     */
    public void playerRelease() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Leaves the foreground, stops playback and frees the player, then ends the started state; the
     * service is destroyed once no client is still bound.
     */
    public void radioFinish() {
        stopServiceForeground();

        if(PrefStore.getExoPlayerUseYn(this).equalsIgnoreCase("Y")) {
            stopExoPlayer();
        } else {
            if ((player != null) && isPlaying()) {
                player.pause();
            }
            playerRelease();
        }

        stopSelf();
    }

    /**
     * Unlike radioFinish, the player is kept, so radioPlayOrPause can resume it later.
     */
    public void radioPauseStopForeground() {
        stopServiceForeground();
        if(!PrefStore.getExoPlayerUseYn(this).equalsIgnoreCase("Y")) {
            if ((player != null) && player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Returns false only when there is no player. On resume, FM and EFM channels go through
     * startBraodCast and are fetched again from their stored URL, while other types continue with
     * start().
     */
    public boolean radioPlayOrPause() {
        if (player == null)
            return false;
        if(!PrefStore.getExoPlayerUseYn(this).equalsIgnoreCase("Y")) {

            if (!player.isPlaying()) {
                // 스트림을 플레이할때 Activity와 관계없이 서비스에서 진행되도록 foreground 실행.
                if (!foreground) {
                    startServiceForeground();
                }
                if(playType == MediaType.FM_CHANNEL || playType == MediaType.EFM_CHANNEL) {
                    startBraodCast(playType);
                } else {
                    player.start();
                }
            } else {
                player.pause();
            }
        }
        // The notification reads isPlaying(), so after a pause it shows the stopped state.
        updateRadioControlNoti();

        return true;
    }

    public void removeListener(RadioStateListener listener) {
        listeners.remove(listener);
    }

    public void setPlayTitle(String title) {
        playTitle = title;
        // While stopped, the new title is shown the next time the notification is built.
        if (isPlaying())
            updateRadioControlNoti();
    }

    /**
     * Sets the foreground flag before preparing, because the task's prepared callback starts
     * playback only while that flag is true.
     */
    public void startBraodCast(MediaType type) {

        playType = type;
        startServiceForeground();
        if(PrefStore.getExoPlayerUseYn(this).equalsIgnoreCase("Y")) {
            if(playType == MediaType.FM_CHANNEL) {
                this.playUrl = PrefStore.getFMStreamingUrl(this);
            } else if(playType == MediaType.EFM_CHANNEL) {
                this.playUrl = PrefStore.getEFMStreamingUrl(this);
            }
            Log.e("streaming URL", playUrl);

            stopExoPlayer();
            playExoStream(true, playUrl);
        } else {
            // Async Task가 실행 중일 때
            // The tasks run one at a time: cancel does not stop a doInBackground that has begun,
            // so the next task waits for it before it touches the player.
            if (streamTask != null && streamTask.getStatus() == AsyncTask.Status.RUNNING) {
                // A cancelled task gets onCancelled instead of onPostExecute, so its prepareAsync
                // is skipped and only the new task prepares the stream.
                streamTask.cancel(true);

                streamTask = new StreamingTask();
                streamTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
            } else if (streamTask != null && (streamTask.getStatus() == AsyncTask.Status.FINISHED || streamTask.isCancelled())) {
                //Async Task가 종료되었거나 cancel 되었을때
                streamTask = new StreamingTask();
                streamTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
            }  else { // 아직 스트리밍 태스크가 실행되기 전.
                // The task is still PENDING here, so the one created in onStartCommand runs for
                // the first time.
                streamTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
            }
        }
    }

    public void startServiceForeground() {
        // The notification is always built in its not-playing state with the current title; the
        // foreground flag is read by radioPlayOrPause and by the task's prepared callback.
        startForeground(RADIO_SERVICE_ID, NotificationHelper.getInstance(this).getRadioServiceNotification(false, playTitle));
        foreground = true;
    }

    public void stopServiceForeground() {
        // true also removes the notification.
        stopForeground(true);
        foreground = false;
    }

    /**
     * Fetches the manager on demand because this can be called before onStartCommand has set it.
     */
    public void updateRadioControlNoti() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(RADIO_SERVICE_ID, NotificationHelper.getInstance(this).getRadioServiceNotification(isPlaying(), playTitle));
    }

    public void updateRadioControlNotiLoading() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Shows the fixed text "Loading" in place of the title while a stream is being prepared.
        notificationManager.notify(RADIO_SERVICE_ID, NotificationHelper.getInstance(this).getRadioServiceNotification(isPlaying(), "Loading"));
    }

    /**
     * Plays an explicit URL. The player is reused through reset, and a new one is made when reset
     * throws. A setDataSource failure is logged and reported to the listeners, and nothing is
     * prepared.
     */
    public void startBraodCast(MediaType type, String url) {
        startServiceForeground();
        playType = type;
        playUrl = url;

        if(PrefStore.getExoPlayerUseYn(this).equalsIgnoreCase("Y")) {
            stopExoPlayer();
            playExoStream(true, playUrl);
        } else {
            if (player == null) {
                player = new MediaPlayer();
            } else {
                try {
                    // reset returns the player to its idle state, so a new data source can be set.
                    player.reset();
                } catch (IllegalStateException e) {
                    player = new MediaPlayer();
                }
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                player.setDataSource(playUrl);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                Log.e(TAG, "Exception Occur in startBraodCast");
                // Nothing to prepare; the listeners are told so their loading state clears.
                notifyRadioStateChanged();
                notifyRadioLoaded();
                return;
            }

            // The callbacks are attached before prepareAsync, which returns at once;
            // onStreamPrepared starts the audio when buffering is done.
            player.setOnPreparedListener(mp -> onStreamPrepared(mp));
            player.setOnErrorListener((mp, what, extra) -> onStreamError(mp, what, extra));
            player.prepareAsync();
        }
    }

    // 실제 스트리밍을 수행하는 쓰레드 정의
    private class StreamingTask extends AsyncTask<String, String, String> {

        /**
         * Set in onCancelled and checked in onPostExecute before prepareAsync is called.
         */
        boolean cancelRequested = false; // async task cancel 요청받은 로그 여부

        /**
         * Runs off the main thread. It picks the channel URL from PrefStore, resets or creates the
         * player and sets its data source and callbacks. It returns "" on a data-source failure
         * and null otherwise; prepareAsync waits for onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            if(playType == MediaType.FM_CHANNEL) {
                playUrl = PrefStore.getFMStreamingUrl(RadioService.this);
            } else if(playType == MediaType.EFM_CHANNEL) {
                playUrl = PrefStore.getEFMStreamingUrl(RadioService.this);
            }
            Log.e("streaming URL", playUrl);

            if (player == null) {
                player = new MediaPlayer();
            } else {
                try {
                    player.reset();
                } catch (IllegalStateException e) {
                    playerRelease();
                    player = new MediaPlayer();
                }
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Audio only, so no surface is attached.
            player.setDisplay(null);

            try {
                player.setDataSource(playUrl);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                Log.e(TAG, "Exception Occur in startBraodCast");
                return "";
            }

            player.setOnPreparedListener(mp -> {
                // foreground 상태일 때만 재생
                if (foreground) {
                    player.start();
                    updateRadioControlNoti();
                    notifyRadioStateChanged();
                    notifyRadioLoaded();
                }
            });
            // Same reporting as onStreamError, but with a short toast and the "Streaming" tag.
            player.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(getApplicationContext(), getString(R.string.broadcast_error_message), Toast.LENGTH_SHORT).show();
                notifyRadioStateChanged();
                notifyRadioLoaded();
                String errorString = "OnError , type of error : " + what + " an extra code ; " + extra;
                AppUtilsKt.requestStackLog(RadioService.this, errorString, "Streaming");
                return false;
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is not checked; if no data source was set, prepareAsync throws
            // IllegalStateException, and the player is released.
            if (!cancelRequested) {
                try {
                    player.prepareAsync();
                } catch (IllegalStateException e) {
                    playerRelease();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelRequested = true;
            Log.e("Starter", "canceled");
        }
    }

    /**
     * onBind returns this, so clients in the same process reach the service instance directly.
     */
    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    /**
     * Each broadcast first sets lte3gSetting from its extra if present, then goes through the
     * connectivity check, the wifi check and the action switch in turn; connectivity broadcasts
     * match no case in the switch.
     */
    public class RadioActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // lte3g 셋팅정보를 받았을때 값 설정
            if (intent.getStringExtra("lte3g") != null) {
                lte3gSetting = intent.getStringExtra("lte3g");
            }

            // 네트워크 이동시 방송 멈춤 및 재개
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                String networkName = AppUtilsKt.getNetworkState(context);
                // getNetworkState gives "" with no connection and "mobile" on mobile data; any
                // other value is treated as a usable non-mobile network.
                if (networkName.equals("")) { // 네트워크 끊겼을때
                    Log.e(TAG, "network not connected");
                    // Records whether the stream was playing when the connection dropped. Example:
                    // FM is playing, the network drops and the flag becomes true; a later wifi
                    // connection calls startBraodCast(FM) and clears it.
                    resumeOnNetwork = isPlaying();
                } else if (networkName.equals("mobile")){ // 모바일 네트워크 일때
                    // 모바일 네트워크 접속을 허용 하였을때 방송 유지 및 정지
                    if (lte3gSetting.equals("on")) {
                        // 모바일 네트워크이고 이전에 재생중이었을 때만 재개
                        if(playType != null && (playType == MediaType.FM_CHANNEL || playType == MediaType.EFM_CHANNEL)) {
                            if(resumeOnNetwork) {
                                startBraodCast(playType);
                                resumeOnNetwork = false; // 안해줄시 예기치 못한 네트워크 통신 에러 발생시 계속 멈춤 가능.
                            }
                        }
                        // 모바일 네트워크를 허용하지 않은 경우 방송 멈춤
                    } else {
                        // Mobile data is not allowed, so a playing stream is paused.
                        if (isPlaying()) {
                            radioPlayOrPause();
                            notifyRadioStateChanged();
                        }
                    }
                } else { // 네트워크 끊기고 이전에 실행되고 있었다면 방송 실행.
                    if(playType != null && (playType == MediaType.FM_CHANNEL || playType == MediaType.EFM_CHANNEL)) {
                        if(resumeOnNetwork) {
                            startBraodCast(playType);
                            resumeOnNetwork = false; // 안해줄시 예기치 못한 네트워크 통신 에러 발생시 계속 멈춤 가능.
                        }
                    }
                }
            }

            // 무선랜이 끊겼을때 실행 멈춤.
            if (action.equals("com.zalmevo.tbs.wifi.action")) {
                Log.e(TAG, "WIFI_ACTION");
                String networkName = AppUtilsKt.getNetworkState(context);
                // Pauses whenever the current network is not wifi, including mobile data even when
                // lte3gSetting is "on".
                if (!networkName.equals("wifi")) {
                    if (isPlaying()) {
                        radioPlayOrPause();
                        notifyRadioStateChanged();
                    }
                }
            }

            switch (action) {
                case "com.zalmevo.tbs.play.action":
                    Log.e(TAG, "START_ACTION");

                    // Both play and stop call the same toggle, so each one flips the current state
                    // rather than forcing one.
                    radioPlayOrPause();

                    notifyRadioStateChanged();
                    break;
                case "com.zalmevo.tbs.stop.action":
                    Log.e(TAG, "STOP_ACTION");

                    radioPlayOrPause();

                    notifyRadioStateChanged();
                    break;
                case "com.zalmevo.tbs.exit.action":
                    Log.e(TAG, "EXIT_ACTION");
                    // The player is kept, so playback can resume from the notification or an
                    // activity.
                    radioPauseStopForeground();
                    notifyRadioStateChanged();
                    break;
                case "com.zalmevo.tbs.finish.action":
                    Log.e(TAG, "APP FINISH_ACTION");
                    finishApp();
                    break;
                case "com.zalmevo.tbs.touch.action":
                    Log.e(TAG, "NOTIFICATION_TOUCH_ACTION");
                    // Opens the screen for what is playing, and falls back to the intro activity
                    // with a cleared task when nothing plays or the target activity is gone.
                    // Example: FM plays after the main activity was destroyed, so the intro
                    // activity opens.
                    Intent screenIntent = new Intent();
                    screenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 이미 생성된 엑티비티가 있으면 재사용하고 생성하지 않도록 함.
                    screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is needed because the activity is started from a service context.
                    screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (isPlaying()) {
                        if (playType == MediaType.PLAY_PODCAST && !TBSPodcastActivity.isActivityDestroy) {
                            screenIntent.setClass(context, TBSPodcastActivity.class);
                            startActivity(screenIntent);
                        } else if (playType == MediaType.PLAY_REPLAY && !TBSReplayActivity.isActivityDestroy) {
                            screenIntent.setClass(context, TBSReplayActivity.class);
                            startActivity(screenIntent);
                        } else if (playType == MediaType.FM_CHANNEL || playType == MediaType.EFM_CHANNEL) {
                            if (!TBSMainActivity.isActivityDestroy) {
                                screenIntent.setClass(context, TBSMainActivity.class);
                                startActivity(screenIntent);
                            } else {
                                screenIntent.setClass(context, TBSIntroActivity.class);
                                screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(screenIntent);
                            }
                        } else {
                            screenIntent.setClass(context, TBSIntroActivity.class);
                            screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(screenIntent);
                        }
                    } else {
                        screenIntent.setClass(context, TBSIntroActivity.class);
                        screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(screenIntent);
                    }
                    break;

                // 이어폰이 분리되면 음원재생이 멈추도록 설정.
                case Intent.ACTION_HEADSET_PLUG:
                    // The state extra is 1 when plugged and 0 when unplugged; a missing extra
                    // defaults to 0 and counts as unplugged.
                    int headsetIn = intent.getIntExtra("state", 0);

                    if (headsetIn > 0) { // 이어폰이 연결되었을 경우.
                        Log.i(TAG, "Earphone is plugged");
                    } else { // 이어폰이 분리되었을 경우
                        Log.i(TAG, "Earphone is unPlugged");
                        if (isPlaying()) {
                            radioPlayOrPause();
                            notifyRadioStateChanged();
                        }
                    }
                    break;
            }
        }
    }
}
