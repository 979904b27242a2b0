/*
 * Shows the live-program screen for the FM or EFM channel: program title, time and image, a play
 * button tied to PlayerService, a seek bar for on-demand playback, and a lower area that switches
 * among slogan, comment and playlist child fragments. New program data comes in through
 * setBroadcastInfo, which posts to broadcastHandler on the main looper. That handler refreshes the
 * views, comment polling and the visible child. The comment area grows and shrinks through clicks
 * on expandControlLayout, which run a height animation whose end callback flips listExpanded. On
 * resume, scheduleAdRequest waits for the player service and then checkDiloAd either plays the
 * radio or requests an ad based on a stored run record.
 */
package com.zalmevo.tbs.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.activity.TBSNewsActivity;
import com.zalmevo.tbs.config.DiloAdInfo;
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
 * Acts as a PlayerEventListener once checkDiloAd registers it with the service; the callbacks
 * drive the play icon, loading spinner, player title and progress ticker.
 */
public class FmRadioFragment extends BaseFragment implements PlayerEventListener {
    /**
     * Selects the station name checked in onAttach, the news text, the channel code sent to the
     * playlist ("CH_A" or "CH_E") and the EFM channel image. The no-arg constructor keeps this FM
     * default.
     */
    private MediaType channel = MediaType.FM_CHANNEL;
    private TextView programTitleText;
    private TextView programTimeText;
    private ImageButton playButton;
    private TextView playerTitleText;
    private ProgressBar loadingProgressBar;
    private ImageView programImage;
    private Button bbsWriteButton;
    private SeekBar progressSeekBar;
    /**
     * Set from each BroadcastInfo in broadcastHandler and pushed to the player as its title while
     * FM is playing.
     */
    private String broadcastTitle = "";
    private LinearLayout underContentLayout;
    private View listAreaView;
    private TextView recentNewsText;
    private LinearLayout expandControlLayout;
    private ImageView bbsIndicatorImage;
    private BackEditText bbsEditText;
    private LinearLayout editTextArea;
    /**
     * Current program id used by the home link, the share text, comment posting and the playlist;
     * it stays empty until the first BroadcastInfo is handled.
     */
    private String broadcastId = "";
    /**
     * Last image URL handed to Glide, so the same program image is not loaded again on every
     * broadcast update.
     */
    private String imageUrl = "";
    private SloganFragment sloganFragment;
    private CommentFragment commentFragment;
    private PlaylistFragment playListFragment;

    private ImageButton playlistButton;
    private ViewGroup playerControllerContainer;
    private TextView startTimeText;
    private TextView endTimeText;
    private View newsView;
    private View radioContentView;
    /**
     * Flipped only in onExpandAnimationEnd, so it describes the area after an animation finishes,
     * not while it runs.
     */
    boolean listExpanded = false;
    /**
     * Kept with playListAvailable so broadcastHandler can tell whether either flag changed and
     * force a new child screen.
     */
    boolean bbsEnabled = false;
    private BroadcastInfo broadcastInfo;
    private String shareText;
    private boolean playListAvailable = false;
    Handler progressHandler = new Handler();
    /**
     * Ticks every 100 ms while the service reports playing. It refreshes position, duration and
     * both time labels from the player, and stops rescheduling itself as soon as the service is
     * missing or paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            PlayerService playerService = getPlayerService();
            if (playerService != null && playerService.isPlaying()) {
                long currentPosition = playerService.player.getCurrentPosition();
                progressSeekBar.setProgress((int) currentPosition);
                startTimeText.setText(formatTime(currentPosition));
                progressSeekBar.setMax((int) playerService.player.getDuration());
                endTimeText.setText(formatTime((int) playerService.player.getDuration()));
                // Removing pending callbacks before posting keeps at most one tick queued, even
                // when updateProgressTimer has also posted one.
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * One listener shared by the aod, schedule, home-link, playlist and share views; the view id
     * selects the action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_aod:
                    ListUtils.let(getActivity(), activity -> {
                        if (activity instanceof TBSMainActivity) {
                            ((TBSMainActivity) activity).showChildScreen(AodPodcastFragment.createInstance(0));
                        }
                    });
                    break;
                case R.id.image_schedule:
                    FragmentActivity activity = getActivity();
                    if (activity instanceof TBSMainActivity) {
                        ((TBSMainActivity) activity).showChildScreen(ProgramScheduleFragment.newInstance(MediaType.FM_CHANNEL));
                    }
                    break;
                case R.id.image_home_link:
                    // Uses whatever broadcastId holds at click time, so before any program data
                    // arrives the id part is empty.
                    String homeUrl = "http://m.radio.example/fm/programesView.do?programId=" + broadcastId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homeUrl));
                    requireContext().startActivity(intent);
                    break;
                case R.id.image_playlist:
                    // While the playlist is showing, a click goes back to comments (if the board
                    // is enabled) or the slogan, then animateContentHeight toggles the height,
                    // which shrinks the area when it is expanded.
                    if (isPlayListShowing()) {
                        showContentScreen(bbsEnabled ? ContentType.COMMENT : ContentType.SLOGAN, true);
                        if (listExpanded) {
                            editTextArea.setVisibility(View.VISIBLE);
                        }
                        animateContentHeight();
                    } else {
                        // Otherwise the playlist is shown with the input row hidden, and the area
                        // is expanded if it is not already.
                        showContentScreen(ContentType.PLAY_LIST, true);
                        editTextArea.setVisibility(View.GONE);
                        expandCommentArea();
                    }
                    break;
                case R.id.btn_sharing:
                    String message = null;
                    switch (channel) {
                        case FM_CHANNEL:
                            message = getString(R.string.tbs_introduce_message) + "\nFM : " + broadcastTitle + "\n" + shareText;
                            break;
                        case EFM_CHANNEL:
                            message = getString(R.string.tbs_introduce_message) + "\nEFM : " + broadcastTitle + "\n" + shareText;
                            break;
                    }

                    // The share sheet is built only from broadcastInfo, so nothing happens before
                    // the first program data is set.
                    if (broadcastInfo != null) share(broadcastInfo);
                    break;
            }
        }
    };


    /**
     * Runs on the main looper whatever thread setBroadcastInfo was called from. It reads the
     * broadcastInfo field when the message is handled, so the latest value set wins and the
     * message itself is ignored. Returning false marks the message as not consumed.
     */
    private Handler broadcastHandler = new Handler(Looper.getMainLooper(), msg -> {
        broadcastId = broadcastInfo.getBroadcastId();
        broadcastTitle = broadcastInfo.getTitle();
        String broadcastTime = AppUtilsKt.formatBroadCastStartEndTime(broadcastInfo.getStartTime(), broadcastInfo.getEndTime());

        programTitleText.setText(broadcastTitle);
        // Static fields on TBSMainActivity hold the current program id and title for later ad
        // requests.
        TBSMainActivity.diloAdPgmId = broadcastId;
        TBSMainActivity.diloAdSendTitle = broadcastTitle;
        programTimeText.setText(broadcastTime);

        // FM 재생 중이면 재생 제목을 갱신한다.
        ListUtils.let(getPlayerService(), playerService -> {
            // The title is replaced only while FM is the playing channel, so on-demand or other
            // playback keeps its own title.
            if (playerService.isPlaying(MediaType.FM_CHANNEL)) {
                playerService.setPlayingTitle(broadcastTitle);
            }
        });

        sloganFragment.updateSlogan(broadcastInfo, channel);
        // Rewrites the image path segment before validation; for example ".../appFM/a.png" becomes
        // ".../appimages/renew_fm/a.png".
        String broadImageUrl = broadcastInfo.getImageUrl().replace("/appFM/", "/appimages/renew_fm/");
        // 유효한 주소이면 가져온다.
        if (URLUtil.isValidUrl(broadImageUrl)) {
            Log.e("broadImageUrl", broadImageUrl);
            // The default image is set first so the previous program's picture is not shown while
            // Glide loads the new one; loading is skipped when the fragment has no context.
            if (!broadImageUrl.equals(imageUrl) && getContext() != null) {
                programImage.setImageResource(R.drawable.img_progdefault);
                Glide.with(getContext())
                        .load(broadImageUrl)
                        .placeholder(R.drawable.img_progdefault)
                        .error(R.drawable.img_progdefault).into(programImage);
                programImage.refreshDrawableState();
                imageUrl = broadImageUrl;
            }
        } else programImage.setImageResource(R.drawable.img_progdefault);

        shareText = broadcastInfo.getShareText();

        // taskChanged is true only when the board or playlist flag differs from the previous
        // program. Without it, showContentScreen leaves a visible comment or playlist child as it
        // is.
        boolean taskChanged = bbsEnabled != broadcastInfo.isBbsEnable() || playListAvailable != broadcastInfo.isPlayListAvailable();
        bbsEnabled = broadcastInfo.isBbsEnable();
        playListAvailable = broadcastInfo.isPlayListAvailable();
        // With the board disabled, the area is collapsed and the expand control disabled before
        // the comment fragment gets a null program id.
        if (bbsEnabled) {
            commentFragment.setProgramId(broadcastId, true);
        } else {
            collapseCommentArea();
            expandControlLayout.setEnabled(false);
            commentFragment.setProgramId(null, bbsEnabled);
        }

        updatePollInterval();

        bbsWriteButton.setVisibility(bbsEnabled ? View.VISIBLE : View.INVISIBLE);
        bbsWriteButton.setEnabled(bbsEnabled);
        // The playlist button follows the same rule as displayPlayerBar: hidden while the
        // on-demand player bar is visible.
        boolean visible = playerControllerContainer.getVisibility() != View.VISIBLE && broadcastInfo.isPlayListAvailable();
        playlistButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Priority for the lower area is comments when the board is enabled, else the playlist
        // when available, else the slogan.
        showContentScreen(bbsEnabled ? ContentType.COMMENT : (broadcastInfo.isPlayListAvailable() ? ContentType.PLAY_LIST : ContentType.SLOGAN), taskChanged);

        setSelectedState(true);
        return false;
    });


    public FmRadioFragment() {
        // Required empty public constructor
    }

    /**
     * A null media type falls back to FM_CHANNEL.
     */
    public FmRadioFragment(MediaType mediaType) {
        this.channel = mediaType == null ? MediaType.FM_CHANNEL : mediaType;

    }

    /**
     * Picks the station name from channel_array (index 0 for FM, 1 otherwise). When PrefStore
     * reports a new broadcast, it fetches that channel's info, which is only saved to preferences
     * and not applied to the views here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String[] stations = getResources().getStringArray(R.array.channel_array);
        boolean isNew = PrefStore.isNewBrocasting(getContext(), channel == MediaType.FM_CHANNEL ? stations[0] : stations[1]);

        if (isNew) {
            if (channel == MediaType.FM_CHANNEL) loadFmBroadInfo();
            else loadEfmBroadInfo();
        }

    }

    /**
     * Guards toggleCommentArea so a second toggle is ignored until onExpandAnimationEnd clears it.
     */
    private boolean animating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here: expandControlLayout and bbsIndicatorImage must be found before
     * setupFragments, because it calls showContentScreen, and playlistButton and the player
     * container must be found before the final displayPlayerBar call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        LinearLayout radioContent = (LinearLayout) inflater.inflate(R.layout.fragment_fm, container, false);

        programImage = radioContent.findViewById(R.id.image_program);
        programTitleText = radioContent.findViewById(R.id.text_program_title);
        programTimeText = radioContent.findViewById(R.id.text_program_time);
        playButton = radioContent.findViewById(R.id.button_play);
        playButton.setOnClickListener(v -> onPlayClicked(v));

        playerTitleText = radioContent.findViewById(R.id.text_player_title);
        loadingProgressBar = radioContent.findViewById(R.id.progress_radio_loading);
        ImageView currentImage = radioContent.findViewById(R.id.image_current_channel);
        // The layout image is left as it is for FM; only EFM swaps in its own drawable.
        if (channel == MediaType.EFM_CHANNEL) {
            currentImage.setImageResource(R.drawable.btn_efm_on);
        }
        currentImage.requestFocus();
        Button shareButton = radioContent.findViewById(R.id.btn_sharing);
        shareButton.setOnClickListener(clickListener);
        radioContent.findViewById(R.id.image_aod).setOnClickListener(clickListener);
        radioContent.findViewById(R.id.image_schedule).setOnClickListener(clickListener);

        radioContent.findViewById(R.id.image_home_link).setOnClickListener(clickListener);
        playlistButton = radioContent.findViewById(R.id.image_playlist);
        playlistButton.setOnClickListener(clickListener);
        radioContentView = radioContent.findViewById(R.id.layout_radio_content);
        underContentLayout = radioContent.findViewById(R.id.layout_under_content);
        listAreaView = radioContent.findViewById(R.id.layout_list_area);
        listAreaView.setOnClickListener(v -> onListAreaClicked(v));

        recentNewsText = radioContent.findViewById(R.id.text_recent_news_content);
        newsView = radioContent.findViewById(R.id.layout_news);
        if (channel == MediaType.FM_CHANNEL) {
            recentNewsText.setText(PrefStore.getRecentFirstNews(getContext()));
        } else {
            recentNewsText.setText(PrefStore.getRecentFirstNewsEng(getContext()));
        }
        recentNewsText.setOnClickListener(v -> openNews(v));
        expandControlLayout = radioContent.findViewById(R.id.layout_expand_control);
        bbsIndicatorImage = radioContent.findViewById(R.id.image_bbs_indicate);
        editTextArea = radioContent.findViewById(R.id.layout_edittext_area);
        bbsEditText = radioContent.findViewById(R.id.edit_bbs);
        // The custom edit text's back callback only drops focus, so the first back press leaves
        // input mode without leaving the screen.
        bbsEditText.setOnBackBtnListener(() -> clearBbsFocus());
        bbsEditText.setOnFocusChangeListener((v, hasFocus) -> onBbsFocusChange(v, hasFocus));

        bbsWriteButton = radioContent.findViewById(R.id.btn_bbs_write);
        Button writeRegistButton = radioContent.findViewById(R.id.regist_writting);
        writeRegistButton.setOnClickListener(v -> onRegisterClicked(v));
        expandControlLayout.setOnClickListener(v -> onExpandClicked(v));
        bbsWriteButton.setOnClickListener(v -> onWriteClicked(v));
        // Keeps the write button drawn above its siblings in the same parent.
        bbsWriteButton.bringToFront();

        setupFragments();
        playerControllerContainer = radioContent.findViewById(R.id.player_controller_container);
        startTimeText = radioContent.findViewById(R.id.tvStartTime);
        endTimeText = radioContent.findViewById(R.id.tvEndTime);

        progressSeekBar = radioContent.findViewById(R.id.sbProgress);
        // Dragging only updates the start-time label; the player seeks once, when the touch is
        // released, so a drag does not issue a seek per step.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startTimeText.setText(formatTime(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            // Progress is in milliseconds, because progressUpdater fills max and progress from the
            // player's duration and position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PlayerService playerService = getPlayerService();
                if (playerService != null) {
                    playerService.player.seekTo(progressSeekBar.getProgress());
                }


            }
        });

        // The fragment starts with the on-demand bar hidden, which also sets the playlist button
        // from playListAvailable.
        displayPlayerBar(false);

        return radioContent;
    }


    /**
     * Turns milliseconds into HH:mm:ss by whole division. For example 3,725,000 ms gives 3725 s,
     * then 1 hour with 125 s left, then 2 minutes and 5 seconds: "01:02:05". Zero keeps the preset
     * text, and hours are not wrapped at 24.
     */
    private String formatTime(long timeMs) {
        String displayTime = "00:00:00";
        if (timeMs != 0) {
            timeMs = timeMs / 1000;
            long hour = timeMs / 3600;
            timeMs = timeMs - 3600 * hour;
            long minute = timeMs / 60;
            timeMs = timeMs - 60 * minute;
            long second = timeMs;
            displayTime = String.format("%02d:%02d:%02d", hour, minute, second);
        }
        return displayTime;
    }

    /**
     * Collapses through performClick on the expand control, so it goes through toggleCommentArea
     * and its animating guard; it does nothing when already collapsed.
     */
    private void collapseCommentArea() {
        if (!listExpanded) return;
        expandControlLayout.performClick();
    }

    //Comment
    private void toggleCommentArea() {
        // When the playlist child is visible, the toggle is sent through the playlist button,
        // which swaps back to comments or slogan before animating. Otherwise it just animates the
        // height.
        if (animating) return;

        //Playlist
        if (playListFragment.isVisible()) {
            if (isPlayListShowing()) {
                playlistButton.performClick();
            }
        } else {
            animateContentHeight();
        }
    }

    // 댓글 영역 확장
    private void expandCommentArea() {
        // Expands through the same click path as the user, and does nothing when already expanded.
        if (listExpanded) return;

        // 자동 확장 처리
        expandControlLayout.performClick();
    }

    /**
     * Does nothing if program data, the comment fragment or a stored OpStrategy is missing.
     * Otherwise a title containing any configured program title uses the configured interval; for
     * example "Morning Show Live" matches an entry "Morning Show". Any other title, including a
     * null one, gets CommentFragment.FETCH_INTERVAL_IN_SECS.
     */
    private void updatePollInterval() {
        if (broadcastInfo == null || commentFragment == null) return;

        // 설정된 프로그램 제목이 포함되면 설정된 주기로, 아니면 20초 주기로 댓글을 확인한다.
        String title = broadcastInfo.getTitle();
        Gson gson = new Gson();
        OpStrategy opStrategy = gson.fromJson(PrefStore.getOpStrategy(getContext()), OpStrategy.class);
        if (opStrategy == null) return;

        PollConfig pollConfig = opStrategy.getPoll_config();
        boolean match = false;
        for (String programTitle : pollConfig.getProgram_title()) {
            if (title != null && title.contains(programTitle)) {
                match = true;
                break;
            }
        }
        if (match) {
            commentFragment.adJustFetchCommentPolling(pollConfig.getInterval_in_sec());
        } else {
            commentFragment.adJustFetchCommentPolling(CommentFragment.FETCH_INTERVAL_IN_SECS);
        }
    }

    //Animation
    private void animateContentHeight() {
        // endHeight is the collapsed size from resources and startHeight the full content height.
        // When expanded it animates down to endHeight, otherwise up from endHeight; the end
        // callback then flips listExpanded.
        int endHeight = getResources().getDimensionPixelOffset(R.dimen.radio_under_content_height);
        int startHeight = radioContentView.getHeight();
        Animator animator = null;
        if (listExpanded) {
            animator = AppUtilsKt.getHeightSlideAnimator(underContentLayout, startHeight, endHeight, () -> onExpandAnimationEnd());
            // The input row is hidden at the start of a collapse so it does not show while the
            // area shrinks.
            editTextArea.setVisibility(View.GONE);
        } else {
            animator = AppUtilsKt.getHeightSlideAnimator(underContentLayout, endHeight, startHeight, () -> onExpandAnimationEnd());
        }
        animator.start();
        animating = true;
    }

    private void hideInputMethod() {
        ListUtils.let(getContext(), context -> hideKeyboard(context));
    }


    /**
     * Creates the three children that share layout_list_area. Only one is shown at a time, through
     * showContentScreen. The comment fragment's touch callback is routed to handleBackPress.
     */
    private void setupFragments() {
        sloganFragment = new SloganFragment();
        commentFragment = CommentFragment.newInstance(MediaType.FM_CHANNEL);

        commentFragment.setTouchListener(() -> handleBackPress());


        playListFragment = PlaylistFragment.newInstance("", "", "");

        // Children are added only while the fragment is attached. The forced SLOGAN call below
        // still updates the expand control and indicator even if they were not added.
        if (isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.layout_list_area, sloganFragment)
                    .add(R.id.layout_list_area, commentFragment)
                    .add(R.id.layout_list_area, playListFragment)
                    .commit();

        }
        showContentScreen(ContentType.SLOGAN, true);
    }

    private boolean isPlayListShowing() {
        return playListFragment.isVisible();
    }

    /**
     * Applies the new state after the animation. The input row shows only when expanded and the
     * playlist is not showing, and the list area only when expanded.
     */
    private void onExpandAnimationEnd() {
        listExpanded = !listExpanded;
        boolean isPlayListShowing = isPlayListShowing();

        editTextArea.setVisibility((!isPlayListShowing && listExpanded) ? View.VISIBLE : View.GONE);
        listAreaView.setVisibility(listExpanded ? View.VISIBLE : View.GONE);

        // Each expansion starts the comment list from the top.
        if (listExpanded) {
            commentFragment.scrollToTop();
        }
        if (commentFragment != null && commentFragment.isVisible()) {
            commentFragment.setCommentListExpanded(listExpanded, bbsEnabled);
        }
        animating = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(bbsEditText.getWindowToken(), 0);
    }

    /**
     * Consumes the event by clearing edit focus when the input has focus. When collapsed it
     * expands the area and returns performClick's result; when already expanded it returns false
     * so the caller keeps handling it.
     */
    private boolean handleBackPress() {
        hideInputMethod();
        if (bbsEditText.hasFocus()) {
            bbsEditText.clearFocus();
            hideInputMethod();
            return true;
        } else if (!listExpanded) {
            return expandControlLayout.performClick();
        }
        return false;
    }


    /**
     * Requests FM program info ("CH_A") and stores the raw JSON in preferences. Replies of 10
     * characters or fewer count as failures.
     */
    private void loadFmBroadInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "appController");
        params.put("reqId", "CBG001S");
        params.put("channel", "CH_A");
        params.put("line", "5");

        String api_url = "https://radio.example/app2.do";
        HttpRequests.httpGetRequest(getContext(), api_url, params, new HttpTask.HttpCallback() {
            @Override
            public void fail() {
                if (getActivity() != null && isAdded())
                    Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(final String jsonString) {

                // A null or too-short reply goes to fail(), which shows a toast only while the
                // fragment is still attached.
                if (jsonString == null || jsonString.length() <= 10) fail();
                else {
                    PrefStore.setFMBroadInfo(getContext(), jsonString);

                }
            }

        }, this);
    }

    /**
     * Same request as loadFmBroadInfo with channel "CH_E", saved to the EFM preference instead.
     */
    private void loadEfmBroadInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "appController");
        params.put("reqId", "CBG001S");
        params.put("channel", "CH_E");
        params.put("line", "5");

        String api_url = "https://radio.example/app2.do";
        HttpRequests.httpGetRequest(getContext(), api_url, params, new HttpTask.HttpCallback() {
            @Override
            public void fail() {
                if (getActivity() != null && isAdded())
                    Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(final String jsonString) {
                if (jsonString == null || jsonString.length() <= 10) fail();
                else {
                    PrefStore.setEFMBroadInfo(getContext(), jsonString);
                }
            }

        }, this);
    }

    public void setComment(String plainText) {
        bbsEditText.setText(plainText);
    }

    /**
     * The info is always stored. Views are updated only when isViewInLayout is true; otherwise
     * they wait for a later call.
     */
    public void setBroadcastInfo(BroadcastInfo broadcastInfo) {
        this.broadcastInfo = broadcastInfo;
        if (isViewInLayout()) {
            broadcastHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Tapping the list area expands it only when collapsed and the board is enabled; an expanded
     * area ignores taps.
     */
    private void onListAreaClicked(View v) {
        if (listExpanded || !bbsEnabled) return;
        expandControlLayout.performClick();
    }

    /**
     * The on-demand player bar and the playlist button are never visible together; with the bar
     * hidden, the button follows playListAvailable.
     */
    public void displayPlayerBar(boolean onShow) {
        if (onShow) {
            playerControllerContainer.setVisibility(View.VISIBLE);
            playlistButton.setVisibility(View.GONE);
        } else {
            playerControllerContainer.setVisibility(View.GONE);
            playlistButton.setVisibility(playListAvailable ? View.VISIBLE : View.GONE);
        }
    }

    private void onPlayClicked(View v) {
        togglePlayback();
    }

    private void openNews(View view) {
        ListUtils.let(getActivity(), activity -> {
            if (activity instanceof TBSMainActivity) {
                TBSNewsActivity.runActivity(activity);
            }
        });
    }

    /**
     * Returns the news view's top in window coordinates, taken from index 1 of
     * getLocationInWindow.
     */
    public int getYOfNewsView() {
        int location[] = new int[2];
        newsView.getLocationInWindow(location);

        return location[1];
    }

    private void onWriteClicked(View view) {
        showContentScreen(ContentType.COMMENT, true);
        expandCommentArea();
    }

    private void onExpandClicked(View buttonView) {
        toggleCommentArea();
    }

    private void onRegisterClicked(View buttonView) {
        registBbsContent();
    }

    /**
     * When requireLogin returns false, focus is dropped with the listener removed for the moment,
     * so clearing focus does not call this method again. When it returns true, gaining focus sets
     * TBSMainActivity.isMainShow and opens the keyboard.
     */
    private void onBbsFocusChange(View view, boolean hasFocus) {
        if (!requireLogin()) {
            if (hasFocus) {
                View.OnFocusChangeListener listener = bbsEditText.getOnFocusChangeListener();
                bbsEditText.setOnFocusChangeListener(null);
                view.clearFocus();
                bbsEditText.setOnFocusChangeListener(listener);
            }
        } else if (hasFocus) {
            TBSMainActivity.isMainShow = true;
            requestBbsInput();
        }
    }


    /**
     * Adds one to the attempt count so scheduleAdRequest can stop after its limit.
     */
    private void retryUpdateService(int tryCount) {
        scheduleAdRequest(tryCount + 1);
    }

    /**
     * The do-while(false) lets any break skip to posting. The comment is posted when block is not
     * "true", a field is empty, userClass is neither 1140 nor 1160, or the JSON cannot be read.
     */
    private void handleBlockCheck(String plainText, String response) {

        do {
            try {
                JSONObject json = new JSONObject(response.trim());
                String isBlockText = json.getString("block");
                if (isBlockText.equals("true") == false) break;

                String reson = json.getString("reson");
                String startDate = json.getString("startDate");
                String endDate = json.getString("endDate");
                String userClass = json.getString("userClass");
                int blockCount = json.getInt("blockCount");
                if (TextUtils.isEmpty(reson) || TextUtils.isEmpty(startDate) ||
                        TextUtils.isEmpty(endDate) || TextUtils.isEmpty(userClass)) break;

                // userClass 1140 shows the block message, using the warning text when blockCount
                // is above 1; 1160 shows the forever-block text.
                if ("1140".equals(userClass)) {
                    if (blockCount > 1)
                        showAlert(getString(R.string.bbs_content_user_block_warning, startDate, reson, endDate), Gravity.START);
                    else
                        showAlert(getString(R.string.bbs_content_user_block, startDate, reson, endDate), Gravity.START);
                } else if ("1160".equals(userClass)) {
                    //계정이 정지되었습니다.
                    showAlert(getString(R.string.bbs_content_user_block_forever, startDate, reson), Gravity.START);
                } else break;

                // After a block alert the method returns so the comment is not posted.
                return;

            } catch (Exception e) {
            }
        } while (false);

        postBbsComment(plainText);
    }

    /**
     * Always posts under FM_CHANNEL with the current broadcastId; failures are only printed.
     */
    private void postBbsComment(String plainText) {
        RemoteRepository.postComment(getContext(),
                MediaType.FM_CHANNEL, plainText, broadcastId,
                this::handleCommentResult,
                Throwable::printStackTrace);
    }

    private void handleCommentResult(String response) {
        try {
            JSONObject json = new JSONObject(response.trim());
            // insertYn "Y" means success: it starts the in-app review flow, refreshes comments,
            // clears the input and notifies the listener. Any other value shows an error toast,
            // and an unreadable reply shows the invalid-message toast.
            String result = json.getString("insertYn");
            //success
            if (result.equals("Y")) {
                AppUtilsKt.requestInAppReviewFlow(getActivity(), null);
                commentFragment.fetchComments();
                bbsEditText.setText("");
                bbsEditText.clearFocus();
                if (listener != null) listener.onCommentWrittenPosted();
            } else {
                Toast.makeText(getContext(), R.string.program_comment_error_message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.program_comment_invalid_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests focus after asking for the soft keyboard.
     */
    private void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(bbsEditText, InputMethodManager.SHOW_IMPLICIT);
        bbsEditText.requestFocus();
    }

    /**
     * Set to true when program data arrives or on resume, and false on pause.
     */
    private void setSelectedState(boolean selected) {
        recentNewsText.setSelected(selected);
        playerTitleText.setSelected(selected);
    }


    /**
     * Called by the host when the screen becomes active. It restarts polling only when the board
     * is enabled, refreshes the news line, starts the ad check or playback, and returns from the
     * playlist to the default child.
     */
    public void resumeFragment() {
        if (bbsEnabled) {
            commentFragment.startPolling();
        }

        if (channel == MediaType.FM_CHANNEL) {
            recentNewsText.setText(PrefStore.getRecentFirstNews(getContext()));
        } else {
            recentNewsText.setText(PrefStore.getRecentFirstNewsEng(getContext()));
        }
        setSelectedState(true);
        // Attempt 0 of the ad check, which may start the radio or request an ad.
        scheduleAdRequest(0);

        TbsApplication.setCurrentScreen(getActivity(), ScreenNames.SCREEN_ON_AIR_FM);
        refreshBannerAd(getView());

        if (isPlayListShowing()) {
            playlistButton.performClick();
        }

    }

    /**
     * Stops polling, collapses the area and hides the keyboard so no input or expanded state stays
     * when the screen is inactive.
     */
    public void pauseFragment() {
        commentFragment.cancelPolling();
        collapseCommentArea();
        setSelectedState(false);
        hideInputMethod();
    }

    private void clearBbsFocus() {
        bbsEditText.clearFocus();
    }

    /**
     * Retries while the service is missing or isViewInLayout is false. Attempts 0 and 1 each post
     * a retry after 500 ms; attempt 2 fails the tryCount < 2 test and stops, so there are at most
     * three tries over about one second.
     */
    private void scheduleAdRequest(int tryCount) {
        PlayerService service = getPlayerService();
        if (service != null && isViewInLayout()) {
            checkDiloAd(service);
        } else if (tryCount < 2) {
            handler.postDelayed(() -> retryUpdateService(tryCount), 500);
        }
    }

    private void requestBbsInput() {
        ListUtils.let(getContext(), context -> showKeyboard(context));
    }

    private void togglePlayback() {
        PlayerService service = getPlayerService();
        // Does nothing without a service. While the playing title equals the ad-in-progress
        // string, play and pause are not toggled.
        if (service != null) {
            // 다이로 광고 재생중이면 재생/멈춤 교체 하지 않는다.
            if (!service.getPlayingTitle().equals(getString(R.string.txt_dilo_ad_ing))) {
                service.pauseOrResume();
            }
        }
    }


    /**
     * Login is checked first; then an empty text or one of 350 characters or more is rejected with
     * a toast, so at most 349 characters are sent.
     */
    public void registBbsContent() {
        if (!requireLogin()) {
            return;
        }

        String plainText = bbsEditText.getText().toString();

        if (plainText.length() == 0) {
            Toast.makeText(getContext(), getString(R.string.bbs_content_empty_message), Toast.LENGTH_LONG).show();
            bbsEditText.requestFocus();
            return;
        }
        if (plainText.length() >= 350) {
            Toast.makeText(getContext(), getString(R.string.bbs_content_long_message), Toast.LENGTH_LONG).show();
            bbsEditText.requestFocus();
            return;
        }

        // The block check and posting run in the response callback; the keyboard below is hidden
        // without waiting for it.
        RemoteRepository.queryBlockUser(getContext(),
                response -> handleBlockCheck(plainText, response),
                Throwable::printStackTrace);

        hideInputMethod();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the progress ticker so it does not touch views after detach.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        updatePlayIcon(isPlaying);
        updateProgressTimer(isPlaying);
    }

    /**
     * The spinner takes the play button's place while loading, so the button cannot be tapped
     * then.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        loadingProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        playButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPlayInfoChanged(String playingTitle, String playingUrl) {
        // Null or empty titles are ignored and the previous title stays.
        if (playingTitle != null && !playingTitle.isEmpty())
            playerTitleText.setText(playingTitle);
    }

    @Override
    public void onPlayError(ExoPlaybackException error) {
    }

    /**
     * The on-demand bar is shown only when the service's channel is PLAY_AOD or PLAY_PODCAST. The
     * ticker starts 100 ms after playback begins and is cancelled when it stops.
     */
    private void updateProgressTimer(boolean isPlaying) {
        if (getPlayerService() == null) return;
        displayPlayerBar(getPlayerService().getPlayingChannel() == MediaType.PLAY_AOD || getPlayerService().getPlayingChannel() == MediaType.PLAY_PODCAST);

        if (isPlaying) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.postDelayed(progressUpdater, 100);
        } else {
            progressHandler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Builds the share text from the title, the program home link for the current broadcastId and
     * the share text as the app link. It is posted to a handler so the chooser starts after the
     * current message finishes.
     */
    public void share(BroadcastInfo broadcastInfo) {
        Handler shareHandler = new Handler();

        try {
            shareHandler.post(new Runnable() {
                @Override
                public void run() {
                    String home_url = "http://m.radio.example/fm/programesView.do?programId=" + broadcastId;
                    String share_url = broadcastInfo.getShareText();
                    String tbs_url = broadcastInfo.getTitle() + "\n\n- " + getString(R.string.share_program_home) + " : " + home_url + "\n- " + getString(R.string.share_app_link) + " : " + share_url;
                    //using the android build in
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, tbs_url);
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, tbs_url); //If you are using HTML in your body text
                    Intent chooserIntent = Intent.createChooser(intent, "CityRadio");
                    startActivity(chooserIntent);
                }
            });
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                }
            });

        } catch (Exception io) {
        }
    }

    private void updatePlayIcon(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_btn_play);
        }
    }

    /**
     * Registers this fragment with the service, records "FM_ONAIR" as the ad type, and uses the FM
     * on-air diloAdRun setting with the stored play record to choose between playing and
     * requesting an ad.
     */
    private void checkDiloAd(PlayerService service) {
        service.addListener(FmRadioFragment.this);
        TbsApplication appContext = TbsApplication.getAppContext();
        DiloAdInfo diloAdInfo = PrefStore.getDiloAdInfo(appContext);
        Log.d("DILO_FCM", "==================================================");
        Log.d("DILO_FCM", "getAdRequestDelay : " + diloAdInfo.getAdRequestDelay());
        Log.d("DILO_FCM", "getProducdtType : " + diloAdInfo.getProductType());
        Log.d("DILO_FCM", "getFillType : " + diloAdInfo.getFillType());
        Log.d("DILO_FCM", "getDuration : " + diloAdInfo.getDuration());
        Log.d("DILO_FCM", "getAdPositionType : " + diloAdInfo.getAdPositionType());
        DiloAdType diloAdType = PrefStore.getDiloAdType(appContext);
        Log.d("DILO_FCM", "==================================================");
        Log.d("DILO_FCM", "getDiloAdRun : " + diloAdType.getFmOnair().getDiloAdRun());
        Log.d("DILO_FCM", "getDiloAdDuration : " + diloAdType.getFmOnair().getDiloAdDuration());
        Log.d("DILO_FCM", "getProductType : " + diloAdType.getFmOnair().getProductType());
        Log.d("DILO_FCM", "getFillType : " + diloAdType.getFmOnair().getFillType());
        Log.d("DILO_FCM", "getDuration : " + diloAdType.getFmOnair().getDuration());
        Log.d("DILO_FCM", "getAdPositionType : " + diloAdType.getFmOnair().getAdPositionType());
        Log.d("DILO_FCM", "==================================================");
        TBSMainActivity.diloTBSAdType = "FM_ONAIR";
        String diloAdRun = diloAdType.getFmOnair().getDiloAdRun();
        String adPlayRecord = PrefStore.getDiloAdFmOnAir(getContext());
        Long diloAdDuration = diloAdType.getFmOnair().getDuration();
        diloAdType.getFmOnair().getDiloAdDuration();
        diloAdType.getFmOnair().getAdRequestDelay();

        // NONE always plays the radio once ensureDataUseAllowed's callback runs.
        if (diloAdRun.equals("NONE")) {
            ensureDataUseAllowed(agree -> service.playRadio());
        } else if (diloAdRun.equals("ONCE")) {
            // Once a record containing "ONCE" exists the radio plays directly, so the ad is
            // requested only the first time. The first time stores "ONCE|HHmm".
            if (adPlayRecord.indexOf("ONCE") > -1) {
                ensureDataUseAllowed(agree -> service.playRadio());
            } else {
                Date now = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDate = new SimpleDateFormat("HHmm");
                String stampTime = simpleDate.format(now);
                PrefStore.setDiloAdFmOnAir(getContext(), "ONCE" + "|" + stampTime);
                TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.FM_ONAIR.toString(), service.getPlayingTitle(), service.getPlayingUrl());
            }
        } else if (diloAdRun.equals("ANY")) {
            // The record is stored as "ANY|yyyyMMddHHmm". With a record of "ANY|202405060930", a
            // check at 09:45 that day gives a 15 minute difference. If the duration is 20 or more
            // the radio plays directly; otherwise a new timestamp is stored and an ad is requested.
            if (adPlayRecord.indexOf("ANY") > -1) {
                // Only the part after the "|" is used as the stamp; the parse below expects
                // yyyyMMddHHmm.
                String[] timeStrs = adPlayRecord.split("\\|");
                String stampTime = timeStrs[1];
                // 시작시간
                Date now = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmm");

                String nowTime = simpleDate.format(now);
                Date date1 = null;
                Date date2 = null;
                long diffMs = 0;
                try {

                    date1 = simpleDate.parse(stampTime);
                    date2 = simpleDate.parse(nowTime);
                    diffMs = (date2.getTime() - date1.getTime());
                    // Both times are parsed with their date, so the difference also holds across
                    // midnight. A parse failure plays the radio without an ad.
                    long min = TimeUnit.MILLISECONDS.toMinutes(diffMs);
                    if (min <= diloAdDuration) {
                        ensureDataUseAllowed(agree -> service.playRadio());
                    } else {
                        PrefStore.setDiloAdFmOnAir(getContext(), "ANY" + "|" + simpleDate.format(now));
                        TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.FM_ONAIR.toString(), service.getPlayingTitle(), service.getPlayingUrl());
                    }
                } catch (Exception e) {
                    ensureDataUseAllowed(agree -> service.playRadio());
                }
            } else {
                // No ANY record yet: store the current time and request an ad.
                Date now = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmm");
                PrefStore.setDiloAdFmOnAir(getContext(), "ANY" + "|" + simpleDate.format(now));
                TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.FM_ONAIR.toString(), service.getPlayingTitle(), service.getPlayingUrl());
            }
        } else {
            // Any run value other than NONE, ONCE or ANY requests an ad every time.
            TBSMainActivity.onDiloAdRequest(AppConstants.PlaybackState.FM_ONAIR.toString(), service.getPlayingTitle(), service.getPlayingUrl());
        }
    }

    /**
     * When taskChanged is false it returns early if comment or playlist is already visible, or the
     * fragment is not attached, so only the slogan is replaced then. Otherwise it shows the chosen
     * child and hides the other two.
     */
    private void showContentScreen(ContentType type, boolean taskChanged) {
        //don't change if visible.
        if (!taskChanged) {
            if (commentFragment.isVisible() || playListFragment.isVisible() || !isAdded()) return;
        }
        Fragment[] children = new Fragment[]{sloganFragment, commentFragment, playListFragment};
        boolean isCommentVisible = type != ContentType.SLOGAN;

        Fragment visibleScreen = sloganFragment;
        switch (type) {

            case PLAY_LIST:
                visibleScreen = playListFragment;
                // The playlist is given the current program id, channel code and title each time
                // it is chosen.
                playListFragment.updateData(broadcastId, channel == MediaType.FM_CHANNEL ? "CH_A" : "CH_E", (broadcastInfo != null ? broadcastInfo.getTitle() : ""));
                break;
            case COMMENT:
                visibleScreen = commentFragment;
                break;
        }

        if (isAdded()) {
            FragmentManager manager = getChildFragmentManager();

            for (Fragment child : children) {
                if (child == visibleScreen) {
                    FragmentUtils.showFragment(manager, child);
                } else {
                    FragmentUtils.hideFragment(manager, child);
                }
            }
        }
        // The expand control and board indicator are enabled for comments and playlist, and turned
        // off for the slogan.
        expandControlLayout.setEnabled(isCommentVisible);
        bbsIndicatorImage.setVisibility(isCommentVisible ? View.VISIBLE : View.GONE);
    }
}
