/*
 * Drives the live TV screen: a PlayerView bound to the shared PlayerService, a lower panel that
 * swaps among slogan, comment-list and playlist child fragments, and a comment-writing box. The
 * host calls resumeFragment and pauseFragment to start and stop the screen. On resume, stored ad
 * settings and a time stamp in PrefStore decide whether the stream plays at once or an ad request
 * goes out first. Broadcast info arrives through setBroadcastInfo and is applied on the main
 * looper, which sets the program id used for comments, the playlist, links and sharing. The lower
 * panel expands and collapses through one animated path. The animating flag guards that path, and
 * the expanded flag flips only when the animation ends.
 */
package com.zalmevo.tbs.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.activity.FullVideoActivity;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.activity.TBSNewsActivity;
import com.zalmevo.tbs.config.DiloAdType;
import com.zalmevo.tbs.config.OpStrategy;
import com.zalmevo.tbs.config.PollConfig;
import com.zalmevo.tbs.model.BroadcastInfo;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.network2.RemoteRepository;
import com.zalmevo.tbs.permission.AppConstants;
import com.zalmevo.tbs.permission.ContentType;
import com.zalmevo.tbs.service.PlayerEventListener;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.BackEditText;
import com.zalmevo.tbs.util.FragmentUtils;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import com.google.android.exoplayer2.ExoPlaybackException;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements PlayerEventListener so the PlayerService can push play state, loading state and title
 * changes; playTvWithAd registers this instance with the service before choosing how to start
 * playback.
 */
public class TvFragment extends BaseFragment implements PlayerEventListener {
    /**
     * Static and reassigned in every onCreateView, so getPlayerView and the static accessors
     * always return the view inflated by the most recently created instance.
     */
    public static PlayerView playerView;
    private View playListButton;
    private LinearLayout editTextArea;
    private BackEditText commentEditText;
    private Button writeButton;
    private View playButtonContainer;
    private SloganFragment adFragment;
    private PlaylistFragment playListFragment;
    private CommentFragment commentFragment;
    private BroadcastInfo broadcastInfo;
    private View playerMask;
    private LinearLayout controlLayout;
    private FrameLayout loadingLayout;
    private ImageButton playButton;
    private ProgressBar loadingProgress;
    private TextView playerTitle;
    private TextView recentNewsText;
    private View newsLayout;
    private LinearLayout subButtonsLayout;
    private String shareText;
    private View contentLayout;
    private View playerLayout;
    private LinearLayout underContentLayout;
    private LinearLayout expandControl;
    private ImageView bbsIndicator;
    /**
     * Starts empty and is replaced from broadcast info; it goes into comment posts, the playlist
     * query, the home link and the share text, so those use an empty id until broadcast info has
     * been applied.
     */
    private String programId = "";
    private String programTitle = "";
    /**
     * Mirrors the broadcast's comment-board flag; it decides whether resume restarts comment
     * polling, whether list-area taps expand the panel and which tab the playlist button returns
     * to.
     */
    boolean bbsEnabled = false;
    private boolean playListAvailable = false;
    /**
     * Set only by visibleControl and read back by isTVLandScape.
     */
    private boolean landscape = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        String[] strings = getResources().getStringArray(R.array.channel_array);
        if (PrefStore.isNewBrocasting(getContext(), strings[2])) {
            requestTvBroadInfo();
        }
    }

    public boolean isPlaying() {
        // Returns a constant regardless of the player; the real playing state is read from
        // PlayerService wherever this class needs it.
        return false;
    }

    private void handleCommentResponse(String result) {
        // An "insertYn" of "Y" refreshes the comment list, empties and unfocuses the box, and
        // notifies the listener. Any other value shows the error toast. A null result, bad JSON or
        // a missing key throws and lands in the catch, which shows the invalid-message toast
        // instead.
        try {
            JSONObject jsonObject = new JSONObject(result.trim());
            if (jsonObject.getString("insertYn").equals("Y")) {
                commentFragment.fetchComments();
                commentEditText.setText("");
                commentEditText.clearFocus();
                if (listener != null) {
                    listener.onCommentWrittenPosted();
                }
            } else {
                Toast.makeText(getContext(), R.string.program_comment_error_message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignore) {
            Toast.makeText(getContext(), R.string.program_comment_invalid_message, Toast.LENGTH_LONG).show();
        }
    }

    private void showKeyboard(Context context) {
        // Focus is requested before showSoftInput so the keyboard attaches to the comment box
        // rather than to whatever view held focus.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        commentEditText.requestFocus();
        if (imm != null) {
            imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void setPlayerHeight(int playerHeight, ViewGroup.LayoutParams layoutParams) {
        // The mask's own params are modified in place and then set again, so the mask lays out
        // again at the new height.
        layoutParams.height = playerHeight;
        playerMask.setLayoutParams(layoutParams);
    }

    private void updatePlayerHeight(FragmentActivity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // 16:9 player height for the current screen width
        int playerHeight = (int)((float) displayMetrics.widthPixels / 1.7777778F);

        // For a 1080-pixel-wide display the height truncates to 607 (1080 / 1.7777778 = 607.5).
        // The same value goes to both the player and the mask, so the full-screen tap target
        // exactly covers the video.
        ListUtils.let(playerView.getLayoutParams(), layoutParams -> {
            layoutParams.height = playerHeight;
            playerView.setLayoutParams(layoutParams);
        });

        ListUtils.let(playerMask.getLayoutParams(), layoutParams -> setPlayerHeight(playerHeight, layoutParams));
    }

    private void adjustPlayerSize() {
        // onCreateView calls this only after playerView and playerMask are found; without a player
        // view there is nothing to size.
        if (playerView == null) {
            return;
        }
        ListUtils.let(getActivity(), activity -> updatePlayerHeight(activity));
    }

    /**
     * Defaults to TV_CHANNEL, which the no-arg constructor keeps. It is only used when the slogan
     * fragment is updated with broadcast info.
     */
    private MediaType channelType = MediaType.TV_CHANNEL;

    /**
     * When Android recreates a fragment it uses the no-arg constructor, so a value passed here is
     * not restored and the field falls back to TV_CHANNEL.
     */
    public TvFragment(MediaType channelType) {
        this.channelType = channelType;
    }

    public TvFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        loadingLayout = rootView.findViewById(R.id.layout_tv_load);

        playerView = rootView.findViewById(R.id.player_view);
        // The built-in controller is off; the fragment's own play button and the transparent mask
        // handle all input.
        playerView.setUseController(false);

        playerMask = rootView.findViewById(R.id.view_player_mask);
        playerMask.setOnClickListener(this::openFullScreen);
        // Runs after playerView and playerMask are assigned because it resizes both.
        adjustPlayerSize();
        playButton = rootView.findViewById(R.id.button_play);
        loadingProgress = rootView.findViewById(R.id.progress_tv_loading);

        playButtonContainer = rootView.findViewById(R.id.play_button_container);
        playButton.setOnClickListener(this::onPlayButtonClick);


        playerTitle = rootView.findViewById(R.id.text_player_title);
        subButtonsLayout = rootView.findViewById(R.id.layout_sub_buttons);
        rootView.findViewById(R.id.image_vod).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.image_schedule).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.image_home_link).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.image_share_tv).setOnClickListener(onClickListener);

        contentLayout = rootView.findViewById(R.id.layout_tv_content);
        playerLayout = rootView.findViewById(R.id.layout_tv_player);
        underContentLayout = rootView.findViewById(R.id.layout_under_content);

        expandControl = rootView.findViewById(R.id.layout_expand_control);
        bbsIndicator = rootView.findViewById(R.id.image_bbs_indicate);
        recentNewsText = rootView.findViewById(R.id.text_recent_news_content);
        newsLayout = rootView.findViewById(R.id.layout_news);

        // The headline is read from PrefStore here and again in resumeFragment, so it is refreshed
        // each time the screen returns.
        recentNewsText.setText(PrefStore.getRecentFirstNews(getContext()));
        recentNewsText.setOnClickListener(this::onNewsClick);

        FrameLayout listArea = rootView.findViewById(R.id.layout_list_area);
        listArea.setOnClickListener(this::onListAreaClick);

        editTextArea = rootView.findViewById(R.id.layout_edittext_area);

        writeButton = rootView.findViewById(R.id.btn_bbs_write);

        commentEditText = rootView.findViewById(R.id.edit_bbs);
        // The back key inside the box only drops focus, which routes through onEditFocusChanged
        // instead of leaving the screen.
        commentEditText.setOnBackBtnListener(this::clearEditFocus);
        commentEditText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChanged(v, hasFocus));


        Button regist = rootView.findViewById(R.id.regist_writting);
        regist.setOnClickListener(this::onRegistClick);

        controlLayout = rootView.findViewById(R.id.layout_control_tv);
        playListButton = rootView.findViewById(R.id.btn_play_list);
        playListButton.setOnClickListener(this::onPlayListClick);

        expandControl.setOnClickListener(this::onExpandClick);

        writeButton.setOnClickListener(this::onWriteClick);

        // Raises the write button above overlapping siblings in its parent so it stays tappable
        // over the list area.
        writeButton.bringToFront();

        // Must come last: showTab, called from setupFragments, uses expandControl and
        // bbsIndicator, which are only found above.
        setupFragments();

        return rootView;
    }

    private void clearEditFocus() {
        commentEditText.clearFocus();
    }

    private void hideKeyboard() {
        ListUtils.let(getContext(), context -> hideKeyboard(context));
    }

    private void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
        }
    }

    /**
     * One listener shared by the four sub buttons; it dispatches on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_vod:
                    ListUtils.let(getActivity(), (activity) -> {
                        if (activity instanceof TBSMainActivity) {
                            ((TBSMainActivity) activity).showChildScreen(new ReplayFragment());
                        }
                    });
                    break;
                case R.id.image_schedule:
                    final FragmentActivity activity = getActivity();
                    if (activity instanceof TBSMainActivity) {
                        ((TBSMainActivity) activity).showChildScreen(ProgramScheduleFragment.newInstance(MediaType.TV_CHANNEL));
                    }
                    break;
                case R.id.image_home_link:
                    // Opens the program home page in a browser with the current programId
                    // appended.
                    ListUtils.let(getContext(), this::openHomeLink);
                    break;
                case R.id.image_share_tv:
                    // Sharing does nothing until broadcast info has been received.
                    if (broadcastInfo != null) {
                        share(broadcastInfo);
                    }
                    break;
            }
        }

        private void openHomeLink(Context context) {
            String url = "http://m.broadcaster.example/tv/programesView.do?programId=" + programId;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    };

    private void updatePlayIcon(boolean playing) {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_btn_play);
        }
    }

    private boolean isPlayListVisible() {
        return playListFragment.isVisible();
    }

    public void pauseFragment() {
        // Undoes resumeFragment: keep-screen-on is cleared, comment polling stops, the panel
        // collapses, the selected state is dropped, the keyboard hides and TV playback stops.
        // Without an activity or window it returns before touching anything.
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        commentFragment.cancelPolling();
        collapse();
        setSelectedState(false);
        hideKeyboard();
        pausePlayer();

        playerView.setKeepScreenOn(false);
    }

    private void pausePlayer() {
        PlayerService playerService = getPlayerService();
        // The service is stopped only when it is playing the TV channel, so another channel keeps
        // playing; the view is then detached so the stopped player no longer renders into it.
        if (playerService != null && playerService.getPlayingChannel() == MediaType.TV_CHANNEL) {
            playerService.stop();
            playerView.setPlayer(null);
            Log.d("TvFragment", "pauseTv");
        }
    }

    private void collapse() {
        // Uses performClick so collapsing goes through the same animated toggleCommentArea path; a
        // click that lands mid-animation is ignored.
        if (expanded) {
            expandControl.performClick();
        }
    }

    private void setSelectedState(boolean selected) {
        recentNewsText.setSelected(selected);
        playerTitle.setSelected(selected);
    }

    public void resumeFragment() {
        // Comment polling restarts only when the board is enabled. Playback starts through the ad
        // decision with a retry count of 0. If the playlist is still showing, clicking its button
        // switches back to comments or slogan and toggles the panel.
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (bbsEnabled) {
            commentFragment.startPolling();
        }

        recentNewsText.setText(PrefStore.getRecentFirstNews(getContext()));
        setSelectedState(true);

        playTvWithAd(0);

        TbsApplication.setCurrentScreen(getActivity(), ScreenNames.SCREEN_ON_AIR_TV);

        refreshBannerAd(getView());

        playerView.setKeepScreenOn(true);

        if (isPlayListVisible()) {
            playListButton.performClick();
        }
    }

    /**
     * Ad modes come from diloAdRun. "NONE" plays after the data-use check. "ONCE" plays if the
     * stored stamp contains "ONCE"; otherwise it stamps and requests an ad instead of playing.
     * "ANY" plays while the minutes since the stamp are within the duration; otherwise it
     * re-stamps and requests an ad. Any other value always requests an ad.
     */
    private void playTvWithAd(int tryCount){

        PlayerService playerService = getPlayerService();
        if(playerService != null && playerView != null) {
            playerService.addListener(this);

            TBSMainActivity.diloTBSAdType = "TV_ONAIR";

            DiloAdType diloAdType = PrefStore.getDiloAdType(TbsApplication.getAppContext());

            String diloAdRun = diloAdType.getTvOnair().getDiloAdRun();
            String diloTvOnAir = PrefStore.getDiloAdTvOnAir(this.getContext());

            Long durationTime = diloAdType.getTvOnair().getDuration();
            diloAdType.getTvOnair().getDiloAdDuration();
            diloAdType.getTvOnair().getAdRequestDelay();

            if(diloAdRun.equals("NONE")) {
                ensureDataUseAllowed((isConfirm) -> playerService.playTv(playerView));
            }else if(diloAdRun.equals("ONCE")) {
                if(diloTvOnAir.indexOf("ONCE") > -1) {
                    ensureDataUseAllowed((isConfirm) -> playerService.playTv(playerView));
                }else {
                    Date  mDate = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleNowDate = new SimpleDateFormat("HHmm");

                    // The stamp is written before the ad request, so every later resume takes the
                    // direct-play branch while the stored value still contains "ONCE".
                    PrefStore.setDiloAdTvOnAir(this.getContext(),"ONCE|"+simpleNowDate.format(mDate));

                    TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_ONAIR.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());
                }
            }else if(diloAdRun.equals("ANY")) {
                if(diloTvOnAir.indexOf("ANY") > -1) {
                    // stored value is "ANY|yyyyMMddHHmm" of the last ad request
                    String lastSaveTime = diloTvOnAir.split("\\|")[1];

                    Date  mDate = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleNowDate = new SimpleDateFormat("yyyyMMddHHmm");

                    String nowTime = simpleNowDate.format(mDate);
                    try {
                        // The stored part and the current time are parsed with the same pattern,
                        // so both carry full date and minute.
                        Date lastSaveDate = simpleNowDate.parse(lastSaveTime);
                        Date nowDate = simpleNowDate.parse(nowTime);

                        long diff = nowDate.getTime() - lastSaveDate.getTime();
                        // Both times are parsed with their date, so the difference is the minutes
                        // between them. Example: last 1330 and now 1345 give 15 minutes, which
                        // with a duration of 30 plays directly; now 1415 gives 45, which triggers
                        // a new ad request and a new stamp. Across midnight, for example 2350 then
                        // 0010 the next day, the difference is 20.
                        if(TimeUnit.MILLISECONDS.toMinutes(diff) <= durationTime){
                            ensureDataUseAllowed((isConfirm) -> playerService.playTv(playerView));
                        }else {

                            // Re-stamping to now makes the next duration window count from this ad
                            // request.
                            PrefStore.setDiloAdTvOnAir(this.getContext(),"ANY|"+simpleNowDate.format(mDate));
                            TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_ONAIR.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());
                        }
                    } catch (Exception e) {
                        // A stamp that fails to parse falls back to direct playback and leaves the
                        // stored stamp unchanged.
                        ensureDataUseAllowed((isConfirm) -> playerService.playTv(playerView));
                    }
                }else {
                    Date  mDate = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleNowDate = new SimpleDateFormat("yyyyMMddHHmm");

                    PrefStore.setDiloAdTvOnAir(this.getContext(),"ANY|"+simpleNowDate.format(mDate));
                    TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_ONAIR.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());
                }
            }else {
                // No stamp is stored on this path, so each resume sends a new ad request.
                TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.TV_ONAIR.toString(), playerService.getPlayingTitle(), playerService.getPlayingUrl());
            }
        }else {
            // tryCount starts at 0 from resumeFragment, so this allows up to three attempts in total,
            // 500 ms apart, when the service or view is not ready yet.
            if(tryCount < 2) {
                // Posted on the base class's handler. Counts go 0, then 1, then 2; at 2 the guard
                // stops further rescheduling.
                super.handler.postDelayed(() -> retryPlayTv(tryCount), 500L);
            }
        }
    }

    /**
     * Each hop adds one to the count the lambda captured, so successive attempts see increasing
     * values.
     */
    private void retryPlayTv(int tryCount) {
        playTvWithAd(tryCount + 1);
    }

    private void resumePlayer() {
        // With TV loaded: if it is stopped, TV is started into the view; if it is playing, the
        // view is only rebound through updatePlayerView. The view is detached first in both cases.
        // With another channel loaded, that channel is paused or resumed instead. Used by the play
        // button and after returning from full screen.
        PlayerService playerService = getPlayerService();
        if (playerService != null) {
            if (playerService.getPlayingChannel() == MediaType.TV_CHANNEL) {
                Log.d("TvFragment", "resumeTv: " + playerService.isPlaying());
                if(!playerService.isPlaying()) {
                    playerView.setPlayer(null);
                    playerService.playTv(playerView);
                }else {
                    playerView.setPlayer(null);
                    playerService.updatePlayerView(playerView);
                }
            } else {
                playerService.pauseOrResume();
            }
        }

        playerView.setKeepScreenOn(true);
    }

    private void showTab(ContentType contentType, boolean forced) {
        // An unforced call does nothing while the comment or playlist tab is visible or the
        // fragment is detached, so automatic updates never pull the user off those tabs. A forced
        // call always switches tabs.
        if (!forced && (commentFragment.isVisible() || playListFragment.isVisible() || !isAdded())) {
            return;
        }

        boolean viewComments = contentType != ContentType.SLOGAN;
        Fragment fragment;
        switch (contentType) {
            case COMMENT:
                fragment = commentFragment;
                break;
            case PLAY_LIST:
                fragment = playListFragment;
                // The playlist is refreshed on every switch to its tab, using the current
                // programId, the fixed channel code and the broadcast title, or an empty title
                // before broadcast info arrives.
                playListFragment.updateData(programId, "CH_B", broadcastInfo != null ? broadcastInfo.getTitle() : "");
                break;
            case SLOGAN:
            default:
                fragment = adFragment;
        }

        // Exactly the chosen fragment is shown and the other two are hidden; all three must
        // already be added to the child manager by setupFragments.
        Fragment[] fragmentArray = {adFragment, commentFragment, playListFragment};

        if (isAdded()) {
            FragmentManager fm = getChildFragmentManager();
            for (Fragment viewFragment : fragmentArray) {
                if (viewFragment == fragment) {
                    FragmentUtils.showFragment(fm, viewFragment);
                } else {
                    FragmentUtils.hideFragment(fm, viewFragment);
                }
            }
        }

        // The expand control and its indicator are active only on the comment and playlist tabs.
        expandControl.setEnabled(viewComments);
        bbsIndicator.setVisibility(viewComments ? View.VISIBLE : View.GONE);
    }

    private void setupFragments() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Width over height picks the slogan variant. For example, 1080x1920 gives 0.5625 and
        // loads "TS", while 1080x2340 gives about 0.46 and loads "TL".
        float aspectRatio = (float)metrics.widthPixels / metrics.heightPixels;

        adFragment = SloganFragment.newInstance(true);
        if (aspectRatio > 0.55f) {
            adFragment.updateAdvertisement("TS");
        } else {
            adFragment.updateAdvertisement("TL");
        }

        commentFragment = CommentFragment.newInstance(MediaType.TV_CHANNEL);
        // Touches reported by the comment list are handled by handleBack, which can expand the
        // panel or drop the edit box's focus.
        commentFragment.setTouchListener(this::handleBack);

        playListFragment = PlaylistFragment.newInstance("", "", "");

        if (isAdded()) {
            // All three children are added to the same container in one transaction; showTab then
            // shows or hides them individually.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_list_area, adFragment)
                    .add(R.id.layout_list_area, commentFragment)
                    .add(R.id.layout_list_area, playListFragment)
                    .commit();
        }

        // Forced, so the slogan tab shows first even before any broadcast info exists.
        showTab(ContentType.SLOGAN, true);

        if (commentFragment != null) {
            commentFragment.setCommentListExpanded(true, bbsEnabled);
        }
    }


    private boolean handleBack() {
        // Returns true when the event was consumed. If the box had focus, it loses focus.
        // Otherwise a collapsed panel is expanded through performClick, which returns true because
        // expandControl has a click listener. An already expanded panel returns false.
        hideKeyboard();
        if (commentEditText.hasFocus()) {
            commentEditText.clearFocus();
            hideKeyboard();
            return true;
        }

        if (!expanded) {
            return expandControl.performClick();
        } else {
            return false;
        }
    }

    private void updatePlayInfo(String playingTitle, String playingUrl) {
        // Visibility changes apply only while a fragment tagged with ReplayFragment's simple class
        // name is in the parent manager; otherwise nothing changes. An empty title hides the
        // title, and an empty url hides the play button container.
        if(getFragmentManager() == null){
            return;
        }
        boolean isWatching = (getFragmentManager().findFragmentByTag(ReplayFragment.class.getSimpleName()) != null);
        if(!isWatching) return;

        playerTitle.setVisibility(playingTitle.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        playButtonContainer.setVisibility(playingUrl.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        playListButton.setVisibility(broadcastInfo != null && broadcastInfo.isPlayListAvailable() ? View.VISIBLE : View.INVISIBLE);
    }

    public static PlayerView getPlayerView() {
        return playerView;
    }

    private void onListAreaClick(View v) {
        // A tap on the list area only expands, and only when the panel is collapsed and comments
        // are enabled.
        if (!expanded && bbsEnabled) {
            expandControl.performClick();
        }
    }

    private void onEditFocusChanged(View v, boolean hasFocus) {
        // When requireLogin() returns false, focus is cleared with this listener detached so that
        // clearing focus does not re-enter this method. The listener is then reattached. Gaining
        // focus while logged in sets TBSMainActivity.isMainShow and opens the keyboard.
        if (!requireLogin()) {
            View.OnFocusChangeListener listener = commentEditText.getOnFocusChangeListener();
            commentEditText.setOnFocusChangeListener(null);
            v.clearFocus();
            commentEditText.setOnFocusChangeListener(listener);
            return;
        }
        if (hasFocus) {
            TBSMainActivity.isMainShow = true;
            openKeyboard();
        }
    }

    public void setComment(String rawComment) {
        commentEditText.setText(rawComment);
    }

    private void openKeyboard() {
        ListUtils.let(getContext(), this::showKeyboard);
    }

    private void onNewsClick(View v) {
        ListUtils.let(getActivity(), (activity) -> {
            if (activity instanceof TBSMainActivity) {
                TBSNewsActivity.runActivity(activity);
            }
        });
    }

    private void onWriteClick(View v) {
        // Forces the comment tab and then expands only if the panel is collapsed, so repeated taps
        // do not collapse it.
        showTab(ContentType.COMMENT, true);
        expand();
    }

    private void onRegistClick(View v) {
        registBbsContent();
    }

    private void onPlayListClick(View v) {
        // When the playlist is visible, the tab returns to comments or slogan, the edit area comes
        // back if the panel is expanded, and the panel toggles. When it is not visible, the
        // playlist shows, the edit area hides and the panel expands if it is collapsed.
        if (isPlayListVisible()) {
            showTab(bbsEnabled ? ContentType.COMMENT : ContentType.SLOGAN, true);
            if (expanded) {
                editTextArea.setVisibility(View.VISIBLE);
            }
            toggleUnderContent();
        } else {
            showTab(ContentType.PLAY_LIST, true);
            editTextArea.setVisibility(View.GONE);
            expand();
        }
    }

    private void onExpandClick(View v) {
        toggleCommentArea();
    }

    private void onPlayButtonClick(View v) {
        togglePlayback();
    }

    /**
     * Still holds the old state while an animation runs, because only toggleExpand flips it, at
     * the animation's end.
     */
    boolean expanded = false;

    private void toggleExpand() {
        // Runs as the animator's end callback. It flips the state, shows the edit area only when
        // expanded with the playlist hidden, and turns the indicator 180 degrees when expanded. It
        // then pins the panel's top to the parent (1) or below the player (-1), and releases the
        // animation guard.
        expanded = !expanded;

        editTextArea.setVisibility(!isPlayListVisible() && expanded ? View.VISIBLE : View.GONE);
        bbsIndicator.setRotation(expanded ? 180.0f : 0.0f);

        commentFragment.scrollToTop();
        setUnderContentHeight(expanded ? 1 : -1);
        animating = false;
    }

    private boolean animating = false;

    private void expand() {
        if (!expanded) {
            expandControl.performClick();
        }
    }

    private void toggleUnderContent() {
        // The panel slides between the content height minus the player height and the full content
        // height; for example, content 1800 and player 600 slide between 1200 and 1800. The local
        // expanded shadows the field, so this.expanded is used for the current state.
        int collapsed =  contentLayout.getHeight() - playerLayout.getHeight();
        int expanded = contentLayout.getHeight();
        Runnable runnable = this::toggleExpand;
        Animator animator;

        if (this.expanded) {
            animator = AppUtilsKt.getHeightSlideAnimator(underContentLayout, expanded, collapsed, runnable);
            editTextArea.setVisibility(View.GONE);
        } else {
            animator = AppUtilsKt.getHeightSlideAnimator(underContentLayout, collapsed, expanded, runnable);
        }

        // Clears both top constraints, so the animator's height alone drives the panel while it
        // slides.
        setUnderContentHeight(0);
        animator.start();
        // This is set after start(); toggleExpand clears it when the animation ends, and
        // toggleCommentArea ignores clicks until then.
        animating = true;
    }

    private void toggleCommentArea() {
        // While an animation runs, clicks are dropped. With the playlist tab showing, a click goes
        // through the playlist button, which also restores the other tab. Otherwise the panel
        // simply toggles.
        if (animating) {
            // Avoid double-toggling
        } else if (playListFragment.isVisible()) {
            if (isPlayListVisible()) {
                playListButton.performClick();
            }
        } else {
            toggleUnderContent();
        }
    }

    private void togglePlayback() {
        PlayerService playerService = getPlayerService();
        // Taps are ignored while the service's title equals the ad-in-progress string, so an ad
        // can be neither paused nor restarted; otherwise a playing stream pauses and a stopped one
        // resumes through resumePlayer.
        if (playerService != null && !playerService.getPlayingTitle().equals(getString(R.string.txt_dilo_ad_ing))) {
            if (playerService.isPlaying()) {
                ListUtils.let(getPlayerService(), PlayerService::pause);
            } else {
                resumePlayer();
            }
        }
    }

    /**
     * The argument selects a state. -1 sets height 0 (match constraints) with the top below the
     * player. 1 sets height 0 with the top pinned to the parent. 0 keeps the current height and
     * sets no top constraint, leaving the height to the animator.
     */
    private void setUnderContentHeight(int collapsed) {
        ViewGroup.LayoutParams layoutParams = underContentLayout.getLayoutParams();

        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            layoutParams.height = collapsed == 0 ? layoutParams.height : 0;
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParams;
            // Exactly one top constraint is active for each state.
            constraintParams.topToBottom = collapsed < 0 ? playerLayout.getId() : ConstraintLayout.LayoutParams.UNSET;
            constraintParams.topToTop = collapsed <= 0 ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
            underContentLayout.setLayoutParams(layoutParams);
        }
    }

    public void registBbsContent() {
        // Returns when requireLogin() is false. Length is checked in chars: 349 is accepted and
        // 350 is rejected. Accepted text triggers a block-user query, and the keyboard hides at
        // once without waiting for its reply; a query error is only printed.
        if (!requireLogin()) {
            return;
        }

        String rawComment = commentEditText.getText().toString();
        if (rawComment.length() == 0) {
            Toast.makeText(getContext(), getString(R.string.bbs_content_empty_message), Toast.LENGTH_LONG).show();
            commentEditText.requestFocus();
        } else if (rawComment.length() >= 350) {
            Toast.makeText(getContext(), getString(R.string.bbs_content_long_message), Toast.LENGTH_LONG).show();
            commentEditText.requestFocus();
        } else {
            RemoteRepository.queryBlockUser(getContext(), result -> handleBlockResponse(rawComment, result), Throwable::printStackTrace);
            hideKeyboard();
        }
    }

    private void handleBlockResponse(String rawComment, String result) {
        // Posting is skipped only when "block" is "true", all four text fields are non-empty and
        // userClass is "1140" or "1160". For "1140", a blockCount above 1 picks the warning text.
        // For "1160", the message omits the end date. Bad JSON or a missing key falls through to
        // posting.
        try {
            JSONObject jsonObject = new JSONObject(result.trim());
            if ("true".equals(jsonObject.getString("block"))) {
                String reson = jsonObject.getString("reson");
                String startDate = jsonObject.getString("startDate");
                String endDate = jsonObject.getString("endDate");
                String userClass = jsonObject.getString("userClass");
                int blockCount = jsonObject.getInt("blockCount");

                if (!TextUtils.isEmpty(reson) && !TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate) && !TextUtils.isEmpty(userClass)) {
                    if ("1140".equals(userClass)) {
                        if(blockCount > 1) {
                            showAlert(getString(R.string.bbs_content_user_block_warning, startDate, reson, endDate), Gravity.START);
                        }else {
                            showAlert(getString(R.string.bbs_content_user_block, startDate, reson, endDate), Gravity.START);
                        }
                        return;
                    } else if ("1160".equals(userClass)) { // 영구 제재
                        showAlert(getString(R.string.bbs_content_user_block_forever, startDate, reson), Gravity.START);
                        return;
                    }
                }
            }
        } catch (Exception ignore) {}
        postComment(rawComment);
    }

    private void postComment(String rawComment) {
        // Posts with the current programId; the server reply goes to handleCommentResponse, and
        // request errors are only printed.
        RemoteRepository.postComment(getContext(), MediaType.TV_CHANNEL, rawComment, programId,
                response -> handleCommentResponse(response),
                Throwable::printStackTrace);
    }

    public int getYOfNewsView() {
        // Returns the screen y of the news row's top edge, taken from getLocationOnScreen.
        int[] location = new int[2];
        newsLayout.getLocationOnScreen(location);
        return location[1];
    }

    private void adJustFetchCommentPolling() {
        // Returns without broadcast info, a comment fragment or a stored strategy; Gson returns
        // null for a missing stored string. If the title contains any configured substring, the
        // configured interval is used; for example, the substring "Live" matches "Morning Live".
        // Otherwise the comment fragment's default interval is used.
        if (broadcastInfo == null || commentFragment == null) return;

        String title = broadcastInfo.getTitle();
        Gson gson = new Gson();
        OpStrategy opStrategy = gson.fromJson(PrefStore.getOpStrategy(getContext()), OpStrategy.class);

        if (opStrategy == null) {
            return;
        }

        PollConfig pollConfig = opStrategy.getPoll_config();
        boolean isCustom = false;
        for(String match : pollConfig.getProgram_title()) {
            if(title != null && title.contains(match)) {
                isCustom = true;
                break;
            }
        }

        if(isCustom) {
            commentFragment.adJustFetchCommentPolling(pollConfig.getInterval_in_sec());
        }else {
            commentFragment.adJustFetchCommentPolling(CommentFragment.FETCH_INTERVAL_IN_SECS);
        }
    }

    public void setBroadcastInfo(BroadcastInfo broadcastInfo) {
        // The info is always stored but only applied when isViewInLayout() returns true; the
        // handler then applies it on the main thread.
        this.broadcastInfo = broadcastInfo;

        if (isViewInLayout()) {
            broadcastHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs on the main looper, so views are touched on the UI thread whichever thread called
     * setBroadcastInfo. It returns at once when the fragment is not added.
     */
    private Handler broadcastHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (!isAdded()) {
                return false;
            }

            programId = broadcastInfo.getBroadcastId();
            programTitle = broadcastInfo.getTitle();
            TBSMainActivity.diloAdPgmId = programId;
            TBSMainActivity.diloAdSendTitle = programTitle;

            // The service's title is replaced only while it is playing the TV channel.
            ListUtils.let(getPlayerService(), (playerService) -> {
                if (playerService.isPlaying(MediaType.TV_CHANNEL)) {
                    playerService.setPlayingTitle(programTitle);
                }
            });
            adFragment.updateSlogan(broadcastInfo, channelType);

            broadcastInfo.getImageUrl();

            // Computed before the fields are overwritten. A change in comment or playlist
            // availability forces the tab switch below; otherwise a visible comment or playlist
            // tab is left alone.
            boolean bbsChanged = bbsEnabled != broadcastInfo.isBbsEnable() ||
                    playListAvailable != broadcastInfo.isPlayListAvailable();

            shareText = broadcastInfo.getShareText();
            bbsEnabled = broadcastInfo.isBbsEnable();
            playListAvailable = broadcastInfo.isPlayListAvailable();

            // The comment fragment gets the program id only when comments are enabled; otherwise
            // the panel collapses first.
            if (bbsEnabled) {
                commentFragment.setProgramId(programId, Boolean.TRUE);
            } else {
                collapse();
                commentFragment.setProgramId(null, bbsEnabled); // when bbsEnabled is false, it should be null
            }
            adJustFetchCommentPolling();
            writeButton.setVisibility(bbsEnabled ? View.VISIBLE : View.GONE);
            writeButton.setEnabled(bbsEnabled);

            playListButton.setVisibility(broadcastInfo.isPlayListAvailable() ? View.VISIBLE : View.INVISIBLE);
            playListButton.setEnabled(broadcastInfo.isPlayListAvailable());

            // Tab priority is comments, then playlist, then slogan; for example, comments off with
            // the playlist on selects the playlist tab.
            showTab(bbsEnabled ? ContentType.COMMENT : broadcastInfo.isPlayListAvailable() ? ContentType.PLAY_LIST : ContentType.SLOGAN, bbsChanged);

            setSelectedState(true);
            return false;
        }
    });

    @Override
    public void onPlayError(ExoPlaybackException error) {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Swaps the play button between its pause and play icons.
        updatePlayIcon(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean showLoading){
        // Loading shows the overlay and spinner and hides the play button; finishing reverses all
        // three.
        loadingLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        loadingProgress.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        playButton.setVisibility(showLoading  ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPlayInfoChanged(String playingTitle, String playingUrl){
        // Null values are ignored. The title text is set even when updatePlayInfo returned early
        // without changing visibility.
        if (playingTitle == null || playingUrl == null) {
            return;
        }
        updatePlayInfo(playingTitle, playingUrl);
        playerTitle.setText(playingTitle);
    }

    private void openFullScreen(View v) {
        // The service is put into full-screen mode before the activity starts. The result comes
        // back to onActivityResult with REQUEST_CODE_TV, which rebinds the player here.
        ListUtils.let(getPlayerService(), ps -> ps.setFullScreenMode(true));
        startActivityForResult(new Intent(v.getContext(), FullVideoActivity.class), FullVideoActivity.REQUEST_CODE_TV);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // for screen landscape
    public boolean isTVLandScape() {
        return landscape;
    }

    public void visibleControl(boolean visible) {
        // True hides the control bar, sub buttons, lower panel and status bar; false restores all
        // four. The flag is kept for isTVLandScape.
        landscape = visible;
        if (visible) {
            // if landscape, then set channel layout's visibility
            controlLayout.setVisibility(View.GONE);
            subButtonsLayout.setVisibility(View.GONE);
            underContentLayout.setVisibility(View.GONE);
            AppUtilsKt.hideStatusBar(getActivity());
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            subButtonsLayout.setVisibility(View.VISIBLE);
            underContentLayout.setVisibility(View.VISIBLE);
            AppUtilsKt.showStatusBar(getActivity());
        }
    }

    public void setActivityOrientation() {
        if (getActivity() == null) return;
        // Sensor landscape switches to portrait, and any other requested orientation, including
        // unspecified, switches to sensor landscape.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public void share(BroadcastInfo item) {
        // The Handler is bound to the calling thread's looper, so the message is built when the
        // posted runnable runs, using programId at that moment. Title, program home link and app
        // link are joined with line breaks, and the same text goes into both the plain and HTML
        // extras of a chooser.
        Handler mHandler = new Handler();
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String programUrl = "http://m.broadcaster.example/tv/programesView.do?programId=" + programId;
                    String channelAppLink = item.getShareText();
                    String sharePgmTitle = item.getTitle();

                    String shareMsg = sharePgmTitle + "\n\n- " + getString(R.string.share_program_home) + " : " + programUrl + "\n- " + getString(R.string.share_app_link) + " : "+ channelAppLink;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                    sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, shareMsg);
                    Intent shareIntent = Intent.createChooser(sendIntent, "Broadcaster");
                    startActivity(shareIntent);
                }
            });
            new Handler().post(new Runnable() {
                @Override public void run() {
                }
            });
        } catch (Exception e) {
        }
    }

    private void requestTvBroadInfo(){
        // Sends a GET with fixed method, request id, channel and line parameters.
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "appController");
        params.put("reqId" , "CBG001S");

        params.put("channel", "CH_B");
        params.put("line","5");

        HttpRequests.httpGetRequest(getContext(), "https://broadcaster.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void success(String data) {
                // Only a non-null reply longer than 10 chars is cached in PrefStore; anything else
                // calls fail(), which does nothing.
                if(data != null && data.length() > 10) {
                    PrefStore.setTVBroadInfo(getContext(), data);
                }else {
                    fail();
                }
            }

            @Override
            public void fail() {

            }
        }, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The player is rebound after full screen whatever the result code.
        if (requestCode == FullVideoActivity.REQUEST_CODE_TV) {
            resumePlayer();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
