/*
 * Plays one video from the vodUrl extra, titled by vodTitle, full screen with its own controls: a
 * seek bar, a play/pause button, a volume slider on the music stream and a tap area that hides or
 * shows the controls. Playback starts by itself once the player is prepared, and completion or an
 * error closes the screen. While playing, progressUpdater redraws the position every 100 ms
 * through the handler and stops rescheduling once paused or stopped, so each start posts it again.
 * onPause saves the position and onResume seeks back to it.
 */
package com.zalmevo.tbs.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.VerticalSeekBar;

public class TBSVideoActivity extends PermissionActivity {
    private FrameLayout videoLayout;
    private FrameLayout playControllerFrame;
    private LinearLayout controlLayout;
    private VideoView videoView;
    private ProgressBar loadingProgress;
    private TextView titleText;
    private SeekBar seekBar;
    private Button playButton;
    /**
     * Tracks whether playControllerFrame is hidden by a tap on controlLayout.
     */
    private boolean controlsHidden = false;
    /**
     * Set when the user pauses or the screen is destroyed; it stops progressUpdater from
     * rescheduling itself.
     */
    private boolean paused = false;
    private VerticalSeekBar volumeSeekBar;
    private ImageView volumeIcon;
    private AudioManager audioManager;
    /**
     * Playback position in ms saved in onPause and sought to in onResume; 0 on first start.
     */
    private int savedPosition;
    // Need handler for callbacks to the UI thread
    Handler handler = new Handler();

    // Updates the seek bar and the current position while playing
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // It also hides the loading spinner, since a playing video has passed any buffering.
            if (!paused && videoView.isPlaying()) {
                loadingProgress.setVisibility(View.GONE);

                int currPosition = videoView.getCurrentPosition();

                seekBar.setProgress(currPosition);
                ((TextView) findViewById(R.id.txt_current_position))
                        .setText(formatTime(currPosition));

                handler.postDelayed(this, 100);
            }
        }
    };

    private String formatTime(int durationInMillis) {
        String inHms = "00:00:00";
        if (durationInMillis != 0) {
            // E.g. 3,725,000 ms is 3725 s, 62 min and 1 h; minutes become 2 and seconds 5, giving
            // 01:02:05. Zero keeps the default string.
            int seconds = (durationInMillis / 1000);
            int minutes = (seconds / 60);
            int hours = (minutes / 60);

            minutes = minutes - (hours * 60);
            seconds = seconds - (hours * 3600) - (minutes * 60);

            inHms = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return inHms;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        AppUtilsKt.hideStatusBar(this);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoLayout = findViewById(R.id.layout_vod);
        loadingProgress = findViewById(R.id.progress_vod);

        String vodUrl = getIntent().getStringExtra("vodUrl");

        // Get the VideoView from the layout.
        videoView = findViewById(R.id.video_vod);
        videoView.setKeepScreenOn(true);

        // Set 'On Information' listener of the VideoView.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        loadingProgress.setVisibility(View.GONE);
                        break;
                }
                // false leaves the info to the player's default handling; only the spinner changes
                // here.
                return false;
            }
        });

        // Set 'On Prepared' listener of the player.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingProgress.setVisibility(View.GONE);

                SeekBar seekBar = findViewById(R.id.seekbar_play_control);
                // The seek bar's range is the duration in ms, so its progress values are positions
                // seekTo can take directly.
                seekBar.setMax(videoView.getDuration());
                seekBar.setProgress(0);

                // Show the total duration of the video.
                TextView durationTextView = findViewById(R.id.txt_duration);
                durationTextView.setText(formatTime(videoView.getDuration()));

                paused = false;
                handler.postDelayed(progressUpdater, 100);

                playButton.setBackgroundResource(R.drawable.btn_stop);

                // Playback begins as soon as the player is prepared, with no tap needed.
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // when video is ended
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.broadcast_error_message), Toast.LENGTH_SHORT).show();
                // On any player error the toast is shown and the screen closes.
                finish();
                return false;
            }
        });

        String vodTitle = getIntent().getStringExtra("vodTitle");
        titleText = findViewById(R.id.text_player_title);
        titleText.setText(vodTitle);

        seekBar = findViewById(R.id.seekbar_play_control);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is ignored, so the time label follows both drags and the 100 ms updates.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.txt_current_position)).setText(
                        formatTime(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The video jumps only when the finger lifts, not during the drag.
                videoView.seekTo(seekBar.getProgress());
            }
        });

        playControllerFrame = findViewById(R.id.frame_play_controller);

        controlLayout = findViewById(R.id.layout_control_video);
        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlsHidden) {
                    playControllerFrame.setVisibility(View.VISIBLE);
                    controlsHidden = false;
                } else {
                    // INVISIBLE keeps the controller's space in the layout, so the tap area does
                    // not shift.
                    playControllerFrame.setVisibility(View.INVISIBLE);
                    controlsHidden = true;
                }
            }
        });

        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.btn_play);
                    // paused is set so the next progressUpdater run stops rescheduling.
                    paused = true;
                    videoView.pause();
                } else {
                    playButton.setBackgroundResource(R.drawable.btn_stop);
                    paused = false;
                    // The updater is posted again because it stopped while playback was paused.
                    handler.postDelayed(progressUpdater, 100);
                    videoView.start();
                }
            }
        });

        volumeSeekBar = findViewById(R.id.seekbar_volume_control);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The slider's range is the stream's own volume steps, so its progress is used as the
        // volume index directly; flag 0 shows no system volume panel.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currVolume);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int currVolume, boolean fromUserInput) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeIcon = findViewById(R.id.image_volume_control);
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    volumeSeekBar.setVisibility(View.GONE);
                }
            }
        });

        if (vodUrl != null && !vodUrl.equals("")) {
            // The source is set last, after every listener and playButton, which onPrepared uses,
            // are in place; an empty address loads nothing and the spinner stays visible.
            videoView.setVideoURI(Uri.parse(vodUrl));
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending progressUpdater run from rescheduling after the screen closes.
        paused = true;
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // 현재 재생 위치를 저장합니다
        savedPosition = videoView.getCurrentPosition();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        videoView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the view is laid out; the surface gets the fixed size
                // given in videoLayout's layout params.
                videoView.getHolder().setFixedSize(videoLayout.getLayoutParams().width, videoLayout.getLayoutParams().height);
            }
        });

        // The spinner shows until progressUpdater, onPrepared or a buffering-end event hides it.
        loadingProgress.setVisibility(View.VISIBLE);
        videoView.seekTo(savedPosition);
    }

}
