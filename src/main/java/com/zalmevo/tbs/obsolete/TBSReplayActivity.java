/*
 * Shows replay lists fetched from the server in one of two modes chosen by the "replayMode" extra:
 * audio replays for the FM and EFM radio channels, played through the bound RadioService, or TV
 * video replays opened in TBSVideoActivity. loadProgramList fills the program choices and selects
 * a program. That writes selectedProgramId and selectedProgramTableId, which loadReplayList or
 * loadVodReplays then send to fill replayItems behind replayAdapter. In audio mode the activity
 * registers itself as a RadioStateListener once the service connects, and the service's callbacks
 * keep the play button, loading spinner and highlighted row in step.
 */
package com.zalmevo.tbs.obsolete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.PermissionActivity;
import com.zalmevo.tbs.activity.TBSVideoActivity;
import com.zalmevo.tbs.model.ProgramSummary;
import com.zalmevo.tbs.model.ReplayProgram;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.service.RadioStateListener;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.VerticalSeekBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One activity serves both modes; the audio-only views and the service binding are set up only
 * when replayMode equals AOD_MODE.
 */
@Deprecated
public class TBSReplayActivity extends PermissionActivity implements RadioStateListener {

    /**
     * Sent back under the "result" extra when the activity finishes through onBackPressed.
     */
    public static final int REPLAY_ACTIVITY = 9001;

    /**
     * Accepted values of the "replayMode" extra. With any other value, onCreate sets up neither
     * mode and no list is requested.
     */
    public static final int AOD_MODE = 4040;
    public static final int VOD_MODE = 4050;

    /**
     * Read from the "channel" extra only in audio mode, and used once to choose which channel
     * button onCreate clicks.
     */
    private MediaType initialChannel;
    private int replayMode;

    private Button fmButton, efmButton, programSelectButton;
    /**
     * programTitles and programInfos are parallel lists, so index i in both describes the same
     * program. The selection dialog relies on this by using one index for both.
     */
    private ArrayList<String> programTitles;
    private ArrayList<ProgramSummary> programInfos;

    private ListView replayListView;
    /**
     * The same list instance is handed to replayAdapter, so clearing or adding here followed by
     * notifyDataSetChanged updates the screen.
     */
    private ArrayList<ReplayProgram> replayItems;
    private ReplayListAdapter replayAdapter;

    private LinearLayout radioControlLayout;
    private TextView playerTitleView;

    private VerticalSeekBar volumeSeekBar;
    private SeekBar progressSeekBar;
    private Button playButton;
    private ProgressBar loadingProgressBar;
    private ImageView volumeControlImage;

    private AudioManager audioManager;
    private LinearLayout topLayout;

    /**
     * An empty string means no program is chosen. loadProgramList resets it to "" so it can tell
     * afterwards whether the intent's program was found.
     */
    private String selectedProgramId = "";

    private String selectedProgramTableId = "";

    //인텐트로 받아온 값.
    private String intentProgramId;

    /**
     * Null until onServiceConnected runs, and it stays null in VOD mode, so every use checks for
     * null first.
     */
    private RadioService radioService;
    /**
     * Set only by the FM and EFM button clicks. VOD mode never sets it, and VOD loading does not
     * read it.
     */
    private MediaType selectedChannel;

    /**
     * Holds bindService's return value and is set true again on connect. onServiceDisconnected
     * clears it, which makes onDestroy skip unbinding.
     */
    private boolean serviceBound = false;

    /**
     * Static, so other classes can read it without a reference to the activity. onCreate sets it
     * false and onDestroy sets it true.
     */
    public static boolean isActivityDestroy;

    /**
     * Makes hideReplayLayout run only on the first gain of window focus, not on later ones such as
     * after a dialog closes.
     */
    private boolean windowFocusHandled = false;

    /**
     * Created without an explicit looper during construction on the main thread, so anything
     * posted to it runs on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Posted by showLoadingProgress 100 ms after loading ends, and only while the service is
     * playing.
     */
    private Runnable durationUpdater = new Runnable() {

        @Override
        public void run() {
        }

    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running. The binder arrives later
     * and asynchronously in serviceConnection, so radioService is still null when this returns.
     */
    private void bindRadioService() {
        Intent intent = new Intent(this, RadioService.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * INVISIBLE hides replay_main but keeps the space it takes up in the layout.
     */
    private void hideReplayLayout() {
        LinearLayout replayMain = this.findViewById(R.id.replay_main);
        replayMain.setVisibility(View.INVISIBLE);

    }

    /**
     * Requests audio replays for the current selection. Because the server receives
     * selectedProgramId and selectedProgramTableId, a program must be selected first.
     */
    private void loadReplayList(final MediaType channel) {

        // Emptying the rows before the request stops the previous program's replays from staying
        // on screen while the response is awaited.
        replayItems.clear();
        replayAdapter.notifyDataSetChanged();

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "appController");
        params.put("reqId", "CUB002S");

        String mediaKey = "";

        // FM maps to "CH_A" and EFM to "CH_E". Any other channel sends an empty key, and channel
        // must be non-null for equals to be called.
        if (channel.equals(MediaType.FM_CHANNEL)) {
            mediaKey = "CH_A";
        } else if (channel.equals(MediaType.EFM_CHANNEL)) {
            mediaKey = "CH_E";
        }

        params.put("channel", mediaKey);
        params.put("programId", selectedProgramId);
        params.put("programTableId", selectedProgramTableId);

        HttpRequests.httpGetRequest(this, "https://radio.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void fail() {

                Toast.makeText(getApplicationContext(),
                        getString(R.string.app_exit_error_message_2),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String result) throws JSONException {
                // The response body must be a JSON array. A non-array body or a missing key throws
                // JSONException out of success.
                JSONArray jArray = new JSONArray(result);

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject object = jArray.getJSONObject(i);

                    ReplayProgram program = new ReplayProgram();
                    program.setMode("AOD");
                    // The program id comes from the current selection rather than from the
                    // response, so every row gets the same id.
                    program.setProgramId(selectedProgramId);
                    program.setTitle(AppUtilsKt.toText(object.getString("programTitle")));
                    program.setContent(object.getString("programDate"));
                    program.setReplayUrl(object.getString("programReaplyUrl"));

                    replayItems.add(program);
                }

                // The current play title and URL are handed to the adapter before the notify, so
                // the redraw already reflects what the service is playing.
                refreshReplayListState();
                replayAdapter.notifyDataSetChanged();

            }
        }, true);
    }

    /**
     * Loads the program choices for a channel and then selects one. The intent's programId is
     * tried first, then the first program in the list. The selection immediately starts the
     * matching replay request for the current mode.
     */
    private void loadProgramList(MediaType channel) {

        programTitles.clear();
        programInfos.clear();

        // Clearing both ids here is what lets the check below detect that no program matched the
        // intent.
        selectedProgramId = "";
        selectedProgramTableId = "";


        HashMap<String, String> params = new HashMap<>();

        params.put("method", "appController");
        params.put("reqId", "CUB001S");
        String mediaKey = "";
        // TV_CHANNEL maps to "CH_B", in addition to the two radio keys. Any other MediaType leaves
        // the key empty.
        switch (channel) {
            case FM_CHANNEL:
                mediaKey = "CH_A";
                break;
            case EFM_CHANNEL:
                mediaKey = "CH_E";
                break;
            case TV_CHANNEL:
                mediaKey = "CH_B";
                break;
        }
        params.put("channel", mediaKey);

        HttpRequests.httpGetRequest(this, "https://radio.example/app2.do", params, new HttpTask.HttpCallback() {


            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.app_exit_error_message_2),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String result) throws JSONException {

                JSONArray jArray = new JSONArray(result);

                int length = jArray.length();

                for (int i = 0; i < length; i++) {

                    JSONObject object = jArray.getJSONObject(i);

                    ProgramSummary summary = new ProgramSummary();
                    summary.setTitle(object.getString("programTitle"));
                    summary.setProgramId(object.getString("programId"));
                    summary.setProgramTableId(object.getString("programTableId"));
                    summary.setChannel(object.getString("channel"));

                    // Titles are added in the same order as summaries so the two lists keep
                    // matching indices.
                    programTitles.add(object.getString("programTitle"));
                    programInfos.add(summary);
                }

                if (programTitles.size() > 0) {

                    for (ProgramSummary summary : programInfos) {
                        // Example: with the intent id "P2" and program ids P1 then P2, the second
                        // entry is selected. When the extra is missing, intentProgramId is null,
                        // nothing matches, and the first program is used.
                        if (summary.getProgramId().equals(intentProgramId)) {
                            programSelectButton.setText(summary.getTitle());
                            selectedProgramId = summary.getProgramId();
                            selectedProgramTableId = summary.getProgramTableId();
                            if (replayMode == TBSReplayActivity.VOD_MODE) {
                                loadVodReplays();
                            } else {
                                loadReplayList(selectedChannel);
                            }
                            // Only the first match counts; any later entry with the same id is
                            // ignored.
                            break;
                        }
                    }
                    // Still empty only when the loop found no match, so the first program becomes
                    // the fallback.
                    if (selectedProgramId.equals("")) {
                        programSelectButton.setText(programInfos.get(0).getTitle());
                        selectedProgramId = programInfos.get(0).getProgramId();
                        selectedProgramTableId = programInfos.get(0).getProgramTableId();

                        if (replayMode == TBSReplayActivity.VOD_MODE) {
                            loadVodReplays();
                        } else {
                            loadReplayList(selectedChannel);
                        }

                    }

                } else {
                    // An empty program list clears the button text and shows the same toast as a
                    // network failure, because fail() is called directly.
                    programSelectButton.setText("");
                    fail();
                }

            }
        }, true);
    }

    /**
     * Requests TV replays for the current selection. Unlike loadReplayList, it always sends
     * "CH_B", marks each row "VOD", and does not refresh the play state.
     */
    private void loadVodReplays() {

        replayItems.clear();
        replayAdapter.notifyDataSetChanged();

        HashMap<String, String> params = new HashMap<>();

        params.put("method", "appController");
        params.put("reqId", "CUB002S");
        params.put("channel", "CH_B");
        params.put("programId", selectedProgramId);
        params.put("programTableId", selectedProgramTableId);

        HttpRequests.httpGetRequest(this, "https://radio.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.app_exit_error_message_2),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(String result) throws JSONException {

                JSONArray jArray = new JSONArray(result);

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject object = jArray.getJSONObject(i);

                    ReplayProgram program = new ReplayProgram();
                    program.setMode("VOD");
                    program.setProgramId(selectedProgramId);
                    program.setTitle(AppUtilsKt.toText(object.getString("programTitle")));
                    program.setContent(object.getString("programDate"));
                    program.setReplayUrl(object.getString("programReaplyUrl"));

                    replayItems.add(program);
                }
                replayAdapter.notifyDataSetChanged();

            }
        }, true);
    }

    /**
     * Turns milliseconds into hours, minutes and seconds. Example: 3,725,000 ms gives 3725 s, so
     * second 5, minuteTotal 62, minute 2 and hour 1, printed as "01:02:05". Hours are not wrapped
     * at 24, and %02d only sets a minimum width, so 100 hours prints as "100:00:00".
     */
    private String formatTime(long ms) {

        String formatTime = "00:00:00";

        // Zero skips the arithmetic and returns the preset "00:00:00".
        if (ms != 0) {

            long secTotal = ms / 1000;
            long second = secTotal % 60;
            long minuteTotal = secTotal / 60;
            long minute = minuteTotal % 60;
            long hour = minuteTotal / 60;

            formatTime = String.format("%02d:%02d:%02d", hour, minute, second);

        }

        return formatTime;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The on-screen back button is routed here too, so both paths return RESULT_OK with the
     * REPLAY_ACTIVITY marker.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("result", TBSReplayActivity.REPLAY_ACTIVITY);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Order matters here. The program lists and replayAdapter are created before the audio branch
     * calls performClick, because that click runs loadProgramList and clears those lists at once.
     * The player views are looked up after that click, but the HTTP callbacks and service
     * connection that use them arrive later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);

        isActivityDestroy = false;

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //intnet extra
        replayMode = getIntent().getIntExtra("replayMode", 0);
        // May be null when the extra is missing; loadProgramList then falls back to the first
        // program.
        intentProgramId = getIntent().getStringExtra("programId");

        topLayout = findViewById(R.id.layout_replay_top);

        //FM&EFM버튼
        fmButton = findViewById(R.id.btn_replay_fm);
        // Selecting FM deselects EFM and reloads the program list, which in turn reloads the
        // replays. The EFM button mirrors this.
        fmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                efmButton.setSelected(false);

                selectedChannel = MediaType.FM_CHANNEL;
                loadProgramList(selectedChannel);

            }
        });

        efmButton = findViewById(R.id.btn_replay_efm);
        efmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                fmButton.setSelected(false);

                selectedChannel = MediaType.EFM_CHANNEL;
                loadProgramList(selectedChannel);

            }
        });

        //program select button
        programTitles = new ArrayList<>();
        programInfos = new ArrayList<>();

        programSelectButton = findViewById(R.id.btn_program_select);
        programSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TBSReplayActivity.this);
                builder.setTitle(getString(R.string.alert_select_program));
                // The dialog shows the titles as they are when it opens, and the tapped index is
                // used on both parallel lists.
                builder.setItems(programTitles.toArray(new String[programTitles.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = programTitles.get(which);
                        String btntitle = title;
                        // Example: a 20-character title is shown as its first 15 characters plus
                        // "...", 18 characters in all. Titles chosen automatically in
                        // loadProgramList are not shortened.
                        if (title.length() > 15) {
                            btntitle = title.substring(0, 15) + "...";
                        }
                        programSelectButton.setText(btntitle);
                        selectedProgramId = programInfos.get(which).getProgramId();
                        selectedProgramTableId = programInfos.get(which).getProgramTableId();
                        if (replayMode == TBSReplayActivity.VOD_MODE) {
                            loadVodReplays();
                        } else {
                            loadReplayList(selectedChannel);
                        }

                    }
                });
                builder.setNegativeButton(getString(R.string.alert_cancel), null);
                builder.show();
            }
        });


        replayListView = findViewById(R.id.list_replay);

        replayItems = new ArrayList<>();
        replayAdapter = new ReplayListAdapter(this, 0, replayItems);
        replayListView.setAdapter(replayAdapter);

        replayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In audio mode, tapping the row the service is already playing stops it; a match
                // needs a replay play type plus the same title and URL. Any other row starts
                // playback. In video mode every tap opens the player, with empty content.
                if (replayMode == TBSReplayActivity.AOD_MODE) {

                    if (radioService != null && radioService.isPlaying() && radioService.getCurrentPlayType() == MediaType.PLAY_REPLAY
                            && replayItems.get(position).getTitle().equals(radioService.getPlayTitle())
                            && replayItems.get(position).getReplayUrl().equals(radioService.getPlayUrl())) {

                        stopReplay();

                    } else {

                        ReplayProgram replay = replayItems.get(position);

                        playReplay(replay.getTitle(), replay.getReplayUrl(), replay.getContent());

                    }

                } else {

                    ReplayProgram replay = replayItems.get(position);
                    playReplay(replay.getTitle(), replay.getReplayUrl(), "");
                }
            }
        });


        if (replayMode == TBSReplayActivity.AOD_MODE) {

            // Audio-mode callers must pass a MediaType under "channel", because equals is called
            // on it. A channel other than FM or EFM clicks neither button, so no list is loaded.
            initialChannel = (MediaType) getIntent().getSerializableExtra("channel");
            if (initialChannel.equals(MediaType.FM_CHANNEL)) {
                fmButton.performClick();
            } else if (initialChannel.equals(MediaType.EFM_CHANNEL)) {
                efmButton.performClick();
            }

            bindRadioService();

            radioControlLayout = findViewById(R.id.layout_control_radio);

            playerTitleView = findViewById(R.id.text_player_title);

            // The progress value is treated as milliseconds, and each change rewrites the
            // current-position text through formatTime.
            progressSeekBar = findViewById(R.id.seekbar_play_control);
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    if (radioService != null && radioService.isPlaying()) {
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    TextView currentPosition = findViewById(R.id.txt_current_position);
                    currentPosition.setText(formatTime(seekBar.getProgress()));
                }
            });

            playButton = findViewById(R.id.button_play);
            // The service decides whether this plays or pauses. The button and the row highlight
            // are redrawn from its state afterwards, even when the service is not connected.
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (radioService != null) {
                        radioService.radioPlayOrPause();
                    }

                    setPlayButtonState();
                    refreshReplayListState();

                }
            });

            loadingProgressBar = findViewById(R.id.progress_radio_loading);

            //볼륨컨트롤
            volumeSeekBar = findViewById(R.id.seekbar_volume_control);
            //볼륨매니저
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // The seek bar's range and starting point copy the music stream's maximum and current
            // volume, so each step on the bar is one volume index.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setMax(maxVolume);
            volumeSeekBar.setProgress(currentVolume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A flags value of 0 changes the volume without asking the system to show its
                    // own volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });

            volumeControlImage = findViewById(R.id.image_volume_control);
            volumeControlImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // GONE removes the seek bar from the layout, not just hiding it, so the
                    // surrounding views shift when it toggles.
                    if (volumeSeekBar.getVisibility() == View.GONE) {
                        volumeSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        volumeSeekBar.setVisibility(View.GONE);
                    }

                }
            });

        } else if (replayMode == TBSReplayActivity.VOD_MODE) {
            //TBS_TV 모드

            //top layer 제거
            topLayout.setVisibility(View.GONE);

            //activity title 변경 : tv 다시보기
            TextView title = findViewById(R.id.text_activity_title);
            title.setText(getString(R.string.replay_vod_activity));

            // VOD mode never binds the service or sets up the audio views and audioManager. As a
            // result, onKeyDown passes volume keys on to the default handling.
            loadProgramList(MediaType.TV_CHANNEL);

        }

    }

    @Override
    protected void onDestroy() {

        // The listener is removed before unbinding so the service stops calling back into this
        // activity. serviceBound is set as bindService succeeds, so a binding whose connection
        // never arrived is released too.
        if (serviceBound) {
            if (radioService != null) {
                radioService.removeListener(this);
            }
            unbindService(serviceConnection);
        }

        // Flipped only after the listener is removed and the service unbound.
        isActivityDestroy = true;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the volume controls only exist in AOD mode
        if (audioManager != null) {
            // Consuming the volume keys keeps the on-screen seek bar and the stream volume
            // changing together.
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    updateVolumeSeekBar(true);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    updateVolumeSeekBar(false);
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called by the service once playback has loaded; it swaps the spinner back to the play
     * button.
     */
    @Override
    public void onRadioLoaded() {
        showLoadingProgress(false);
    }

    /**
     * Called by the service on every play-state change, so the button image and the highlighted
     * row follow playback started or stopped elsewhere.
     */
    @Override
    public void onRadioStateChanged() {
        setPlayButtonState();
        refreshReplayListState();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * On connect, the activity takes the service from the LocalBinder and registers itself for
     * callbacks. On disconnect, only serviceBound is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
            radioService = binder.getService();
            radioService.addListener(TBSReplayActivity.this);
            serviceBound = true;

            // If a replay was already playing before this activity opened, the control bar, title
            // and button are restored. Other play types leave the bar hidden.
            if (radioService.isPlaying() && radioService.getCurrentPlayType() == MediaType.PLAY_REPLAY) {
                radioControlLayout.setVisibility(View.VISIBLE);
                playerTitleView.setText(radioService.getPlayTitle());
                setPlayButtonState();
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs hideReplayLayout once, when the window first gains focus, after the layout has been
     * shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!windowFocusHandled) {
                windowFocusHandled = true;
                hideReplayLayout();
            }
        }
    }

    /**
     * A URL equal to "NAN" in any letter case shows an error toast and plays nothing. In audio
     * mode the control bar and spinner appear even if the service is not yet connected. In that
     * case no playback starts, and onRadioLoaded never hides the spinner.
     */
    public void playReplay(String title, String url, String content) {

        if (url.equalsIgnoreCase("NAN")) {
            Toast.makeText(this, getString(R.string.replay_no_url_error_message), Toast.LENGTH_SHORT).show();
            return;
        }

        if (replayMode == AOD_MODE) {

            radioControlLayout.setVisibility(View.VISIBLE);
            playerTitleView.setText(title);

            if (radioService != null) {
                radioService.setPlayTitle(title);
                radioService.startBraodCast(MediaType.PLAY_REPLAY, url);
            }

            // The spinner stays up until the service calls onRadioLoaded.
            showLoadingProgress(true);
            refreshReplayListState();

        } else {

            // Video replays are handed to TBSVideoActivity through the "vodUrl" and "vodTitle"
            // extras instead of the radio service.
            Intent videoIntent = new Intent(this, TBSVideoActivity.class);
            videoIntent.putExtra("vodUrl", url);
            videoIntent.putExtra("vodTitle", title);
            startActivity(videoIntent);

        }

    }

    /**
     * Hands the adapter the playing title and URL, or empty strings when nothing plays. It does
     * not call notifyDataSetChanged itself.
     */
    public void refreshReplayListState() {

        if (radioService != null && radioService.isPlaying()) {
            replayAdapter.setCurrentPlayTitle(radioService.getPlayTitle());
            replayAdapter.setCurrentPlayURL(radioService.getPlayUrl());
        } else {
            replayAdapter.setCurrentPlayTitle("");
            replayAdapter.setCurrentPlayURL("");
        }
    }

    /**
     * Shows the stop image while the service plays and the play image otherwise, including when
     * the service is not connected.
     */
    public void setPlayButtonState() {

        if (radioService != null && radioService.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.btn_stop);
        } else {
            playButton.setBackgroundResource(R.drawable.btn_play);
        }

    }

    /**
     * Showing the spinner makes the play button INVISIBLE rather than GONE, which keeps its place
     * in the layout.
     */
    public void showLoadingProgress(boolean show) {
        if (show) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);

            if (radioService != null && radioService.isPlaying()) {

                TextView duration = findViewById(R.id.txt_duration);

                handler.postDelayed(durationUpdater, 100);

            }

        }
    }

    /**
     * radioPlayOrPause toggles playback, so the isPlaying guard makes sure this call can only stop
     * playback, never start it.
     */
    public void stopReplay() {
        if (radioService != null && radioService.isPlaying()) {
            radioService.radioPlayOrPause();

            setPlayButtonState();
            refreshReplayListState();
        }
    }

    /**
     * Example: at volume 7, pressing up sets the stream to 8 and moves the bar to 8. setProgress
     * also fires the bar's listener, which writes the same value to the stream again.
     */
    public void updateVolumeSeekBar(boolean increse) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (increse) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
            volumeSeekBar.setProgress(volume + 1);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
            volumeSeekBar.setProgress(volume - 1);
        }
        volumeSeekBar.onSizeChanged();
    }

    /**
     * Always reports false; isTvFragment below does the same.
     */
    @Override
    public boolean checkActivityHasFocus() {
        return false;
    }

    @Override
    public boolean isTvFragment() {
        return false;
    }
}
