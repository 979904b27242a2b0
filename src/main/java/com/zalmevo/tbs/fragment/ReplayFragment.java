/*
 * Screen for TV program replays. A spinner is filled with program summaries, and the selected
 * program is passed to a child ProgramReplayListFragment that lists its episodes. A chosen
 * episode's URL is played by the shared PlayerService into a static PlayerView. Before playback,
 * onMediaPlay reads a stored Dilo ad policy and a stored record of the last ad, then either plays
 * at once or hides the video wrapper, requests an ad and schedules the video to reappear. The
 * pending URL and title are kept in static TBSMainActivity fields, so runPlayerFromDilo can play
 * them later. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * resumes VOD playback when the app returns to the foreground.
 */
package com.zalmevo.tbs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.activity.FullVideoActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.adapter.DropDownAdapter;
import com.zalmevo.tbs.adapter.ReplayAdapter;
import com.zalmevo.tbs.config.DiloAdType;
import com.zalmevo.tbs.model.ProgramSummary;
import com.zalmevo.tbs.model.ReplayProgram;
import com.zalmevo.tbs.network2.RemoteRepository;
import com.zalmevo.tbs.permission.AppConstants;
import com.zalmevo.tbs.service.PlayerEventListener;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import com.google.android.exoplayer2.ExoPlaybackException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * "시청자 다시보기" (TV 방송 프로그램 다시보기)
 */
public class ReplayFragment extends BaseFragment implements
        ReplayAdapter.OnMediaPlayListener,
        PlayerEventListener {

    /**
     * Spinner data, created in onCreateView. loadPrograms and updatePrograms depend on it existing
     * first.
     */
    private DropDownAdapter<ProgramSummary> programAdapter;
    private BroadcastReceiver receiver;

    /**
     * Static so the static methods callDiloTvEnd, setVodWrapper and getReplayVideoView can reach
     * it. It holds the view from the most recent onCreateView.
     */
    public static PlayerView replayVideoView;
    private View replayLayout;
    private ProgressBar loadingBar;

    /**
     * Hidden while an ad plays and shown again by a delayed task or by setVodWrapper.
     */
    private static ConstraintLayout vodWrapper;

    /**
     * Becomes true once playback is requested, so buffering reported before any play does not show
     * the loading bar.
     */
    private boolean replayStarted = false;

    /**
     * Set on the background broadcast only when VOD media is playing; otherwise it keeps its
     * earlier value. A true value makes the foreground broadcast resume playback.
     */
    private boolean playingBeforeBackground = false;
    private ProgramReplayListFragment channelFragment;

    public ReplayFragment() {
        new Handler();
    }

    /**
     * Keeps the screen on while the video view is shown, then sizes the video area to 16:9.
     */
    private void setupVideoView() {
        replayVideoView.setKeepScreenOn(true);
        updateVideoSize();
    }

    /**
     * The service is switched to full-screen mode before FullVideoActivity starts. When the result
     * comes back under the same request code, onActivityResult binds the player to this view
     * again.
     */
    private void openFullScreen(View view, PlayerService playerService) {
        playerService.setFullScreenMode(true);
        Intent intent = new Intent(view.getContext(), FullVideoActivity.class);

        startActivityForResult(intent, REQUEST_PLAYER_MODE_CHANGE);
    }

    /**
     * Does nothing when no PlayerService is available.
     */
    private void onFullscreenClicked(View view) {
        ListUtils.let(
                getPlayerService(),
                playerService -> openFullScreen(view, playerService)
        );
    }

    /**
     * Reuses FullVideoActivity's VOD request code, so onActivityResult can match the returning
     * result.
     */
    private static final int REQUEST_PLAYER_MODE_CHANGE = FullVideoActivity.REQUEST_CODE_VOD;

    private void removeServiceListener(PlayerService playerService) {
        playerService.removeListener(this);
    }

    /**
     * Tapping the episode that is already loaded toggles pause or resume instead of restarting it.
     * A different URL starts VOD playback and sets the title the service reports.
     */
    private void playReplay(
            PlayerService playerService,
            ReplayProgram replayProgram, Boolean allowed) {
        replayVideoView.setVisibility(View.VISIBLE);
        replayStarted = true;
        if (playerService.isPlayingThisUrl(replayProgram.getReplayUrl())) {
            playerService.pauseOrResume();
        } else {
            playerService.playVideo(replayProgram.getReplayUrl(), replayVideoView, MediaType.PLAY_VOD);
            playerService.setPlayingTitle(replayProgram.getTitle());
        }
    }

    /**
     * After the list is replaced, the first program is requested automatically, so the child list
     * fills without a user selection. An empty result requests nothing.
     */
    private void updatePrograms(List<ProgramSummary> programSummaries) {
        programAdapter.clearAndAddAll(programSummaries);
        programAdapter.notifyDataSetChanged();
        if (programAdapter.getCount() > 0) {
            requestProgramFor(programAdapter.getItem(0 /* position */));
        }
    }


    /**
     * The toast always shows the same string resource, whatever the exception.
     */
    private void showLoadError(Context context, Exception exception) {
        Toast.makeText(
                context,
                getString(R.string.app_exit_error_message_2),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Same flow as playReplay, but the URL and title come from the static TBSMainActivity fields
     * that onMediaPlay set before requesting an ad.
     */
    private void playPendingReplay(
            PlayerService playerService,
            Boolean allowed) {
        replayVideoView.setVisibility(View.VISIBLE);
        replayStarted = true;
        if (playerService.isPlayingThisUrl(TBSMainActivity.diloAdSendUrl)) {
            playerService.pauseOrResume();
        } else {
            playerService.playVideo(TBSMainActivity.diloAdSendUrl, replayVideoView, MediaType.PLAY_VOD);
            playerService.setPlayingTitle(TBSMainActivity.diloAdSendTitle);
        }
    }

    /**
     * Width-to-height ratio, about 1.778.
     */
    private static final float VIDEO_MATCH_HEIGHT_RATIO = ((float) 16 / (float) 9);

    /**
     * Only the height is changed. The params are set again so the layout picks up the new height.
     */
    private void setVideoHeight(int videoHeight, ViewGroup.LayoutParams lp) {
        lp.height = videoHeight;
        replayLayout.setLayoutParams(lp);
    }
    /**
     * Height is screen width divided by 16/9. For example, a 1080 px wide screen gives 1080 /
     * 1.778 = 607.5, which the int cast truncates to 607 px.
     */
    private void applyVideoAspectRatio(FragmentActivity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int videoHeight = (int) (metrics.widthPixels / VIDEO_MATCH_HEIGHT_RATIO);

        ListUtils.let(
                replayLayout.getLayoutParams(),
                layoutParam -> setVideoHeight(videoHeight, layoutParam)
        );

    }

    /**
     * The spinner is cleared first so old entries do not stay visible while loading. A successful
     * fetch goes to updatePrograms, and a failure shows a toast.
     */
    private void loadPrograms(Context context) {
        programAdapter.clear();
        programAdapter.notifyDataSetChanged();

        RemoteRepository.fetchOnDemandData(
                context,
                MediaType.TV_CHANNEL,
                this,
                programSummaries -> updatePrograms(programSummaries),
                exception -> showLoadError(context, exception)
        );
    }

    /**
     * Null-safe. It passes the program id and table id to the child list, which must already be
     * created.
     */
    private void requestProgramFor(ProgramSummary program) {
        if (program != null) {
            channelFragment.requestProgram(
                    program.getProgramId(),
                    program.getProgramTableId()
            );
        }
    }
    /**
     * Returns early before onCreateView has found the layout, and does nothing while the fragment
     * has no activity.
     */
    private void updateVideoSize() {
        if (replayLayout == null) {
            return;
        }

        ListUtils.let(
                getActivity(),
                activity -> applyVideoAspectRatio(activity)
        );
    }

    /**
     * Static hook for the end of a replay. When the stored TV replay end policy is anything but
     * "NONE", it tags the ad type, requests the end ad and hides the wrapper. vodWrapper must
     * already be set by onCreateView.
     */
    public static void callDiloTvEnd() {

        if (!PrefStore.getDiloAdType(TbsApplication.getAppContext()).getTvReplayEnd().getDiloAdRun().equals("NONE")) {

            TBSMainActivity.diloTBSAdType = "TV_REPLAY_END";
            TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_REPLAY_END.toString(),"", "");

            vodWrapper.setVisibility(View.INVISIBLE);
        }

    }

    public static PlayerView getReplayVideoView() {
        return replayVideoView;
    }

    /**
     * Shows both the video and its wrapper, the same as the delayed task scheduled after an ad
     * request.
     */
    public static void setVodWrapper() {
        replayVideoView.setVisibility(View.VISIBLE);
        vodWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Registers this fragment for player events, then applies the TV replay ad policy. Nothing
     * happens if there is no player service or no video view yet.
     */
    @Override
    public void onMediaPlay(ReplayProgram replayProgram) {

        PlayerService playerService = getPlayerService();
        if(playerService != null && replayVideoView != null) {
            playerService.addListener(this);

            DiloAdType diloAdType = PrefStore.getDiloAdType(TbsApplication.getAppContext());
            String diloAdRun = diloAdType.getTvReplay().getDiloAdRun();
            String diloAdTvReplay = PrefStore.getDiloAdTvReplay(getContext());
            Long adIntervalMinutes = diloAdType.getTvReplay().getDuration();
            int diloAdDuration = diloAdType.getTvReplay().getDiloAdDuration();
            int adRequestDelay = diloAdType.getTvReplay().getAdRequestDelay();

            // These statics are set before any branch, so the chosen program can be played after
            // an ad by runPlayerFromDilo through playPendingReplay.
            TBSMainActivity.diloAdPgmId = replayProgram.getProgramId();

            TBSMainActivity.diloAdSendTitle = replayProgram.getTitle();
            TBSMainActivity.diloTBSAdType = "TV_REPLAY";
            TBSMainActivity.diloAdSendUrl = replayProgram.getReplayUrl();

            // 광고 노출 정책(NONE / ONCE / ANY)에 따라 바로 재생하거나 광고를 먼저 요청
            if (diloAdRun.equals("NONE")) {
                // Policy "NONE": play immediately.
                ensureDataUseAllowed(allowed -> playReplay(playerService, replayProgram, allowed));
            } else if (diloAdRun.equals("ONCE")) {
                // Policy "ONCE": a record that already contains "ONCE" means the ad was shown, so
                // play without one. A record written by the ANY branch lacks "ONCE", so an ad
                // would be shown again.
                if (diloAdTvReplay.indexOf("ONCE") > -1) {
                    ensureDataUseAllowed(allowed -> playReplay(playerService, replayProgram, allowed));
                } else {
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat format = new SimpleDateFormat("HHmm");

                    // Stored as "ONCE|HHmm", for example "ONCE|1405" at 14:05. Only the presence
                    // of "ONCE" is checked here.
                    PrefStore.setDiloAdTvReplay(getContext(), "ONCE" + "|" + format.format(date));


                    vodWrapper.setVisibility(View.INVISIBLE);
                    // The title and URL passed are the ones the service is currently playing. The
                    // newly chosen program waits in the static fields.
                    TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_REPLAY.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());

                    // 광고 재생이 끝난 뒤 영상 영역을 다시 표시
                    TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                        // Runs on diloHandler after (ad duration + request delay) seconds plus 100
                        // ms. For example, 15 and 2 give 17,100 ms. It restores both views
                        // unconditionally.
                        @Override
                        public void run() {
                            replayVideoView.setVisibility(View.VISIBLE);
                            vodWrapper.setVisibility(View.VISIBLE);
                        }
                    }, ((diloAdDuration + adRequestDelay) * 1000) + 100);
                }

            } else if (diloAdRun.equals("ANY")) {
                if (diloAdTvReplay.indexOf("ANY") > -1) {
                    // The record has the form "ANY|yyyyMMddHHmm". The part after the bar is the
                    // time the last ad was shown.
                    String[] recordParts = diloAdTvReplay.split("\\|");
                    // The time is taken from the second part of the record.
                    String lastAdTime = recordParts[1];

                    Date date = new Date(System.currentTimeMillis());
                    // The current time is formatted and then parsed again, so both dates have
                    // minute precision and seconds cannot affect the difference.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
                    String nowTime = format.format(date);

                    try {
                        // Both times are parsed with their date. For example, "202405062350" and
                        // "202405070025" are 35 minutes apart, and that difference is compared
                        // with the configured duration.
                        Date lastAdDate = format.parse(lastAdTime);
                        Date nowDate = format.parse(nowTime);
                        long diff = nowDate.getTime() - lastAdDate.getTime();
                        // Truncates toward zero, so 35 minutes 59 seconds of difference would
                        // count as 35.
                        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

                        // 마지막 광고 노출 후 설정된 시간(분)이 지나지 않았으면 광고 없이 재생
                        if (diffMinutes <= adIntervalMinutes) {

                            // The comparison is inclusive. With a 30-minute interval, exactly 30
                            // minutes plays without an ad, and 31 minutes shows one.
                            ensureDataUseAllowed(allowed -> playReplay(playerService, replayProgram, allowed));

                        } else {
                            // The record is refreshed with the current time, so the interval
                            // restarts from this ad.
                            PrefStore.setDiloAdTvReplay(getContext(), "ANY" + "|" + format.format(date));

                            vodWrapper.setVisibility(View.INVISIBLE);
                            TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_REPLAY.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());

                            TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    replayVideoView.setVisibility(View.VISIBLE);
                                    vodWrapper.setVisibility(View.VISIBLE);
                                }
                            }, (diloAdDuration + adRequestDelay) * 1000 + 100);
                        }
                    } catch (Exception e) {


                        // Any exception inside the try, such as an unparsable stored time or a
                        // null interval being unboxed, falls back to playing without an ad.
                        ensureDataUseAllowed(allowed -> playReplay(playerService, replayProgram, allowed));
                    }
                } else {

                    // There is no "ANY" record yet, for example on the first play or after a
                    // "ONCE" record, so one is written and an ad is shown.
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

                    PrefStore.setDiloAdTvReplay(getContext(), "ANY" + "|" + format.format(date));

                    vodWrapper.setVisibility(View.INVISIBLE);
                    TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_REPLAY.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());
                    TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            replayVideoView.setVisibility(View.VISIBLE);
                            vodWrapper.setVisibility(View.VISIBLE);
                        }
                    }, (diloAdDuration + adRequestDelay) * 1000 + 100);
                }
            } else {
                // Any policy value other than NONE, ONCE or ANY shows an ad every time without
                // touching the stored record.
                vodWrapper.setVisibility(View.INVISIBLE);

                TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_REPLAY.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());

                TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        replayVideoView.setVisibility(View.VISIBLE);
                        vodWrapper.setVisibility(View.VISIBLE);
                    }
                }, (diloAdDuration + adRequestDelay) * 1000 + 100);
            }
        }
    }

    /**
     * Plays the URL and title saved in the TBSMainActivity fields, registering for player events
     * first so loading and play state reach this fragment.
     */
    public void runPlayerFromDilo() {
        PlayerService playerService = getPlayerService();
        if(playerService != null && replayVideoView != null) {
            playerService.addListener(this);

            ensureDataUseAllowed(allowed -> playPendingReplay(playerService, allowed));
        }
    }

    @Override
    public void onPlayInfoChanged(
            String playingTitle,
            String playingUrl) {
        // Lets the child list mark the replay that is now playing.
        channelFragment.updateCurrentReplay(playingTitle, playingUrl);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Visible only while loading after a play request; otherwise GONE.
        loadingBar.setVisibility(isLoading && replayStarted ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The child list does not exist until onCreateView, so earlier events are dropped.
        if (channelFragment != null) {
            channelFragment.updatePlayingState(isPlaying);
        }
    }

    @Override
    public void onPlayError(ExoPlaybackException error) {
        Toast.makeText(
                requireContext(),
                R.string.broadcast_error_message,
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLAYER_MODE_CHANGE) {
            // The view is detached first, then the service binds its player back to this view
            // after the full-screen activity had it.
            replayVideoView.setPlayer(null);
            ListUtils.let(
                    getPlayerService(),
                    playerService -> playerService.updatePlayerView(replayVideoView)
            );
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ListUtils.let(
                getPlayerService(),
                playerService -> {
                    // Only VOD playback is stopped; other media types keep playing.
                    if (playerService.isPlaying(MediaType.PLAY_VOD)) {
                        playerService.stop();
                    }
                }
        );
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver = new BroadcastReceiver() {
            // Records isPlaying only when the service is on VOD media.
            private void recordPlayingState(PlayerService playerService) {
                if (playerService.isPlaying(MediaType.PLAY_VOD)) {
                    playingBeforeBackground = playerService.isPlaying();
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction()=="app_became_background"){
                    ListUtils.let(
                            getPlayerService(),
                            service -> recordPlayingState(service)
                    );
                } else if(intent.getAction()=="app_became_foreground"){
                    if (playingBeforeBackground) {
                        // Resumes by setting play-when-ready on the service's player.
                        getPlayerService().player.setPlayWhenReady(true);
                    }
                }
            }
        };


        IntentFilter filter = new IntentFilter();
        filter.addAction("app_became_background");
        filter.addAction("app_became_foreground");
        // Registered here against the fragment's context and unregistered in onDestroy, so the two
        // calls stay paired.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);



        // Notifies the service, if present, through notifyEmptyTitleAndPlayingUrl as soon as the
        // fragment is created.
        ListUtils.let(
                getPlayerService(),
                playerService -> playerService.notifyEmptyTitleAndPlayingUrl()
        );

        // Marks the ad type as TV replay. callDiloTvEnd later switches it to TV_REPLAY_END.
        TBSMainActivity.diloTBSAdType = "TV_REPLAY";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_vod, container, false);

        setupTopBar(view, R.string.replay_vod_activity);

        // These static fields are overwritten each time the view is created.
        vodWrapper = view.findViewById(R.id.vod_wrapper);
        replayLayout = view.findViewById(R.id.layout_video_replay);
        replayVideoView = view.findViewById(R.id.video_view_replay);
        loadingBar = view.findViewById(R.id.progress_vod_loading);

        view.findViewById(R.id.exo_fullscreen_button).setOnClickListener(
                button -> onFullscreenClicked(button)
        );

        // Must run after replayLayout is found; otherwise updateVideoSize returns early and the
        // height is never set.
        setupVideoView();

        AppCompatSpinner programList = view.findViewById(R.id.spinner_program);
        // The adapter is created and stored inside this call, and it must exist before
        // loadPrograms clears it.
        programList.setAdapter(
                programAdapter = new DropDownAdapter<>(
                        container.getContext(),
                        new ArrayList<ProgramSummary>()
                )
        );
        programList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Guards against a position beyond the adapter's current items.
                        if (position < programAdapter.getCount()) {
                            requestProgramFor(programAdapter.getItem(position));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );

        loadPrograms(container.getContext());

        TBSMainActivity.diloTBSAdType = "TV_REPLAY";

        // A new child list is created for each view and installed with replace, so recreating the
        // view does not stack lists.
        channelFragment = ProgramReplayListFragment.newInstance(MediaType.TV_CHANNEL);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_vod_list, channelFragment)
                .commit();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        // Stops player callbacks from reaching a fragment whose views are gone.
        ListUtils.let(
                getPlayerService(),
                playerService -> removeServiceListener(playerService)
        );

        // Detaches the player from the view being destroyed.
        replayVideoView.setPlayer(null);

        super.onDestroyView();
    }

}
