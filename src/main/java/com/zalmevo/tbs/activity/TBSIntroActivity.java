/*
 * Runs the app's startup screen: if the main screen is already running it forwards there and
 * quits, otherwise it asks for the phone-state permission and, once granted, drives a chained
 * sequence of startup steps before opening the main screen. The steps run in a fixed order, each
 * started from the end of the previous one: remote config fetch and activate, FM schedule request,
 * TV schedule request (only for one default channel), recent news, then streaming URLs, followed
 * by the notice popup and a platform report. Each network step posts a one-second timeout on the
 * guide text's handler that falls back to cached preferences, and a per-step AtomicBoolean keeps
 * the late response from advancing the chain a second time. In parallel, a broadcast receiver
 * handles the ad SDK's playback events, updates the ad views and leaves the intro through
 * finishIntroDelayed when the ads end, fail or are skipped.
 */
package com.zalmevo.tbs.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.config.AdInfo;
import com.zalmevo.tbs.config.AppInfo;
import com.zalmevo.tbs.content.ContentItem;
import com.zalmevo.tbs.content.TimeUtils;
import com.zalmevo.tbs.databinding.IntroBinding;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.PrefStore;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.cynevo.sdk.AdView;
import kr.co.cynevo.sdk.AdManager;
import kr.co.cynevo.sdk.SdkConstants;

public class TBSIntroActivity extends BaseActivity {

    private static final String TAG = TBSIntroActivity.class.getName();

    private String[] channelArray;
    private String defaultChannel;

    /**
     * Counts the startup steps shown to the user as "(n/5)"; fetchRemoteConfig,
     * requestAppController, requestTvBroadData, requestRecentNews and requestStreamingData each
     * add one, so a full run goes from (1/5) to (5/5).
     */
    private int stepCount = 0;
    private int totalSteps = 5;
    private TextView guideText;
    TBSIntroActivity activityRef;
    private IntroBinding binding;
    /**
     * Filled only by applyRemoteConfig from the "ads_on_app_launch" JSON; if activation fails it
     * stays empty and showNoticePopup skips straight to finishing the intro.
     */
    private String noticeUrl = "";

    /**
     * These static fields are assigned in onCreate from the launching intent, the application and
     * the view binding; the ad event receiver reads them on every event it handles.
     */
    private static Intent startIntent;

    private static AdManager adManager;
    private static AdView companionAdView = null;
    private static ViewGroup adWrapper = null;
    private static Button skipButton = null;
    private static ViewGroup companionCloseButton = null;
    private static ProgressBar progressBar = null;
    private static EditText progressTextView = null;
    private static EditText adTitleView = null;
    private static EditText adCountText = null;
    private static ViewGroup adInfoContainer = null;
    private static ContentItem contentItem = null;

    /**
     * Reset to 0 at each ad start and then set to the ad's skip offset; 0 means the ad cannot be
     * skipped, and any other value drives the countdown label in the time-update case.
     */
    private long skipOffsetSeconds;
    public static long expiredInSeconds = 0;
    public static Handler diloHandler = new Handler();

    /**
     * Handles the ad SDK's broadcasts, one case per action string, registered in onCreate on the
     * application context with the SDK's intent filter.
     */
    BroadcastReceiver adEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both the intent and its action are checked, so a broadcast without an action is
            // ignored rather than reaching the switch.
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case "kr.co.cynevo.sdk.ACTION_ON_AD_READY":
                    Log.d("TBS_DILO_AD", "광고 준비 완료");
                    TBSIntroActivity.this.setResult(Integer.MIN_VALUE, startIntent);
                    // Playback starts as soon as the SDK reports the ad is ready; nothing else is
                    // waited for.
                    adManager.start();
                    Log.d("TBS_DILO_AD", "광고 재생");
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_AD_START":
                    skipOffsetSeconds = 0;
                    kr.co.cynevo.sdk.model.AdInfo adInfo = intent.getParcelableExtra("kr.co.cynevo.sdk.extra.AD_INFO");
                    // Forwards the start of the ad as a content broadcast with both times at 0; in
                    // playbackReceiver that gives 0*100/0, which is NaN as a double and casts to
                    // 0, so the bar starts empty.
                    Intent msg = new Intent("kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_AD")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("index", intent.getExtras().getInt("index"))
                            .putExtra("item", contentItem)
                            .putExtra("currentSec", (double) 0)
                            .putExtra("totalSec", (double) 0)
                            .putExtra("adInfo", String.format("%d/%d", adInfo.currentOffset, adInfo.totalCount));

                    sendBroadcast(msg);

                    // Shows the position in the ad list, for example "광고 2/3" for the second of
                    // three ads.
                    adCountText.setText(String.format("광고 %d/%d", adInfo.currentOffset, adInfo.totalCount));
                    adTitleView.setText(String.format("[%s] %s", adInfo.advertiserName, adInfo.title));

                    Log.d("TBS_DILO_AD", "========================================");
                    Log.d("TBS_DILO_AD", "광고 정보");
                    Log.d("TBS_DILO_AD", String.format("타입     : %s", adInfo.type));
                    Log.d("TBS_DILO_AD", String.format("광고주   : %s", adInfo.advertiserName));
                    Log.d("TBS_DILO_AD", String.format("광고명   : %s", adInfo.title));
                    Log.d("TBS_DILO_AD", String.format("길이     : %d초", adInfo.duration));
                    Log.d("TBS_DILO_AD", String.format("광고 수  : %d/%d", adInfo.currentOffset, adInfo.totalCount));
                    Log.d("TBS_DILO_AD", String.format("컴패니언 : %s", adInfo.hasCompanion ? "있음" : "없음"));
                    Log.d("TBS_DILO_AD", String.format("스킵 %s", adInfo.skipOffset != 0 ? "가능 " + TimeUtils.secondsToTimeString(adInfo.skipOffset) : "불가능"));
                    Log.d("TBS_DILO_AD", "========================================");
                    Log.d("TBS_DILO_AD", "재생이 시작되었습니다");

                    skipOffsetSeconds = adInfo.skipOffset;
                    // With no skip offset the button shows the not-skippable label and stays
                    // visible for the whole ad; the time-update case leaves that label alone
                    // because it only runs its countdown when the offset is non-zero.
                    if (adInfo.skipOffset == 0) {
                        skipButton.setText("스킵 불가능");
                        skipButton.setVisibility(View.VISIBLE);
                    }
                    // Audio일 경우 컴패니언 뷰 숨김
                    if (adInfo.type.equals("audio")) {
                        // Audio ads have no companion view, so it is hidden and the wrapper made
                        // transparent; any other type shows the companion over the comment_black
                        // background.
                        companionAdView.setVisibility(View.GONE);
                        adWrapper.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        companionAdView.setVisibility(View.VISIBLE);
                        adWrapper.setBackgroundColor(getResources().getColor(R.color.comment_black));
                    }

                    adWrapper.setVisibility(View.VISIBLE);
                    adInfoContainer.setVisibility(View.VISIBLE);
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_SKIP_ENABLED":
                    Log.d("TBS_DILO_AD", "스킵 가능 시점 도달");
                    skipButton.setVisibility(View.VISIBLE);
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_TIME_UPDATE":
                    kr.co.cynevo.sdk.model.PlaybackProgress currentProgress = intent.getParcelableExtra("kr.co.cynevo.sdk.extra.PROGRESS");
                    // Percentage of the current ad already played, for example 7.5 s of 30 s gives
                    // (int)(100.0 * 7.5 / 30) = 25.
                    int progressInPercent = (int) (100.0 * currentProgress.seconds / currentProgress.duration);
                    // The two-argument setProgress, which sets the value without animating, exists
                    // only from API 24; older devices use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        progressBar.setProgress(progressInPercent, false);
                    else
                        progressBar.setProgress(progressInPercent);
                    Log.d("TBS_DILO_AD", String.format("광고 진행정보 :: %5dms / %5dms [%3d%%]", (int) ((1000 * currentProgress.seconds)), (int) (currentProgress.duration * 1000), progressInPercent));

                    progressTextView.setText(String.format("%s / %s", TimeUtils.secondsToTimeString(currentProgress.seconds),
                            TimeUtils.secondsToTimeString(currentProgress.duration)), TextView.BufferType.NORMAL);

                    adCountText.setText(String.format("광고 %d/%d", currentProgress.current, currentProgress.total));

                    if (skipOffsetSeconds != 0) {
                        String labelText = "건너뛰기";
                        // Countdown label: with a skip offset of 5 and 2.3 s played, 5 - 2 = 3 is
                        // positive, so the label becomes (int)(5 - 2.3) = 2 plus "초 후 건너뛰기"; once
                        // the played time reaches the offset the plain "건너뛰기" label remains.
                        if (skipOffsetSeconds - (int) currentProgress.seconds > 0) {
                            labelText = (int)(skipOffsetSeconds - currentProgress.seconds) + "초 후 " + labelText;
                            skipButton.setVisibility(View.VISIBLE);
                        }

                        skipButton.setText(labelText);
                    }

                    // Relays the progress as a content broadcast carrying the ad index, the
                    // content item from the launching intent, both times in seconds and the
                    // "current/total" ad counter.
                    Intent msg2 = new Intent("kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_AD")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("index", intent.getExtras().getInt("index"))
                            .putExtra("item", contentItem)
                            .putExtra("currentSec", currentProgress.seconds)
                            .putExtra("totalSec", currentProgress.duration)
                            .putExtra("adInfo", String.format("%d/%d", currentProgress.current, currentProgress.total));

                    sendBroadcast(msg2);

                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_AD_COMPLETED":
                    Log.d("TBS_DILO_AD", "재생이 완료되었습니다");
                    // Both a single ad's completion and the completion of all ads post a finish;
                    // goToMainActivity's isFinishing check keeps a second queued call from opening
                    // the main screen twice.
                    finishIntroDelayed();
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_ALL_AD_COMPLETED":
                    // 이 메시지가 수신되면 Playlist에 등록된 모든 광고의 재생이 완료되었다는 의미입니다
                    Log.d("TBS_DILO_AD", "모든 광고 재생이 완료되었습니다");
                    finishIntroDelayed();
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_RESUME":
                    Log.d("TBS_DILO_AD", "재개");
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_PAUSE":
                    Log.d("TBS_DILO_AD", "일시중지");
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_SVC_DESTROYED":
                    Log.d("TBS_DILO_AD", "딜로 SDK 서비스 종료");
                    finishIntroDelayed();
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_NO_FILL":
                    // 이 메시지가 수신되면 재생할만한 광고가 없다는 의미입니다
                    Log.d("TBS_DILO_AD", "광고가 없습니다 (No Fill)");
                    finishIntroDelayed();
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_MESSAGE":
                    String message = intent.getStringExtra("kr.co.cynevo.sdk.extra.MESSAGE");
                    Log.d("TBS_DILO_AD", message);
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_ERROR":
                    kr.co.cynevo.sdk.model.DiloError error = intent.getParcelableExtra("kr.co.cynevo.sdk.extra.ERROR");
                    Log.d("TBS_DILO_AD", String.format("광고 요청 중 에러가 발생하였습니다\n\t타입: %s, 코드 :%d, 에러: %s, 상세: %s", error.type, error.code, error.error, error.detail));
                    // Every SDK error is shown in a toast with its code, message and detail before
                    // deciding whether to leave the intro.
                    Toast.makeText(context, String.format("에러 발생\n[%d] %s", error.code, error.error + " [" + error.detail + "]"), Toast.LENGTH_SHORT).show();

                    // 코드 1001 이외의 에러는 인트로를 종료합니다
                    if (error.code != 1001)
                        finishIntroDelayed();

                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_COMPANION_CLOSED":
                    Log.d("TBS_DILO_AD", "사용자가 컴패니언을 닫았습니다");
                    finishIntroDelayed();
                    break;
                case "kr.co.cynevo.sdk.ACTION_ON_AD_SKIPPED":
                    Log.d("TBS_DILO_AD", "사용자가 광고를 건너뛰었습니다");
                    // Clears any pending callbacks on the shared static handler before leaving the
                    // intro after a skip.
                    diloHandler.removeCallbacksAndMessages(null);
                    finishIntroDelayed();
                    break;
                case "kr.co.cynevo.sdk.ACTION_RELOAD_COMPANION":
                    // The companion is reloaded into the same companion view and close button only
                    // while an ad manager is set, and the wrapper is made visible again for it.
                    if (adManager != null) {
                        adWrapper.setVisibility(View.VISIBLE);
                        adManager.reloadCompanion(companionAdView, companionCloseButton);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the content broadcasts that the ad receiver sends, plus log messages; it only
     * updates the progress bar and the log.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            switch (action) {
                case "kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_LOG":
                    Log.d("TBS_DILO_AD", intent.getStringExtra("msg"));
                    break;

                case "kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_ON_PROGRESS": {
                    double currentSec = intent.getDoubleExtra("currentSec", 0);
                    double totalSec = intent.getDoubleExtra("totalSec", 0);
                    // Percentage from the relayed times, for example 12 of 48 seconds gives 25; a
                    // total of 0 yields NaN or infinity, which the int cast turns into 0 or
                    // Integer.MAX_VALUE.
                    double percent = (currentSec * 100) / totalSec;
                    progressBar.setProgress((int) percent);
                    break;
                }

                case "kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_AD": {
                    String adInfo = intent.getStringExtra("adInfo");

                    double currentSec = intent.getDoubleExtra("currentSec", 0);
                    double totalSec = intent.getDoubleExtra("totalSec", 0);
                    double percent = (currentSec * 100) / totalSec;
                    progressBar.setProgress((int) percent);
                    break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = IntroBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activityRef = this;

        // When the main screen is already running, the intro only forwards to it and returns
        // before the permission request and receiver registration; onDestroy still runs its
        // unregister call on this path.
        if (TbsApplication.getAppContext().isMainRunning()) {
            Intent intent = new Intent(TBSIntroActivity.this, TBSMainActivity.class);
            startActivity(intent);

            this.finish();
            return;
        }

        guideText = findViewById(R.id.text_intro_guide);
        channelArray = getResources().getStringArray(R.array.channel_array);
        defaultChannel = PrefStore.getDefaultChannel(getApplicationContext());

        // Everything in the startup chain waits for this permission: a grant clears Glide's memory
        // cache and, one second later, starts the remote config step.
        super.checkPermission(Manifest.permission.READ_PHONE_STATE, getString(R.string.permission_request_phone_state),
                new PermissionListener() {
                    @Override
                    public void granted() {
                        Glide.get(getApplicationContext()).clearMemory();

                        guideText.postDelayed(() -> {
                            TBSIntroActivity.this.requestConfigAfterGrant();
                        }, 1000);
                    }

                    @Override
                    public void denied() {
                        // Without the permission the app shows the denial message and closes the
                        // intro without reaching the main screen.
                        Toast.makeText(TBSIntroActivity.this, getString(R.string.permission_request_phone_state_denied), Toast.LENGTH_LONG).show();
                        TBSIntroActivity.this.finish();
                    }
                }
        );

        AppUtils.applyFullscreenTheme(this, false);
        // The launching intent is kept statically and set as the RESULT_OK result here; the
        // ad-ready case later replaces the result with the same intent.
        startIntent = getIntent();
        adManager = TbsApplication.getAppContext().adManager;
        setResult(RESULT_OK, startIntent);
        // The content item passed in by the launcher travels with every ad broadcast relayed by
        // the ad receiver.
        contentItem = getIntent().getParcelableExtra("item");

        companionAdView = binding.companionAdViewIntro;
        adWrapper = binding.adWrapperIntro;
        skipButton = binding.skipButtonIntro;
        companionCloseButton = binding.companionCloseButtonIntro;
        progressBar = binding.progressBarIntro;
        progressTextView = binding.progressText;
        adTitleView = binding.adTitleIntro;
        adCountText = binding.adCountIntro;
        adInfoContainer = binding.adInfoIntro;

        skipButton.setOnClickListener(view -> {
            if (adManager != null && skipButton.getText() == "건너뛰기")
                adManager.skip();
        });

        Intent intent = new Intent(getApplication(), adEventReceiver.getClass());
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so
        // the receiver is registered only in that case. It is registered on the application
        // context, not on this activity, and unregistered in onDestroy.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplication(), 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            getApplication().registerReceiver(adEventReceiver, SdkConstants.DILO_INTENT_FILTER, RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which happens when onCreate returned early for a running main screen or
            // found an existing PendingIntent; that exception is swallowed.
            getApplication().unregisterReceiver(adEventReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    private void requestConfigAfterGrant() {
        fetchRemoteConfig();
    }

    private void fetchRemoteConfig() {
        // First step: the guide text shows intro_guide_2 followed by "(1/5)".
        stepCount++;
        guideText.setText(getString(R.string.intro_guide_2) + "(" + stepCount + "/" + totalSteps + ")");

        FirebaseRemoteConfig mFirebaseRemoteConfig = TbsApplication.getAppContext().getFirebaseRemoteConfig();

        // Normally cached config younger than 12 hours (43200 s) is reused; when the stored stale
        // flag is set the expiration is 0 so the fetch always goes to the server.
        long cacheExpiration = 3600 * 12;
        if (PrefStore.getRemoteConfigStaleState(this)) {
            cacheExpiration = 0;
        }

        long finalCacheExpiration = cacheExpiration;
        mFirebaseRemoteConfig.fetch(finalCacheExpiration)
                .addOnCompleteListener(this, (task) -> {
                    // Derived from the expiration rather than reread, so only a fetch actually
                    // done with expiration 0 clears the stale flag afterwards.
                    boolean staleState = finalCacheExpiration == 0;

                    TBSIntroActivity.this.onRemoteConfigFetched(staleState, mFirebaseRemoteConfig, task);
                });
    }

    private Handler getGuideHandler() {
        // A view's handler is null while it is not attached to a window, so callers skip posting
        // or removing the timeout in that case.
        return guideText != null ? this.guideText.getHandler() : null;
    }


    /**
     * The next step starts whether or not activation succeeded; applyRemoteConfig only logs a
     * failed activation.
     */
    private void onRemoteConfigActivated(FirebaseRemoteConfig mFirebaseRemoteConfig, Task<Boolean> task) {
        applyRemoteConfig(mFirebaseRemoteConfig, task);
        requestAppController();
    }

    private void onRemoteConfigFetched(boolean staleState, FirebaseRemoteConfig mFirebaseRemoteConfig, Task<Void> task) {
        // A successful fetch clears the stale flag (if it forced a refetch) and activates the
        // values; a failed fetch skips activation and applyRemoteConfig entirely and moves on to
        // the app controller step.
        if (task.isSuccessful()) {
            if (staleState) {
                PrefStore.setRemoteConfigStaleState(this, false);
            }

            mFirebaseRemoteConfig.activate()
                    .addOnCompleteListener(this, (task2) -> onRemoteConfigActivated(mFirebaseRemoteConfig, task2));
        } else {
            Log.e(TAG, "[Firebase] remote config fetch failed!");
            requestAppController();
        }
    }

    private void goToMainActivity() {
        // Guards against starting the main screen from an intro that is already finishing, for
        // example when several finish calls were queued; finish is still called in every case.
        if (!isFinishing()) {
            String channelName = getIntent().getStringExtra("startChannel");
            Intent intent = new Intent(TBSIntroActivity.this, TBSMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A start channel passed to the intro is forwarded unchanged so the main screen can
            // open on it.
            if (channelName != null) intent.putExtra("startChannel", channelName);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
        }

        TBSIntroActivity.this.finish();
    }

    private void onNoticeDone() {
        finishIntroDelayed();
    }

    private void finishIntroDelayed() {
        // Leaving the intro is always delayed by 500 ms on the intro layout's handler, after which
        // goToMainActivity runs on the UI thread.
        View v = TBSIntroActivity.this.findViewById(R.id.layout_intro);
        v.postDelayed(() -> {
            goToMainActivity();
        }, 500);
    }

    private void showNoticePopup() {
        // Shows intro_guide_6 with the current count, which by now has reached (5/5); this stage
        // adds no step.
        guideText.setText(getString(R.string.intro_guide_6) + "(" + stepCount + "/" + totalSteps + ")");

        if (!noticeUrl.isEmpty()) {
            long skipOneDayTime = PrefStore.getSkipOneDayTime(activityRef);
            int do_not_show_again_duration = PrefStore.getNoticeInfo(activityRef).getDo_not_show_again_duration();
            // The stored time and the clock are compared in seconds; with a duration of 24 hours
            // (86400 s) and the popup dismissed 1000 s ago, 1000 <= 86400 so the popup is skipped
            // and the intro ends.
            if (skipOneDayTime != 0 &&
                    (System.currentTimeMillis() / 1000 - skipOneDayTime <= TimeUnit.HOURS.toSeconds(do_not_show_again_duration))) {
                onNoticeDone();
            } else {
                AdInfo adInfo = PrefStore.getNoticeInfo(this);
                Intent intent = new Intent(this, TBSPopupActivity.class);
                intent.putExtra("noticeUrl", adInfo.getAdUrl());
                intent.putExtra("noticeLink", adInfo.getLinkUrl());
                // Request code 500 is the one onActivityResult checks; only a RESULT_OK answer
                // from the popup continues to the main screen.
                startActivityForResult(intent, 500);
            }
        } else {
            onNoticeDone();
        }
    }

    private void applyRemoteConfig(FirebaseRemoteConfig mFirebaseRemoteConfig, Task<Boolean> task) {
        // Runs only after activation completes; every value is read from the now active config and
        // stored in preferences for other screens.
        if (task.isSuccessful()) {
            Boolean updated = task.getResult();
            Log.d(TAG, "[Firebase] Config params updated: " + updated);

            String linkAppInfo = mFirebaseRemoteConfig.getString("ads_on_app_launch");
            // The launch notice JSON is parsed with Gson only to pull its ad URL, which decides
            // whether showNoticePopup shows anything.
            AdInfo appInfo = new Gson().fromJson(linkAppInfo, AdInfo.class);
            noticeUrl = appInfo.getAdUrl();

            PrefStore.setNoticeInfo(this, mFirebaseRemoteConfig.getString("ads_on_app_launch"));
            PrefStore.setMainPopupAds(this, mFirebaseRemoteConfig.getString("ads_on_main_screen"));
            PrefStore.setBannerAds(this, mFirebaseRemoteConfig.getString("ads_banner"));
            PrefStore.setTvAds(this, mFirebaseRemoteConfig.getString("ads_below_tv_screen"));
            // The latest Android version is taken from the nested latest_version object of the
            // "latest_app_info" JSON.
            String recentAppVersion = new Gson().fromJson(mFirebaseRemoteConfig.getString("latest_app_info"), AppInfo.class).getLatest_version().getAndroid();
            PrefStore.setRecentVersion(this, recentAppVersion);

            String opStrategyModel = mFirebaseRemoteConfig.getString("operation_strategy");
            PrefStore.setOpStrategy(this, opStrategyModel);

            String cdnInfoModel = mFirebaseRemoteConfig.getString("cdn_urls");
            PrefStore.setCdnInfo(this, cdnInfoModel);

            PrefStore.setDiloAdInfo(this, mFirebaseRemoteConfig.getString("dilo_ad_common"));
            String diloAdSetting = mFirebaseRemoteConfig.getString("dilo_ad_setting");
            PrefStore.setDiloAdSetting(this, diloAdSetting);
            // After the new Dilo settings are stored, the four cached FM/TV on-air and replay ad
            // entries are reset to empty strings.
            clearDiloAdInfo();
        } else {
            Log.e(TAG, "[Firebase] remote config activate failed!");
        }
    }

    private void requestBroadInfoFromOpenApi() {
        // Both requests are started without waiting for either; neither result affects the step
        // chain.
        requestBroadInfo(MediaType.FM_CHANNEL);
        requestBroadInfo(MediaType.TV_CHANNEL);
    }

    private void requestBroadInfo(MediaType mediaType) {
        String url = AppUtilsKt.getBroadInfoOpenApiUrl(this, mediaType);
        HttpRequests.httpGetRequest(this, url, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws org.json.JSONException {
                // Responses of 10 characters or fewer count as failures, which only log the media
                // type and keep the previous cached data.
                if ((response != null) && (response.length() > 10)) {
                    if (mediaType == MediaType.FM_CHANNEL) {
                        PrefStore.setFMBroadInfoFromOpenApi(TBSIntroActivity.this, response);
                    } else if (mediaType == MediaType.TV_CHANNEL) {
                        PrefStore.setTVBroadInfoFromOpenApi(TBSIntroActivity.this, response);
                    }

                } else {
                    fail();
                }
            }

            @Override
            public void fail() {
                Log.e(TAG, "requestBroadDataFromOpenApi fails : " + mediaType);
            }
        }, false);
    }

    private void requestAppController() {
        // Second step: FM schedule request, shown as "(2/5)".
        stepCount++;
        guideText.setText(getString(R.string.intro_guide_3) + "(" + stepCount + "/" + totalSteps + ")");

        HashMap<String, String> httpParam = new HashMap<>();
        httpParam.put("method", "appController");
        httpParam.put("reqId", "CBG001S");
        // Asks for the CH_A schedule; requestTvBroadData sends the same request for CH_B.
        httpParam.put("channel", "CH_A");
        httpParam.put("line", "5");


        // 1초 안에 응답이 없으면 캐시 데이터로 다음 단계를 진행
        AtomicBoolean dataLoaded = new AtomicBoolean(false);
        // Fires after one second without a response and hands the step to the cache loader, which
        // advances the chain only if cached FM data exists.
        Runnable timeoutRunnable =
                () -> {
                    loadFmBroadFromCache(dataLoaded);
                };

        // With no handler no timeout is posted, so the step waits for the network callback alone.
        if (getGuideHandler() != null) {
            getGuideHandler().postDelayed(timeoutRunnable, 1000);
        }

        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app2.do", httpParam, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws org.json.JSONException {
                if (getGuideHandler() != null) {
                    getGuideHandler().removeCallbacks(timeoutRunnable);
                }

                // Only a response longer than 10 characters replaces the cached FM schedule;
                // either way the chain continues unless the cache already advanced it.
                if ((response != null) && (response.length() > 10)) {
                    Log.d("CACHE", "requestFMBroadData : save the latest data into cache");
                    PrefStore.setFMBroadInfo(TBSIntroActivity.this, response);
                }

                // If the timeout already moved on using the cache, the late response only
                // refreshes the cache and does not start the next steps again.
                if (!dataLoaded.get()) {
                    requestTvBroadData();
                    requestBroadInfoFromOpenApi();
                }
            }

            @Override
            public void fail() {
                if (getGuideHandler() != null) {
                    getGuideHandler().removeCallbacks(timeoutRunnable);
                }

                if (!dataLoaded.get()) {
                    // A failed request still advances the chain after an error toast, so startup
                    // never stops at this step.
                    Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();

                    requestTvBroadData();
                    requestBroadInfoFromOpenApi();
                }
            }
        }, false);
    }

    /**
     * An empty cached value makes this do nothing, leaving the step to the network callback; a
     * non-empty one marks the step as loaded and starts the TV step and the open API requests.
     */
    private void loadFmBroadFromCache(AtomicBoolean dataLoaded) {
        String cacheData = PrefStore.getFMBroadInfo(this);

        if (!cacheData.isEmpty()) {
            Log.d("CACHE", "requestFMBroadData step is handled by cache");
            dataLoaded.set(true);

            requestTvBroadData();
            requestBroadInfoFromOpenApi();
        }
    }

    private void requestRecentNews() {
        // Fourth step, shown as "(4/5)" because requestTvBroadData always counts its step.
        stepCount++;
        guideText.setText(getString(R.string.intro_guide_4) + "(" + stepCount + "/" + totalSteps + ")");

        HashMap<String, String> httpParam = new HashMap<>();
        httpParam.put("method", "appController");
        httpParam.put("reqId", "CFF001S");
        httpParam.put("line", "5");

        AtomicBoolean dataLoaded = new AtomicBoolean(false);
        Runnable timeoutRunnable =
                () -> {
                    loadRecentNewsFromCache(dataLoaded);
                };

        if (getGuideHandler() != null) {
            getGuideHandler().postDelayed(timeoutRunnable, 1000);
        }

        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app2.do", httpParam, new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws org.json.JSONException {
                if (getGuideHandler() != null) {
                    getGuideHandler().removeCallbacks(timeoutRunnable);
                }

                // The response is parsed as a JSON array; two items titled A and B are stored as
                // "- A     - B     ", and an empty array leaves the cached news untouched.
                org.json.JSONArray jsonArray = new org.json.JSONArray(response);
                if (jsonArray.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        org.json.JSONObject jsonObject = jsonArray.getJSONObject(i);

                        sb.append("- ");
                        sb.append(AppUtilsKt.toText(jsonObject.getString("title")));
                        sb.append("     ");
                    }

                    Log.d("CACHE", "requestRecentNewsData : save the latest data into cache");
                    PrefStore.setRecentFirstNews(TBSIntroActivity.this, sb.toString());
                }

                // As in the other steps, the streaming step starts here only when the cache
                // fallback has not already started it.
                if (!dataLoaded.get()) {
                    requestStreamingData();
                }
            }

            @Override
            public void fail() {
                if (getGuideHandler() != null) {
                    getGuideHandler().removeCallbacks(timeoutRunnable);
                }

                if (!dataLoaded.get()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
                    requestStreamingData();
                }
            }
        }, false);
    }

    /**
     * Any non-empty cached news string lets the timeout advance to the streaming step without
     * waiting for the response.
     */
    private void loadRecentNewsFromCache(AtomicBoolean dataLoaded) {
        String cacheData = PrefStore.getRecentFirstNews(this);

        if (!cacheData.isEmpty()) {
            Log.d("CACHE", "requestRecentNewsData step is handled by cache");
            dataLoaded.set(true);

            requestStreamingData();
        }
    }

    private void requestStreamingData() {
        // Fifth and last counted step, shown as "(5/5)".
        stepCount++;
        guideText.setText(getString(R.string.intro_guide_5) + "(" + stepCount + "/" + totalSteps + ")");

        // The backup-play flag is reset to false at every start, before the streaming URLs are
        // requested.
        PrefStore.setBackupPlay(getApplicationContext(), false);

        AtomicBoolean dataLoaded = new AtomicBoolean(false);
        Runnable timeoutRunnable =
                () -> {
                    loadStreamingFromCache(dataLoaded);
                };

        if (getGuideHandler() != null) {
            getGuideHandler().postDelayed(timeoutRunnable, 1000);
        }
        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app/response/CHA001S.jsp", new HttpTask.HttpCallback() {
            @Override
            public void success(String response) throws org.json.JSONException {
                if (getGuideHandler() != null) {
                    getGuideHandler().removeCallbacks(timeoutRunnable);
                }

                // An empty JSON object leaves every streaming setting as it was and only moves on.
                org.json.JSONObject jsonObject = new org.json.JSONObject(response);
                if (jsonObject.length() > 0) {
                    Log.d("CACHE", "requestStreamingData : save the latest data into cache");

                    String _fmStreamingApiUrl = jsonObject.getString("FM_LIVE");
                    String _efmStreamingApiUrl = jsonObject.getString("EFM_LIVE");
                    String _tvStreamingApiUrl = jsonObject.getString("TV_LIVE");
                    String _chineseProgramStartTime = jsonObject.getString("PG2060551E_STR_ON_DATE");
                    String _chineseProgramEndTime = jsonObject.getString("PG2060551E_END_ON_DATE");
                    String _useExoPlayer = jsonObject.getString("NEW_PLAYER");

                    // Empty streaming URLs are not stored, so the previously cached FM, EFM and TV
                    // URLs stay in use.
                    if (_fmStreamingApiUrl != null && !_fmStreamingApiUrl.equals("")) {
                        PrefStore.setFMStreamingUrl(TBSIntroActivity.this, _fmStreamingApiUrl);
                    }
                    if (_efmStreamingApiUrl != null && !_efmStreamingApiUrl.equals("")) {
                        PrefStore.setEFMStreamingUrl(TBSIntroActivity.this, _efmStreamingApiUrl);
                    }
                    if (_tvStreamingApiUrl != null && !_tvStreamingApiUrl.equals("")) {
                        PrefStore.setTVStreamingUrl(TBSIntroActivity.this, _tvStreamingApiUrl);
                    }

                    // The program times and the player flag are stored as received, with no empty
                    // check.
                    PrefStore.setChineseProgramStartTime(TBSIntroActivity.this, _chineseProgramStartTime);
                    PrefStore.setChineseProgramEndTime(TBSIntroActivity.this, _chineseProgramEndTime);

                    PrefStore.setExoPlayerUseYn(TBSIntroActivity.this, _useExoPlayer);
                }

                // Ending the chain means showing the notice popup (or finishing) and sending the
                // platform report.
                if (!dataLoaded.get()) {
                    showNoticePopup();
                    reportPlatform();
                }
            }

            @Override
            public void fail() {
                if (getGuideHandler() != null) {
                    getGuideHandler().removeCallbacks(timeoutRunnable);
                }

                if (!dataLoaded.get()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();

                    showNoticePopup();
                    reportPlatform();
                }
            }
        }, false);
    }

    private void loadStreamingFromCache(AtomicBoolean dataLoaded) {
        // Only the cached FM streaming URL is checked; if it is empty the timeout does nothing and
        // the response decides.
        String cacheData = PrefStore.getFMStreamingUrl(this);

        if (!cacheData.isEmpty()) {
            Log.d("CACHE", "requestStreamingData step is handled by cache");
            dataLoaded.set(true);

            showNoticePopup();
            reportPlatform();
        }
    }

    private void requestTvBroadData() {
        // Third step: the counter advances even when the TV request is skipped, so later steps
        // still show 4 and 5.
        stepCount++;
        guideText.setText(getString(R.string.intro_guide_3) + "(" + stepCount + "/" + totalSteps + ")");

        // 기본 채널이 channel_array의 세 번째 항목일 때만 CH_B 편성 정보를 요청
        if (!defaultChannel.equals(channelArray[2])) {
            // For any other default channel the TV schedule is not requested and the chain goes
            // straight to the news step.
            requestRecentNews();
            return;
        }
        HashMap<String, String> httpParam = new HashMap<>();
        httpParam.put("method", "appController");
        httpParam.put("reqId", "CBG001S");
        httpParam.put("channel", "CH_B");
        httpParam.put("line", "5");

        AtomicBoolean dataLoaded = new AtomicBoolean(false);
        Runnable timeoutRunnable =
                () -> loadTvBroadFromCache(dataLoaded);

        if (getGuideHandler() != null) {
            getGuideHandler().postDelayed(timeoutRunnable, 1000);
        }

        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app2.do", httpParam,
                new HttpTask.HttpCallback() {
                    @Override
                    public void success(String response) throws org.json.JSONException {
                        if (getGuideHandler() != null) {
                            getGuideHandler().removeCallbacks(timeoutRunnable);
                        }

                        if (response != null && response.length() > 10) {
                            Log.d("CACHE", "requestTVBroadData : save the latest data into cache");
                            PrefStore.setTVBroadInfo(TBSIntroActivity.this, response);
                        }

                        if (!dataLoaded.get()) {
                            requestRecentNews();
                        }
                    }

                    @Override
                    public void fail() {
                        if (getGuideHandler() != null) {
                            getGuideHandler().removeCallbacks(timeoutRunnable);
                        }

                        if (!dataLoaded.get()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();

                            requestRecentNews();
                        }
                    }

                }, false);
    }

    /**
     * Mirrors the FM cache loader: a non-empty cached TV schedule lets the timeout move on to the
     * news step.
     */
    private void loadTvBroadFromCache(AtomicBoolean dataLoaded) {
        String cacheData = PrefStore.getTVBroadInfo(this);

        if (!cacheData.isEmpty()) {
            Log.d("CACHE", "requestTVBroadData step is handled by cache");
            dataLoaded.set(true);
            requestRecentNews();
        }
    }

    /**
     * Resets the four per-screen Dilo ad entries to empty strings.
     */
    private void clearDiloAdInfo() {
        PrefStore.setDiloAdFmOnAir(this, "");
        PrefStore.setDiloAdTvOnAir(this, "");
        PrefStore.setDiloAdFmReplay(this, "");
        PrefStore.setDiloAdTvReplay(this, "");
    }

    private void reportPlatform() {
        // The report is sent with a null callback, so its result is not handled here and does not
        // affect the startup chain.
        HashMap<String, String> httpParam = new HashMap<>();
        httpParam.put("method", "appController");
        httpParam.put("reqId", "CUU001I");
        httpParam.put("platform", "A");

        HttpRequests.httpGetRequest(this, "https://broadcaster.example/app2.do", httpParam,
                null, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 500 are checked; a RESULT_OK from the notice popup leads
        // to the main screen, and any other result leaves the intro open.
        if (requestCode == 500) {
            if (resultCode == RESULT_OK) {
                onNoticeDone();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
