/*
 * Full-screen video screen that plays through a bound PlayerService instead of owning a player.
 * onCreate binds the service, and when the connection arrives the activity stores the service,
 * registers itself as a listener, hands over its PlayerView and picks controls by play type.
 * onDestroy undoes those steps before unbinding. Of the listener callbacks only the loading one
 * has an effect, toggling a loading overlay. onResume resumes playback, onStop pauses it unless
 * back started the exit, and back returns RESULT_OK to the launching activity.
 */
package com.zalmevo.tbs.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.service.PlayerEventListener;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.ListUtils;

import com.google.android.exoplayer2.ExoPlaybackException;

public class FullVideoActivity extends PermissionActivity implements PlayerEventListener {

    public static final int REQUEST_CODE_VOD = 1001;
    public static final int REQUEST_CODE_TV = 1002;

    /**
     * Null until the connection arrives and again after it drops, so lifecycle methods check it;
     * attachPlayerView and updateControlsForPlayType skip the check because they run only from
     * onServiceConnected.
     */
    private PlayerService playerService;


    private PlayerView playerView;
    private View loadingView;

    private ImageButton exitButton;

    /**
     * Set by onBackPressed so onStop can tell a deliberate exit from the screen just going to the
     * background.
     */
    private boolean exitRequested = false;

    /**
     * The exit button starts hidden here and is shown later only if updateControlsForPlayType
     * finds a non-VOD channel.
     */
    private void setupFullscreenUi(){
        //SystemUI 설정
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Full Screen Immersive 형식 풀스크린에서 터치시에만 버튼 사용가능하게끔
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        exitButton.setVisibility(View.GONE);
    }

    private void onExitButtonClick(View v) {
        onBackPressed();
    }

    private void onFullscreenButtonClick(View v) {
        onBackPressed();
    }

    private void readPlayingUrl(Intent intent) {
        // The passed URL is read but not used
        intent.getStringExtra("playing_url");
    }

    private void attachPlayerView() {
        playerService.updatePlayerView(playerView);
    }

    /**
     * VOD playback gets the player's own controller and no exit button; any other play type hides
     * the controller and shows the exit button instead.
     */
    private void updateControlsForPlayType() {
        boolean vodMode = playerService.getPlayingChannel() == MediaType.PLAY_VOD;
        playerView.setUseController(vodMode);
        exitButton.setVisibility(vodMode ? View.GONE : View.VISIBLE);
    }

    /**
     * The URL extra is added only when non-null, and the request code comes back to the caller's
     * onActivityResult.
     */
    public static void startActivity(Activity activity, String url, int requestCode) {
        Intent intent = new Intent(activity, FullVideoActivity.class);
        if (url != null) {
            intent.putExtra("playing_url", url);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Set before finishing so the caller receives it.
        setResult(RESULT_OK);
        super.onBackPressed();
        // onStop runs after this method returns, so setting the flag after super still reaches it.
        exitRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_video);
        this.playerView = findViewById(R.id.player_view);
        this.loadingView = findViewById(R.id.layout_tv_load);
        this.exitButton = findViewById(R.id.btn_exit_full_screen);
        this.exitButton.setOnClickListener(this::onExitButtonClick);
        findViewById(R.id.exo_fullscreen_button).setOnClickListener(this::onFullscreenButtonClick);
        this.playerView.setKeepScreenOn(true);
        ListUtils.let(this.getIntent(), this::readPlayingUrl);
        // Binding is asynchronous and BIND_AUTO_CREATE starts the service if needed, so all
        // service work waits for onServiceConnected.
        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        setupFullscreenUi();
    }

    @Override
    protected void onDestroy() {
        if(playerService != null){
            // Unregisters before unbinding so the service stops calling back into this destroyed
            // activity.
            playerService.removeListener(this);
            playerService.setFullScreenMode(false);
        }
        this.playerView.setPlayer(null);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPlayInfoChanged(String title, String subTitle) {
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {
        //do nothing
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPlayError(ExoPlaybackException error) {
        //do nothing
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback paused by onStop; if the connection has not arrived yet, nothing
        // happens here.
        if(playerService != null && !playerService.isPlaying()) {
            playerService.pauseOrResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //나가는 순간에 일시 정지
        if(playerService != null && playerService.isPlaying() && !exitRequested) {
            playerService.pauseOrResume();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(service instanceof PlayerService.ServiceBinder) {
                playerService = ((PlayerService.ServiceBinder) service).getService();
                // Brings the overlay in line with the loading state that existed before this
                // activity became a listener.
                onLoadingChanged(playerService.isLoading());
                playerService.addListener(FullVideoActivity.this);
                attachPlayerView();
                updateControlsForPlayType();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the lifecycle methods skip the service after the connection drops.
            playerService = null;
        }
    };
}
