/*
 * Main screen that hosts the FM and TV channel pages in a ViewPager with swiping turned off, plus
 * a left drawer menu, a stack of child screens, a shared comment bar and an ad overlay. onCreate
 * wires the views and receivers, starts the program-info fetcher and binds PlayerService. When the
 * service connects, connectPlayer picks the start tab by clicking a channel button. That click
 * runs channelClickListener, which switches the page, records currentChannel and calls
 * updateChannelTab to pause and resume fragments and retarget the fetcher. For ads,
 * onDiloAdRequest waits a per-type delay, then onAdRequest builds a request from the static
 * diloTBSAdType and related statics. adReceiver reacts to the SDK events and calls
 * setPlayerAfterDilo to resume playback. Those static fields and the static ad views are assigned
 * in onCreate, so the static ad methods need an activity to have been created first.
 */
package com.zalmevo.tbs.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.adapter.MainPagerAdapter;
import com.zalmevo.tbs.common.AnimationListenerAdapter;
import com.zalmevo.tbs.config.AdInfo;
import com.zalmevo.tbs.config.DiloAdType;
import com.zalmevo.tbs.content.ContentItem;
import com.zalmevo.tbs.content.TimeUtils;
import com.zalmevo.tbs.database.AlarmDao;
import com.zalmevo.tbs.database.TbsDatabaseHelper;
import com.zalmevo.tbs.databinding.MainBinding;
import com.zalmevo.tbs.fragment.AodPodcastFragment;
import com.zalmevo.tbs.fragment.BaseFragment;
import com.zalmevo.tbs.fragment.DrawerMenuFragment;
import com.zalmevo.tbs.fragment.FmRadioFragment;
import com.zalmevo.tbs.fragment.ReplayFragment;
import com.zalmevo.tbs.fragment.SettingsFragment;
import com.zalmevo.tbs.fragment.TvFragment;
import com.zalmevo.tbs.model.AlarmSchedule;
import com.zalmevo.tbs.model.BroadcastInfo;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.service.AutoAppScheduler;
import com.zalmevo.tbs.service.BroadcastInfoFetcher;
import com.zalmevo.tbs.service.BroadcastInfoListener;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.AdDialog;
import com.zalmevo.tbs.views.CustomAlertDialog;
import com.zalmevo.tbs.views.NonSwipeViewPager;

import kr.co.cynevo.sdk.AdView;
import kr.co.cynevo.sdk.AdManager;
import kr.co.cynevo.sdk.SdkConstants;
import kr.co.cynevo.sdk.RequestParam;

import nlogger.NLogger;
import nlogger.util.Strings;

import org.json.JSONArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import torrevel.track.TrackException;
import torrevel.track.WiseLogger;

/**
 * Implements BroadcastInfoListener so BroadcastInfoFetcher can push current program data into
 * onBraodcastInfoReceive. Implements OnCommentPostedListener so channel fragments can clear the
 * shared comment field after posting.
 */
public class TBSMainActivity extends BaseActivity implements BroadcastInfoListener, BaseFragment.OnCommentPostedListener {
    private static CountDownTimer countDownTimer;
    /**
     * Set false in onCreate and true in onDestroy, so other classes can tell whether the main
     * screen has been torn down.
     */
    public static boolean isActivityDestroy;
    /**
     * Gate for onKeyboardLayoutChanged: keyboard handling runs only while this is true. This class
     * only ever clears it, in the keyboard-closed branch. It is public so other code can raise it
     * before the comment bar should follow the keyboard.
     */
    public static boolean isMainShow;
    /**
     * Launch intent kept statically so adReceiver can hand it back to setResult when an ad becomes
     * ready, replacing the RESULT_OK set in onCreate.
     */
    private static Intent startIntent;

    /**
     * Registered in onCreate only while null, then unregistered and nulled in onDestroy, so each
     * instance registers it at most once.
     */
    HeadsetPlugReceiver headsetReceiver;
    /**
     * Same lifecycle as headsetReceiver: created and registered in onCreate when null,
     * unregistered and nulled in onDestroy.
     */
    WebNavigationReceiver webNavigationReceiver = null;
    /**
     * Created lazily by startFetchingProgramInfo. Its timer restarts in onStart and stops in
     * onStop, and stopProgramInfoService in onDestroy drops it completely.
     */
    private BroadcastInfoFetcher programInfoService;
    /**
     * Created in onCreate, where scheduleNextEvent is first called; every onStop calls
     * scheduleNextEvent again.
     */
    private AutoAppScheduler autoAppScheduler;
    public static final int START_ACTIVITY_IN_SIDE_MENU = 115;

    /**
     * Page 0 is the FM fragment and page 1 the TV fragment. Paging is disabled, so only the
     * channel buttons move between pages.
     */
    private NonSwipeViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    /**
     * Cached from pagerAdapter by ensureFragmentsLoaded. They stay null until the adapter has
     * created its pages, which is why most callers run ensureFragmentsLoaded or null-check first.
     */
    FmRadioFragment fmFragment;
    TvFragment tvFragment;

    private Button tvChannelButton;
    private Button fmChannelButton;

    private MainBinding binding;
    private DrawerLayout drawerLayout;
    private FrameLayout childScreenContainer;
    private DrawerMenuFragment leftMenuFragment;

    /**
     * Count of child fragments stacked in childScreenContainer. showChildScreen increments it and
     * childScreenBackPressed decrements it; zero means back is not consumed by child screens.
     */
    private int childScreenDepth = 0;

    private PlayerService playerService;
    /**
     * Time of the back press that showed the exit toast. A further press within 2000 ms of it
     * exits the app.
     */
    private long lastBackPressTime;

    /**
     * The first top-level back press shows an interstitial ad and sets this flag. Only after that
     * does the two-press exit apply. Nothing resets it, so the interstitial appears once per
     * activity instance.
     */
    private boolean exitHintShown = false;

    /**
     * 0 means the FM page and 1 the TV page. It is kept equal to the pager position and decides
     * which fragment receives program info and comments, and which live ad type is chosen.
     */
    private int currentChannel = 0;

    public static PlayerView mainPlayerView;

    private Button newsButton;
    private Button registButton;
    private LinearLayout commentArea;
    private EditText commentEdit;

    private RewardedVideoAd rewardedAd;

    /**
     * Built when the activity is instantiated on the main thread, so the delayed connectPlayer
     * retries posted here run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Shared by both channel buttons and also fired by performClick from connectPlayer and
     * openOnAir, so every channel change takes the same path. That path switches the page, records
     * currentChannel, reports the channel over HTTP, then runs updateChannelTab.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The playing title doubles as the ad-in-progress flag. adReceiver sets it to
            // txt_dilo_ad_ing when an ad starts and replaces it when ads finish or are skipped, so
            // taps are ignored only while an ad plays.
            if (playerService == null || playerService.getPlayingTitle().equals(getString(R.string.txt_dilo_ad_ing))) {
                return; // 플레이어 연결 전이거나 광고 재생 중이면 처리하지 않는다.
            }

            // Request parameters common to both channels; only the "channel" entry differs between
            // the two buttons.
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("method", "appController");
            paramMap.put("reqId", "CUU002I");
            paramMap.put("platform", "A");

            int id = view.getId();
            if (id == R.id.btn_fm_channel) {
                // Setting the page that is already shown does not fire onPageSelected. The
                // explicit assignment on the next line keeps currentChannel right in that case
                // too.
                viewPager.setCurrentItem(0, false);
                currentChannel = 0;

                paramMap.put("channel", "CH_A");
                HttpRequests.httpGetRequest(TBSMainActivity.this, "https://broadcaster.example/app2.do", paramMap, null, false);
            } else if (id == R.id.btn_tv_channel) {
                viewPager.setCurrentItem(1, false);
                currentChannel = 1;

                paramMap.put("channel", "CH_B");
                HttpRequests.httpGetRequest(TBSMainActivity.this, "https://broadcaster.example/app2.do", paramMap, null, false);
            }
            // Runs on every click, even when the tab did not change, so fragment pause and resume
            // and the fetcher channel are re-evaluated each time.
            updateChannelTab();
        }
    };

    /**
     * When the service binds, connectPlayer(0) selects the start tab. onServiceDisconnected clears
     * the reference, which is why every other use null-checks playerService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only PlayerService's own binder is accepted; any other binder leaves playerService
            // null and no start tab is chosen.
            if (iBinder instanceof PlayerService.ServiceBinder) {
                playerService = ((PlayerService.ServiceBinder) iBinder).getService();
                connectPlayer(0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            playerService = null;
        }
    };

    /**
     * Registered in onResume and removed in onStop, so the finish action is acted on only between
     * those two callbacks.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishPlayerAndApp();
        }
    };

    /**
     * Lets unregisterFinishReceiver skip both unregister calls when nothing was registered, for
     * example in an onStop without a matching onResume.
     */
    private boolean finishReceiverRegistered = false;

    public TBSMainActivity() {
        // 생성만 되고 등록되지 않는 광고 진행 수신기
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                switch (action) {
                    case "kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_LOG":
                        Log.d("TBS_DILO_AD", intent.getStringExtra("msg"));
                        break;

                    case "kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_ON_PROGRESS": {
                        double currentSec = intent.getDoubleExtra("currentSec", 0.0);
                        double totalSec = intent.getDoubleExtra("totalSec", 0.0);
                        // Progress is a percentage: currentSec 3.0 of totalSec 15.0 gives 20. In
                        // Java, a totalSec of 0.0 makes the double division NaN, which casts to 0,
                        // or Infinity, which casts to Integer.MAX_VALUE.
                        adProgressBar.setProgress((int) (currentSec * 100.0 / totalSec));
                        break;
                    }

                    case "kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_AD": {
                        intent.getStringExtra("adInfo");
                        double currentSec = intent.getDoubleExtra("currentSec", 0.0);
                        double totalSec = intent.getDoubleExtra("totalSec", 0.0);
                        adProgressBar.setProgress((int) (currentSec * 100.0 / totalSec));
                        break;
                    }

                    default:
                        break;
                }
            }
        };
    }

    /**
     * 종료 브로드캐스트를 받으면 방송을 끝내고 앱을 종료한다.
     */
    private void finishPlayerAndApp() {
        // Does nothing when the service is not bound. Otherwise the service call, not this
        // activity, ends the broadcast and the application.
        if (playerService != null) {
            playerService.finishBroadcastAndApplication(true);
        }
    }

    /**
     * Re-registers stored channel alarms of one category that the system does not report as
     * registered. Rows are parsed one by one, so a bad row is logged and skipped while the rest
     * continue. Rows whose alarm id is -1 are never registered, and a null result from the DAO
     * does nothing.
     */
    private void registerAlarmChannel(AlarmDao alarmDao, MediaType alarmCategory) {
        JSONArray alarmArr = alarmDao.selectAlarmData(TbsDatabaseHelper.ALARM_CHANNEL, alarmCategory);
        if (alarmArr != null) {
            for (int i = 0; i < alarmArr.length(); i++) {
                try {
                    AlarmSchedule alarmSchedule = new AlarmSchedule(alarmArr.getJSONObject(i));
                    boolean isAlarmRegisted = AppUtils.isAlarmRegisted(TBSMainActivity.this, alarmSchedule.getAlarmId());

                    if (!isAlarmRegisted && alarmSchedule.getAlarmId() != -1) {
                        AppUtils.registerAlarm(TBSMainActivity.this, alarmSchedule, alarmSchedule.getAlarmId(), false);
                    }
                } catch (Exception e) {
                    Log.e(tag, "JSONException Occur");
                }
            }
        }
    }

    /**
     * Runs from onCreate and re-registers missing FM channel alarms first, then TV channel alarms,
     * through a single opened DAO.
     */
    private void registerAlarmChannels() {
        AlarmDao alarmDao = new AlarmDao(this).openDatabase();
        registerAlarmChannel(alarmDao, MediaType.FM_CHANNEL);
        registerAlarmChannel(alarmDao, MediaType.TV_CHANNEL);
    }

    /*
     * 앱 종료 브로드캐스트 수신을 등록한다.
     */
    private void registerFinishReceiver() {
        // OS에 등록
        IntentFilter intentFilter = new IntentFilter("com.zalmevo.tbs.finish.action");
        // RECEIVER_NOT_EXPORTED limits the system registration to broadcasts from this app. The
        // LocalBroadcastManager registration on the next lines also catches in-process local sends
        // of the same action.
        registerReceiver(finishReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        // 앱 내부 브로드캐스트에도 등록
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
        finishReceiverRegistered = true;
    }

    /**
     * Starts WiseLogger; any failure is only logged, so startup continues without it.
     */
    private void startDiloLogging() {
        try {
            WiseLogger.startLogging(this, "app.B001.broadcaster.example", "https://weblog.example/wlo/Logging");
        } catch (TrackException e) {
            // 로거 시작에 실패한 경우
            Log.e("send_log", e.getMessage());
        } catch (Exception e) {
            Log.e("send_log", e.getMessage());
        }
    }


    /**
     * Delegates to the TV fragment. onBackPressed calls it when the TV page is in sensor
     * landscape, so back leaves landscape before doing anything else.
     */
    private void restoreOrientation() {
        tvFragment.setActivityOrientation();
    }

    /**
     * Every activity started from this screen slides in from the bottom while this one fades out.
     * startActivityForResult below applies the same transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
    }

    /**
     * Creates the fetcher only once, attaches this activity as listener and points it at the
     * current channel before the first fetch. Later calls just restart fetching on the existing
     * instance.
     */
    private void startFetchingProgramInfo() {
        if (programInfoService == null) {
            programInfoService = new BroadcastInfoFetcher();
            programInfoService.setListener(this);
            setCurrentChannelToInfoService();
        }

        programInfoService.startFetchCurrentProgramInfo();
    }

    /**
     * Called from onDestroy. The timer is stopped and the listener detached before the reference
     * is dropped, so a later startFetchingProgramInfo would build a fresh fetcher.
     */
    private void stopProgramInfoService() {
        if (programInfoService != null) {
            programInfoService.stopTimer();
            programInfoService.clearListener();
            programInfoService = null;
        }
    }

    /**
     * Removes the system and local registrations together. Failures such as an unknown receiver
     * are swallowed, and the flag is cleared regardless, so it stays in step with
     * registerFinishReceiver.
     */
    private void unregisterFinishReceiver() {
        if (finishReceiverRegistered) {
            try {
                unregisterReceiver(finishReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            } catch (Exception e) {
            }
            finishReceiverRegistered = false;
        }
    }

    /**
     * The stored skip time is compared against currentTimeMillis / 1000, so it is in seconds.
     * Example: a skip stored at 1000 with a 24-hour duration shows the popup again once now
     * exceeds 1000 + 86400. A stored 0 means never skipped, so the popup shows whenever the ad URL
     * is valid.
     */
    private void showMainPopupIfNeeded() {
        AdInfo popupAds = PrefStore.getMainPopupAds(this);
        if (URLUtil.isValidUrl(popupAds.getAdUrl())) {
            long popupUnshowTime = PrefStore.getSkipOneDayTimeForMainPopup(this);
            long hours = PrefStore.getMainPopupAds(this).getDo_not_show_again_duration();

            if ((popupUnshowTime == 0) || (((System.currentTimeMillis() / 1000) - popupUnshowTime) > TimeUnit.HOURS.toSeconds(hours))) {
                new AdDialog(this, popupAds).show();
            }
        }
    }

    /**
     * Full mode lets the child container reach the bottom of the screen. Otherwise the bottom
     * margin reserves the area below the current channel's news view. Example: content height 1800
     * with news view Y 1500 gives a 300 margin. The active channel fragment must already be
     * cached.
     */
    private void updateChildScreenMargin(boolean isUseChildMarginFull) {
        ViewGroup.LayoutParams layoutParams = childScreenContainer.getLayoutParams();
        View appContentView = findViewById(R.id.view_activity_content);

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            if (isUseChildMarginFull) {
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
            } else {
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = appContentView.getHeight() - (currentChannel == 0 ? fmFragment.getYOfNewsView() : tvFragment.getYOfNewsView());
            }

            // The margin is changed in place, so setLayoutParams is what makes the container lay
            // out again with the new value.
            childScreenContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * When compareAppVersion reports that the stored recent version calls for an update, a dialog
     * offers to open the store page; Cancel only dismisses it.
     */
    private void checkAppUpdate() {
        if (AppUtilsKt.compareAppVersion(this, PrefStore.getRecentVersion(this))) {
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(this);
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.update_app_message));
            builder.setPositiveButton(getString(R.string.alert_ok), (dialog, which) -> onUpdateDialogOk(dialog, which));
            builder.setNegativeButton(getString(R.string.alert_cancel), null);
            builder.show();
        }
    }

    private void onUpdateDialogOk(DialogInterface dialog, int which) {
        AppUtilsKt.openAppStorePage(this);
    }

    /**
     * Marks the selected tab button, then swaps the active fragment in two cases. One is when the
     * service is playing a different channel than the selected tab. The other is when
     * backFromChildScreen is set, which forces pause and resume even if nothing changed. With no
     * bound service and no child-screen return, the fragments are left alone. The fetcher is
     * retargeted last.
     */
    private void updateChannelTab() {
        ensureFragmentsLoaded();
        if (currentChannel == 0) {
            fmChannelButton.setSelected(true);
            tvChannelButton.setSelected(false);

            if (playerService != null && playerService.getPlayingChannel() != MediaType.FM_CHANNEL) {
                tvFragment.pauseFragment();
                fmFragment.resumeFragment();
            }

            if (backFromChildScreen) {
                tvFragment.pauseFragment();
                fmFragment.resumeFragment();
            }

        } else if (currentChannel == 1) {
            fmChannelButton.setSelected(false);
            tvChannelButton.setSelected(true);

            if (playerService != null && playerService.getPlayingChannel() != MediaType.TV_CHANNEL) {
                fmFragment.pauseFragment();
                tvFragment.resumeFragment();
            }

            if (backFromChildScreen) {
                fmFragment.pauseFragment();
                tvFragment.resumeFragment();
            }
        }

        setCurrentChannelToInfoService();
    }

    /**
     * Returns true once the FM fragment is cached. The TV fragment is fetched but not checked.
     * With the offscreen limit of 2 set in setupViewPager, the adapter keeps both pages alive, so
     * the pair normally appears together.
     */
    private boolean ensureFragmentsLoaded() {
        if (fmFragment == null) {
            fmFragment = (FmRadioFragment) pagerAdapter.getFragment(0);
        }
        if (tvFragment == null) {
            tvFragment = (TvFragment) pagerAdapter.getFragment(1);
        }

        if (fmFragment == null) {
            return false;
        }

        return true;
    }

    /**
     * From Android O on, a background app must use startForegroundService rather than
     * startService. Binding afterwards delivers the binder to playerConnection, which then calls
     * connectPlayer.
     */
    private void startPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                TbsApplication.getAppContext().getAppLifecycleObserver().isAppBackgrounded()) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    /**
     * The drawer fragment is added with commit(), which runs asynchronously, so leftMenuFragment
     * is not attached the moment onCreate continues.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftMenuFragment = new DrawerMenuFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_left_menu, leftMenuFragment)
                .commit();

        ImageButton leftMenuButton = (ImageButton) findViewById(R.id.btn_left_menu);
        leftMenuButton.setOnClickListener(view -> onMenuButtonClick(view));
    }

    private void setupChannelButtons() {
        fmChannelButton = (Button) findViewById(R.id.btn_fm_channel);
        tvChannelButton = (Button) findViewById(R.id.btn_tv_channel);
        fmChannelButton.setOnClickListener(channelClickListener);
        tvChannelButton.setOnClickListener(channelClickListener);
    }

    /**
     * Keeps both channel pages alive and disables swiping. onPageSelected mirrors the page into
     * currentChannel. The channel buttons are wired last because their listener needs viewPager to
     * exist.
     */
    private void setupViewPager() {
        viewPager = (NonSwipeViewPager) findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPagingEnabled(false);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                currentChannel = position;
            }
        });

        setupChannelButtons();
    }

    /**
     * Before popping, applies the margin mode of the fragment that will be revealed; popBackStack
     * itself runs asynchronously.
     */
    private void popChildFragment(FragmentManager manager) {
        ListUtils.let(manager.getFragments(), fragments -> {
            updateChildMarginFromBackStack(fragments);
        });
        manager.popBackStack();
    }

    /**
     * Uses the second-to-last fragment the manager reports as the one being revealed. If the list
     * ends with [..., A, B], A's isShowFull decides the margin. With fewer than two fragments the
     * margin is left unchanged.
     */
    private void updateChildMarginFromBackStack(List<Fragment> fragments) {
        if (fragments.size() > 1) {
            Fragment child = fragments.get(fragments.size() - 2);
            if (child instanceof BaseFragment) {
                updateChildScreenMargin(((BaseFragment) child).isShowFull);
            }
        }
    }

    public void closeMenu() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public void showChildScreen(Fragment fragment) {
        showChildScreen(fragment, false);
    }

    /**
     * Opening a ReplayFragment from the TV page pauses the TV fragment first. isShowFull is stored
     * on the fragment so popChildFragment can restore its margin later. The first child replaces
     * the container content behind a whole-container fade-in. Deeper children are added on top
     * with fragment animations. Each child gets its own back-stack entry, so
     * childScreenBackPressed can remove them one at a time.
     */
    public void showChildScreen(Fragment fragment, boolean isTotalFull) {
        if (isTvFragment() && fragment instanceof ReplayFragment) {
            tvFragment.pauseFragment();
        }

        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).isShowFull = isTotalFull;
        }
        childScreenContainer.setVisibility(View.VISIBLE);

        updateChildScreenMargin(isTotalFull);

        if (childScreenDepth == 0) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            childScreenContainer.startAnimation(fadeIn);

            this.getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("child_screen")
                    .replace(childScreenContainer.getId(), fragment, fragment.getClass().getSimpleName())
                    .commit();
        } else {
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, 0, 0, R.anim.fade_out)
                    .add(childScreenContainer.getId(), fragment, fragment.getClass().getSimpleName())
                    .addToBackStack("child_screen")
                    .commit();
        }

        childScreenDepth++;

        closeMenu();
    }

    /**
     * Returns true when back was consumed by a child screen. At depth 1 the container fades out,
     * and the entry is popped and the container hidden only when the animation ends, so the screen
     * stays visible during the fade. Deeper levels pop at once. The depth drops immediately in
     * both cases, so at depth 2 one press leaves depth 1.
     */
    public boolean childScreenBackPressed() {
        if (childScreenContainer.getVisibility() == View.VISIBLE && childScreenDepth >= 1) {
            if (childScreenDepth == 1) {
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                fadeOut.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        getSupportFragmentManager().popBackStackImmediate();
                        childScreenContainer.setVisibility(View.GONE);
                    }
                });
                childScreenContainer.startAnimation(fadeOut);
            } else {
                ListUtils.let(getSupportFragmentManager(), fragmentManager -> {
                    popChildFragment(fragmentManager);
                });
            }

            childScreenDepth--;

            return true;
        }
        return false;
    }

    /**
     * Set when the last child screen closes and cleared by the next back press that reaches the
     * main screen. While it is set, updateChannelTab always pauses the other channel and resumes
     * the visible one.
     */
    private boolean backFromChildScreen = false;

    /**
     * Order of precedence: close a child screen, then leave TV landscape, then close the drawer,
     * and only then exit. On exit, the first press shows an interstitial and the second shows a
     * toast and records the time. Example: a toast at t = 5000 lets a press at 6500 (within 7000)
     * exit, while a press at 7500 shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (childScreenBackPressed()) {
            if (childScreenDepth == 0) {
                backFromChildScreen = true;

                if (currentChannel == 1) {
                    // Closing the last child screen resets the ad type to the live type of the
                    // visible channel, so the next ad request and setPlayerAfterDilo target live
                    // playback instead of a replay.
                    diloTBSAdType = "TV_ONAIR";
                } else if (currentChannel == 0) {
                    diloTBSAdType = "FM_ONAIR";
                }

                updateChannelTab();
            }
            return;
        }
        backFromChildScreen = false;

        if (currentChannel == 1 && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            restoreOrientation();
            return;
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        if (!exitHintShown) {
            exitHintShown = true;
            TbsApplication.getAppContext().showInterstitialAds();
        } else if (System.currentTimeMillis() > this.lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.backkey_double_touch_exit_message), Toast.LENGTH_SHORT).show();
            return;
        } else if (System.currentTimeMillis() <= this.lastBackPressTime + 2000) {
            // The activity finishes first, then the service is asked to end the broadcast and the
            // application, the same call the finish broadcast makes.
            finish();
            if (playerService != null) {
                playerService.finishBroadcastAndApplication(true);
            }
        }
    }

    /*
     * 현재 방송 정보를 받아 선택된 채널 화면과 플레이어에 전달한다.
     */
    @Override
    public void onBraodcastInfoReceive(BroadcastInfo broadcastInfo) {
        // Info is dropped entirely until the FM fragment is cached. After that, only the visible
        // channel's fragment receives it, while the bound service always receives it.
        if (!ensureFragmentsLoaded()) {
            return;
        }

        switch (currentChannel) {
            case 0:
                fmFragment.setBroadcastInfo(broadcastInfo);

                break;
            case 1:
                tvFragment.setBroadcastInfo(broadcastInfo);
                break;
            default:
                break;
        }

        if (playerService != null) {
            playerService.setCurrentBroadCast(broadcastInfo);
        }
    }

    @Override
    public void onCommentWrittenPosted() {
        if (commentEdit != null)
            commentEdit.setText("");
    }

    private void onMenuButtonClick(View view) {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Runs on every global layout of the content view. The keyboard counts as open when the decor
     * height minus the visible frame height exceeds 400. Example: 2000 - 1200 = 800 opens the bar,
     * while 2000 - 1950 = 50 closes it. On close, the typed text is handed to the visible channel
     * fragment and isMainShow is cleared, so later layouts are ignored until it is raised again.
     */
    private void onKeyboardLayoutChanged(final Window window) {
        Rect rect = new Rect();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);

        if (isMainShow) {
            int keyboardHeight = decorView.getHeight() - rect.height();

            if (keyboardHeight > 400)   // 키보드가 열린 상태
            {
                // Places the comment bar 180 above the bottom of the visible frame, whose bottom
                // edge is the top of the keyboard area.
                commentArea.setY(rect.bottom - 180);
                commentArea.setVisibility(View.VISIBLE);
                commentEdit.requestFocus();
            } else    // 키보드가 닫힌 상태
            {
                commentArea.setVisibility(View.INVISIBLE);
                if (currentChannel == 0) {
                    if (fmFragment != null && fmFragment.isVisible()) {
                        fmFragment.setComment(commentEdit.getText().toString());
                    }
                } else {
                    if (tvFragment != null && tvFragment.isVisible()) {
                        tvFragment.setComment(commentEdit.getText().toString());
                    }
                }

                isMainShow = false;
            }
        }
    }

    private void onNewsClick(View view) {
        Log.d("FM_NEWS", "===> News Touched");
        TBSNewsActivity.runActivity(this);
    }

    /**
     * Copies the current text into the visible fragment before posting, because otherwise the
     * fragment only receives the text when the keyboard closes. Nothing is posted if that fragment
     * is missing or not visible.
     */
    private void onRegistClick(View view) {
        if (currentChannel == 0) {
            if (fmFragment != null && fmFragment.isVisible()) {
                fmFragment.setComment(commentEdit.getText().toString());  // 전송 전에 입력 내용을 다시 세팅한다.
                fmFragment.registBbsContent();
            }
        } else {
            if (tvFragment != null && tvFragment.isVisible()) {
                tvFragment.setComment(commentEdit.getText().toString());  // 전송 전에 입력 내용을 다시 세팅한다.
                tvFragment.registBbsContent();
            }
        }
    }

    /**
     * Uses performClick so the switch behaves exactly like a user tap, including the ad guard and
     * the HTTP report. Any channel other than 0 or 1 only closes the menu.
     */
    public void openOnAir(int channel) {
        if (channel == 0) {
            fmChannelButton.performClick();
        } else if (channel == 1) {
            tvChannelButton.performClick();
        }

        closeMenu();
    }

    /**
     * Looks the fragment up by its simple class name, the same tag showChildScreen uses. It
     * therefore finds the settings screen only when that screen was opened as a child screen.
     */
    public void refreshNetworkSwitch(boolean isNetworkEnabled) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName());
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).refreshNetworkSwitchState(isNetworkEnabled);
        }
    }

    public void refreshLoginState() {
        leftMenuFragment.refreshLoginCheckState();
    }

    public boolean isTvFragment() {
        return currentChannel == 1;
    }

    /**
     * Does nothing before the fetcher exists; startFetchingProgramInfo calls it right after
     * creating the fetcher so the channel is applied from the first fetch.
     */
    public void setCurrentChannelToInfoService() {
        if (currentChannel == 0 && programInfoService != null) {
            programInfoService.setCurrentChannel(MediaType.FM_CHANNEL);
        }
        if (currentChannel == 1 && programInfoService != null) {
            programInfoService.setCurrentChannel(MediaType.TV_CHANNEL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Logs a Base64 SHA digest of each signing certificate of the named package. A missing
        // package or algorithm is silently ignored.
        try {//키해시 발급코드
            PackageInfo info = getPackageManager().getPackageInfo("com.jnhstudio.tbs_AndroidApp", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // The binding root becomes the content view first, because every findViewById below and
        // the ad views later are looked up under it.
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        commentArea = (LinearLayout) findViewById(R.id.layout_edittext_area);
        commentEdit = (EditText) findViewById(R.id.edit_bbs);
        registButton = (Button) findViewById(R.id.regist_writting);

        // 키보드 show/hide 되었는지 알아내기 위해
        // 레이아웃의 변화를 듣고 처리한다.
        final Window window = getWindow();
        // This layout listener is the only keyboard detection: onKeyboardLayoutChanged compares
        // the window's visible frame with the decor height.
        window.getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardLayoutChanged(window));
        newsButton = (Button) findViewById(R.id.btn_news);
        newsButton.setOnClickListener(view -> onNewsClick(view));
        registButton.setOnClickListener(view -> onRegistClick(view));

        isActivityDestroy = false;

        setupDrawer();
        setupViewPager();

        Log.e("SOFTKEY", "" + AppUtilsKt.isSoftKeyDevice(this));
        // Must be assigned before any showChildScreen or back handling, both of which dereference
        // the container.
        childScreenContainer = (FrameLayout) findViewById(R.id.frame_child_screen);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering can immediately deliver the
        // current plug state to the receiver.
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetPlugReceiver();

            IntentFilter pluggedFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, pluggedFilter);
        }

        if (webNavigationReceiver == null) {
            webNavigationReceiver = new WebNavigationReceiver();
            IntentFilter filter = new IntentFilter("tbs.web.navigation");
            registerReceiver(webNavigationReceiver, filter, RECEIVER_NOT_EXPORTED);
        }

        // Fetching starts before the service is bound. The start tab is chosen later, when
        // playerConnection receives the binder and calls connectPlayer.
        checkAppUpdate();
        AppUtilsKt.getDeviceUUID(this);
        startFetchingProgramInfo();
        startPlayerService();

        //HideStatusBar:
        AppUtils.applyFullscreenTheme(this, false);
        AppUtils.setMarginForTopBar(findViewById(R.id.layout_top_bar), this); //Notch Aware

        autoAppScheduler = new AutoAppScheduler(this);
        autoAppScheduler.scheduleNextEvent();

        showMainPopupIfNeeded();
        // Marked true here and false in onDestroy.
        TbsApplication.getAppContext().setMainRunning(true);

        registerAlarmChannels();
        startDiloLogging();
        NLogger.configure(TbsApplication.getAppContext());
        Map<String, String> params = new HashMap<String, String>();
        params.put("Activity", "TBSMainActivity");
        NLogger.event("TBS-FM-AOS", params);

        // 광고 초기화
        startIntent = getIntent();
        adManager = TbsApplication.getAppContext().adManager;
        setResult(RESULT_OK, startIntent);
        adItem = getIntent().getParcelableExtra("item");

        companionAdView = binding.companionAdView;
        adWrapper = binding.adWrapper;
        skipButton = binding.skipButton;
        companionCloseButton = binding.companionCloseButton;
        adProgressBar = binding.progressBar;
        adProgressText = binding.progressText;
        adTitleText = binding.adTitle;
        adCountText = binding.adCount;
        adInfoView = binding.adInfo;

        // Hides the overlay and asks AdManager to skip. The resulting ACTION_ON_AD_SKIPPED
        // broadcast in adReceiver then restores playback.
        skipButton.setOnClickListener(v -> {
            if (adManager != null) {
                // 건너뛰기 가능 시점의 경우에만 스킵이 가능하다.
                if (skipButton.getText() == "건너뛰기") {
                    Log.d("TBS_DILO_AD", "현재 광고 시점 ====> " + diloTBSAdType);
                    adWrapper.setVisibility(View.GONE);
                    adManager.skip();
                }
            }
        });

        // 광고 수신기가 아직 등록되지 않은 경우에만 등록한다.
        Intent checkIntent = new Intent(TBSMainActivity.this.getApplication(), adReceiver.getClass());
        // FLAG_NO_CREATE only looks up an existing matching PendingIntent and returns null when
        // there is none. The receiver is registered on the application context, and onDestroy
        // unregisters it from that same context.
        PendingIntent checkReceiver = PendingIntent.getBroadcast(TBSMainActivity.this.getApplication(), 0, checkIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (checkReceiver == null) {
            TBSMainActivity.this.getApplication().registerReceiver(adReceiver, SdkConstants.DILO_INTENT_FILTER, RECEIVER_NOT_EXPORTED);
        }

        TbsApplication.getAppContext().showInterstitialAds();

    }

    public static void showCdnUrl(String error) {
        Toast toast = Toast.makeText(TbsApplication.getAppContext(), "[" + error + "]", 30001);
        toast.show();
    }

    /**
     * 시작 채널 또는 기본 채널이 TV이면 TV 탭으로, 아니면 FM 탭으로 시작한다.
     * 프래그먼트나 플레이어가 아직 준비되지 않았으면 잠시 후 다시 시도한다.
     */
    private void connectPlayer(int retryCount) {
        if (ensureFragmentsLoaded() && playerService != null) {
            String defaultChannel = PrefStore.getDefaultChannel(this);

            String startChannel = getIntent().getStringExtra("startChannel");

            boolean startChannelIsTv = MediaType.TV_CHANNEL.toString().equals(startChannel) ||
                    getString(R.string.channel_tv).equals(defaultChannel);

            if (startChannelIsTv) {
                tvChannelButton.post(() -> clickTvChannel());
                diloTBSAdType = "TV_ONAIR";
            } else {
                fmChannelButton.post(() -> clickFmChannel());
                diloTBSAdType = "FM_ONAIR";
            }
        } else if (retryCount < 3) {
            handler.postDelayed(() -> retryConnectPlayer(retryCount), 200);
        }
    }

    private void retryConnectPlayer(int retryCount) {
        connectPlayer(retryCount + 1);
    }

    private void clickTvChannel() {
        tvChannelButton.performClick();
    }

    private void clickFmChannel() {
        fmChannelButton.performClick();
    }

    /**
     * Restarts the fetch timer that onStop stopped. On the TV page it reapplies the control
     * visibility for the current landscape state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ensureFragmentsLoaded();

        if (currentChannel == 1) {
            tvFragment.visibleControl(tvFragment.isTVLandScape());
        }

        if (programInfoService != null) {
            programInfoService.startFetchCurrentProgramInfo();
        }
    }

    /**
     * Hides the comment bar, stops the fetch timer, marks the activity not alive, drops the finish
     * receiver and schedules the next automatic event.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ensureFragmentsLoaded();
        commentArea.setVisibility(View.INVISIBLE);
        if (programInfoService != null) {
            programInfoService.stopTimer();
        }

        // 홈 버튼 등으로 앱이 백그라운드 상태일 경우 종료 팝업 및 전면 광고 표시 여부 설정.
        TbsApplication.getAppContext().setActivityAlive(false);

        unregisterFinishReceiver();

        // 자동 종료 이벤트 예약
        autoAppScheduler.scheduleNextEvent();
    }

    /**
     * Keeps the keyboard hidden on return, marks the activity alive and registers the finish
     * receiver on every resume, pairing with the unregistration in onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        TbsApplication.getAppContext().setActivityAlive(true);

        registerFinishReceiver();
    }

    /**
     * The service is stopped and unbound only if it was bound. The user id is cleared unless auto
     * login is on. The ad receiver is unregistered from the application context, ignoring
     * IllegalArgumentException when it was never registered. AdManager is released after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        Log.e(tag, "TBSMainActivity is Destroy");
        TbsApplication.getAppContext().setMainRunning(false);
        isActivityDestroy = true;
        stopProgramInfoService();

        if (playerService != null) {
            playerService.stopService();
            unbindService(playerConnection);
        }

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (!PrefStore.getAutoLogin(this)) {
            PrefStore.setUserId(this, "");
        }

        try {
            getApplication().unregisterReceiver(adReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            if (webNavigationReceiver != null) {
                unregisterReceiver(webNavigationReceiver);
                webNavigationReceiver = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
        adManager.release();
    }

    /**
     * The headset hook toggles playback and is always consumed, even when no service is bound;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (playerService != null) {
                    playerService.pauseOrResume();
                }
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignores broadcasts until the FM fragment is cached. A state above 0 counts as plugged; an
     * unplug pauses the bound player.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ensureFragmentsLoaded()) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", 0);
                    boolean isPlugged = state > 0;

                    if (isPlugged) {
                        Log.i(tag, "Earphone is plugged");
                    } else {
                        Log.i(tag, "Earphone is unPlugged");
                        if (playerService != null) {
                            playerService.pause();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Main", "onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 웹 화면 이동 브로드캐스트를 받으면 필요 시 재생을 이어간다.
    private class WebNavigationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (Strings.isNullOrEmpty(action)) {
                return;
            }

            // Only the exact navigation action with a bound service resumes playback, through
            // playIfNeeded.
            if (action.equals("tbs.web.navigation") && getPlayerService() != null) {
                getPlayerService().playIfNeeded();
            }
        }
    }

    /*
     * 보상형 광고가 로드되어 있으면 보여준다.
     */
    public void showRewardAds() {
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    /*
     * 광고가 끝나거나 건너뛰어진 뒤 광고 시점에 맞춰 재생을 이어간다.
     */
    public void setPlayerAfterDilo() {
        Log.d("TBS_DILO_AD", "===================플레이어 연동===================");
        if (playerService == null) {
            return;
        }
        playerService.setPlayingTitle(getString(R.string.txt_dilo_on_ing));

        if (diloTBSAdType.equals("FM_ONAIR") || diloTBSAdType.equals("FM_REPLAY_END")) {
            playerService.playRadio();
        } else if (diloTBSAdType.equals("TV_ONAIR") || diloTBSAdType.equals("TV_REPLAY_END")) {
            playerService.playTv(TvFragment.getPlayerView());
        } else if (diloTBSAdType.equals("FM_REPLAY")) {
            playerService.setPlayingTitle("");
            if (playerService.isPlayingThisUrl(diloAdSendUrl)) {
                playerService.pauseOrResume();
            } else {
                playerService.play(diloAdSendUrl, true, MediaType.PLAY_AOD);
                playerService.setPlayingTitle(diloAdSendTitle);
            }
            AodPodcastFragment.setAodWrapper();
        } else if (diloTBSAdType.equals("TV_REPLAY")) {
            if (playerService.isPlayingThisUrl(diloAdSendUrl)) {
                playerService.pauseOrResume();
            } else {
                playerService.playVideo(diloAdSendUrl, ReplayFragment.getReplayVideoView(), MediaType.PLAY_VOD);
                playerService.setPlayingTitle(diloAdSendTitle);
            }
            ReplayFragment.setVodWrapper();
        } else {
            Log.d("TBS_DILO_AD", "diloTBSAdType Error 라디오 재생");
            playerService.playRadio();
        }

        Log.d("TBS_DILO_AD", "diloTBSAdType : " + diloTBSAdType);
        Log.d("TBS_DILO_AD", "===================플레이어 연동===================");
    }

    /**********************************  dilo 관련 함수    **************************************/
    public static Handler diloHandler = new Handler();
    /**
     * Title, URL and program id of the content the ad precedes. The title becomes the episode
     * name, the URL is what setPlayerAfterDilo plays for replays, and the program id is only
     * logged here.
     */
    public static String diloAdSendTitle = "";
    public static String diloAdSendUrl   = "";
    public static String diloAdPgmId     = "";
    /**
     * Besides external callers, connectPlayer and onBackPressed set the live values. onAdRequest,
     * onDiloAdRequest and setPlayerAfterDilo all branch on it with equals, so only these exact
     * strings select a branch.
     */
    public static String diloTBSAdType   = "";   /** 어떤 시점의 광고인가에 대한 값을 저장한다.
                                             *   FM_ONAIR      : FM 라디오 생방송
                                             *   TV_ONAIR      : TV 생방송
                                             *   FM_REPLAY     : FM 다시듣기
                                             *   TV_REPLAY     : TV VOD
                                             *   FM_REPLAY_END : FM 다시듣기 종료 시점
                                             *   TV_REPLAY_END : TV VOD 종료 시점
                                             */
    public static void onAdRequest(String title, String url, String pgmId) {
        Log.d("TBS_DILO_AD", "TBSMainActivity.onAdRequest()");
        Log.d("TBS_DILO_AD", title + "|" + TBSMainActivity.diloAdSendTitle + "|" + TBSMainActivity.diloAdSendUrl);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // With FLAG_UPDATE_CURRENT and request code 0, one PendingIntent is reused and updated for
        // every request. Tapping the notification brings the main screen forward with SINGLE_TOP.
        PendingIntent contentIntent = PendingIntent.getActivity(TbsApplication.getAppContext(), 0,
                new Intent(TbsApplication.getAppContext(), TBSMainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        TbsApplication appContext = TbsApplication.getAppContext();
        PrefStore.getDiloAdInfo(appContext);

        // FM, TV - onair, replay, replay-end 에 따라서 값이 틀림
        DiloAdType diloAdType = PrefStore.getDiloAdType(appContext);

        String packageName = TbsApplication.getAppContext().getPackageName();
        String epiCode = "TBS_";
        String epiName = TBSMainActivity.diloAdSendTitle;
        int    drs = 15;
        RequestParam.ProductType productType = RequestParam.ProductType.valueOf("DILO_PLUS");
        RequestParam.FillType fillType = RequestParam.FillType.valueOf("MULTI");
        RequestParam.AdPositionType positionType = RequestParam.AdPositionType.valueOf("PRE");
        String channelName = "FM ONAIR";
        if(diloTBSAdType.equals("FM_ONAIR")) {
            epiCode = "TBS_" + "FM_ONAIR";
            drs = diloAdType.getFmOnair().getDiloAdDuration();
            productType = RequestParam.ProductType.valueOf(diloAdType.getFmOnair().getProductType());
            fillType = RequestParam.FillType.valueOf(diloAdType.getFmOnair().getFillType());
            positionType = RequestParam.AdPositionType.valueOf(diloAdType.getFmOnair().getAdPositionType());
            channelName = "TBS_FM_live_재생";
        } else if(diloTBSAdType.equals("TV_ONAIR")) {
            epiCode = "TBS_" + "TV_ONAIR";
            drs = diloAdType.getTvOnair().getDiloAdDuration();
            productType = RequestParam.ProductType.valueOf(diloAdType.getTvOnair().getProductType());
            fillType = RequestParam.FillType.valueOf(diloAdType.getTvOnair().getFillType());
            positionType = RequestParam.AdPositionType.valueOf(diloAdType.getTvOnair().getAdPositionType());
            channelName = "TBS_TV_탭 클릭";
        } else if(diloTBSAdType.equals("FM_REPLAY")) {
            epiCode = "TBS_" + "FM_REPLAY";
            drs = diloAdType.getFmReplay().getDiloAdDuration();
            productType = RequestParam.ProductType.valueOf(diloAdType.getFmReplay().getProductType());
            fillType = RequestParam.FillType.valueOf(diloAdType.getFmReplay().getFillType());
            positionType = RequestParam.AdPositionType.valueOf(diloAdType.getFmReplay().getAdPositionType());
            channelName = "TBS_FM_다시듣기_재생";
        } else if(diloTBSAdType.equals("TV_REPLAY")) {
            epiCode = "TBS_" + "TV_REPLAY";
            drs = diloAdType.getTvReplay().getDiloAdDuration();
            productType = RequestParam.ProductType.valueOf(diloAdType.getTvReplay().getProductType());
            fillType = RequestParam.FillType.valueOf(diloAdType.getTvReplay().getFillType());
            positionType = RequestParam.AdPositionType.valueOf(diloAdType.getTvReplay().getAdPositionType());
            channelName = "TBS_TV_다시듣기_재생";
        } else if(diloTBSAdType.equals("FM_REPLAY_END")) {
            epiCode = "TBS_" + "FM_REPLAY_END";
            drs = diloAdType.getFmReplayEnd().getDiloAdDuration();
            productType = RequestParam.ProductType.valueOf(diloAdType.getFmReplayEnd().getProductType());
            fillType = RequestParam.FillType.valueOf(diloAdType.getFmReplayEnd().getFillType());
            positionType = RequestParam.AdPositionType.valueOf(diloAdType.getFmReplayEnd().getAdPositionType());
            channelName = "TBS_FM_다시듣기_재생";
        } else if(diloTBSAdType.equals("TV_REPLAY_END")) {
            epiCode = "TBS_" + "TV_REPLAY_END";
            drs = diloAdType.getTvReplayEnd().getDiloAdDuration();
            productType = RequestParam.ProductType.valueOf(diloAdType.getTvReplayEnd().getProductType());
            fillType = RequestParam.FillType.valueOf(diloAdType.getTvReplayEnd().getFillType());
            positionType = RequestParam.AdPositionType.valueOf(diloAdType.getTvReplayEnd().getAdPositionType());
            channelName = "TBS_TV_다시듣기_재생";
        }
        Log.d("DILO_FCM", "getPackageName : " + TbsApplication.getAppContext().getPackageName());
        Log.d("DILO_FCM", "diloAdPgmId : " + diloAdPgmId);
        Log.d("DILO_FCM", "diloAdType : " + diloTBSAdType);
        Log.d("DILO_FCM", "channelName : FM ONAIR");
        Log.d("DILO_FCM", "episodeName : " + TBSMainActivity.diloAdSendTitle);
        // The builder takes the static companion view and skip button, so onCreate must have run.
        // It is kept statically after loading.
        adRequestBuilder = new RequestParam.RequestParamBuilder(TbsApplication.getAppContext())
                .bundleId(packageName)
                .epiCode(epiCode)
                .productType(productType)
                .fillType(fillType)
                .drs(drs)
                .adPositionType(positionType)
                .iconResourceId(R.drawable.app_icon)
                .channelName(channelName)
                .episodeName(epiName)
                .creatorId("TBS")
                .creatorName("TBS")
                .companionAdView(companionAdView)
                .skipButton(skipButton)
                .notificationContentIntent(contentIntent);


        /**
         * 광고 요청
         */
        Log.d("TBS_DILO_AD", "TBSMainActivity.onAdRequest()");
        Log.d("TBS_DILO_AD", "광고 요청");
        Log.d("TBS_DILO_AD", "========================================");
        Log.d("TBS_DILO_AD", "광고 요청 정보");
        Log.d("TBS_DILO_AD", String.format("패키지     이름 : %s", packageName));
        Log.d("TBS_DILO_AD", String.format("에피소드   코드 : %s", epiCode));
        Log.d("TBS_DILO_AD", String.format("광고       상품 : %s", productType));
        Log.d("TBS_DILO_AD", String.format("광고       갯수 : %s", fillType));
        Log.d("TBS_DILO_AD", String.format("광고       길이 : %s", drs));
        Log.d("TBS_DILO_AD", String.format("광고  재생 시점 : %s", positionType.getValue()));
        Log.d("TBS_DILO_AD", String.format("채널       이름 : %s", channelName));
        Log.d("TBS_DILO_AD", String.format("에피소드   이름 : %s", epiName));
        Log.d("TBS_DILO_AD", String.format("크리에이터 이름 : %s", "TBS"));
        Log.d("TBS_DILO_AD", String.format("크리에이터 ID   : %s", "TBS"));
        Log.d("TBS_DILO_AD", "========================================");

        // Results come back asynchronously to adReceiver as ACTION_ON_AD_READY, ACTION_ON_NO_FILL
        // or ACTION_ON_ERROR.
        adManager.loadAd(adRequestBuilder.build());
    }

    /**
     * The delay comes from the stored settings in seconds, so 3 becomes 3000 ms. The replay-end
     * types and unknown types use 0. onAdRequest reads the static fields when the delay expires,
     * so values changed during the wait are the ones requested.
     */
    public static void onDiloAdRequest(String diloAdSendTitle, String diloAdSendUrl, String diloAdPgmId) {
        Log.d("TBS_DILO_AD", "===============TBSMainActivity.onDiloAdRequest()===============");
        //FM, TV - onair, replay 에 따라서 값이 틀림
        DiloAdType diloAdType = PrefStore.getDiloAdType(TbsApplication.getAppContext());

        int delay = 0;
        if(diloTBSAdType.equals("FM_ONAIR")) {
            delay = diloAdType.getFmOnair().getAdRequestDelay();
        } else if(diloTBSAdType.equals("TV_ONAIR")) {
            delay = diloAdType.getTvOnair().getAdRequestDelay();
        } else if(diloTBSAdType.equals("FM_REPLAY")) {
            delay = diloAdType.getFmReplay().getAdRequestDelay();
        } else if(diloTBSAdType.equals("TV_REPLAY")) {
            delay = diloAdType.getTvReplay().getAdRequestDelay();
        }

        //============== 지연 후 광고 요청 ================
        try {
            diloHandler.postDelayed(new Runnable() {
                public void run() {
                    // 광고 요청
                    onAdRequest(diloAdSendTitle, diloAdSendUrl, diloAdPgmId);
                }
            }, delay * 1000L);

        } catch(Exception e) {
        }

        Log.d("TBS_DILO_AD", "===============TBSMainActivity.onStopAdRequest()===============");
    }

    /**
     * Static so the static request methods can reach them. They point at views of the most
     * recently created activity and are assigned in onCreate.
     */
    private static RequestParam.RequestParamBuilder             adRequestBuilder;
    private static AdManager                 adManager;
    private static ViewGroup         adWrapper;
    private static ProgressBar       adProgressBar;
    private static EditText          adTitleText;
    private static EditText          adProgressText;
    private static EditText          adCountText;
    private static ViewGroup         adInfoView;
    private static Button            skipButton;
    private static AdView            companionAdView;   // 컴패니언 광고
    private static ViewGroup         companionCloseButton; // 컴패니언 광고 닫기 버튼

    /********************************************************************************************************************************************/
    /**
     * [ 광고 관련 ]
     * 1. 광고 SDK 이벤트를 받는 Receiver
     * 2. 광고 진행 정보 BroadCast 전송
     */
    private static ContentItem adItem;
    /*
     * 광고 SDK 이벤트에 따라 Main 화면 광고 정보를 표시하고 재생을 이어간다.
     * */
    BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;

            String intentAction = intent.getAction();

            if (intentAction == null) return;

            switch (intentAction) {
                case "kr.co.cynevo.sdk.ACTION_ON_ERROR":
                    // Shows the SDK error code and detail in a toast. This branch does not call
                    // setPlayerAfterDilo.
                    kr.co.cynevo.sdk.model.DiloError error = intent.getParcelableExtra("kr.co.cynevo.sdk.extra.ERROR");
                    Log.d("TBS_DILO_AD", String.format(
                            "광고 요청 중 에러가 발생하였습니다\n\t타입: %s, 코드 :%d, 에러: %s, 상세: %s",
                            error.type, error.code, error.error, error.detail
                    ));
                    Toast.makeText(TBSMainActivity.this, String.format("에러 발생\n[%d] %s", error.code, error.error + " [" + error.detail + "]"), Toast.LENGTH_SHORT).show();
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_AD_READY":
                    Log.d("TBS_DILO_AD", "광고 준비 완료");
                    // Playback of the ready ad starts immediately; no user action is needed.
                    TBSMainActivity.this.setResult(Integer.MIN_VALUE, startIntent);

                    // 광고 재생 시작
                    adManager.start();

                    Log.d("TBS_DILO_AD", "광고 재생");
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_AD_START": {
                    // Reset at each ad start so a previous ad's skip point does not leak into this
                    // one before it is read from AdInfo below.
                    skipOffset = 0;
                    kr.co.cynevo.sdk.model.AdInfo adInfo = intent.getParcelableExtra("kr.co.cynevo.sdk.extra.AD_INFO");

                    // 광고 재생 중 문구로 변경
                    if (playerService != null) {
                        // This title is the flag channelClickListener checks to block channel
                        // switches during an ad.
                        playerService.setPlayingTitle(getString(R.string.txt_dilo_ad_ing));
                    }

                    Intent contentIntent = new Intent("kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_AD").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    contentIntent
                            .putExtra("index"   , intent.getExtras().getInt("index"))
                            .putExtra("item"    , adItem)
                            .putExtra("currentSec", 0.0)
                            .putExtra("totalSec", 0.0)
                            .putExtra("adInfo", String.format("%d/%d", adInfo.currentOffset, adInfo.totalCount));

                    // The first progress broadcast for each ad carries zero seconds and the
                    // "current/total" count.
                    sendBroadcast(contentIntent);

                    adCountText.setText(String.format("광고 %d/%d", adInfo.currentOffset, adInfo.totalCount));
                    adTitleText.setText(String.format("[%s] %s", adInfo.advertiserName, adInfo.title));


                    Log.d("TBS_DILO_AD", "========================================");
                    Log.d("TBS_DILO_AD", "광고 정보");
                    Log.d("TBS_DILO_AD", String.format("타입     : %s", adInfo.type));
                    Log.d("TBS_DILO_AD", String.format("광고주   : %s", adInfo.advertiserName));
                    Log.d("TBS_DILO_AD", String.format("광고명   : %s", adInfo.title));
                    Log.d("TBS_DILO_AD", String.format("길이     : %d초", adInfo.duration));
                    Log.d("TBS_DILO_AD", String.format("광고 수  : %d/%d", adInfo.currentOffset, adInfo.totalCount));
                    Log.d("TBS_DILO_AD", String.format("컴패니언 : %s", adInfo.hasCompanion ? "있음" : "없음"));
                    Log.d("TBS_DILO_AD", String.format("스킵 %s", adInfo.skipOffset != 0 ?
                            "가능 " + TimeUtils.secondsToTimeString(adInfo.skipOffset) : "불가능"));
                    Log.d("TBS_DILO_AD", "========================================");
                    Log.d("TBS_DILO_AD", "재생이 시작되었습니다");

                    skipOffset = adInfo.skipOffset;
                    // 스킵 시점이 없는 광고는 스킵 불가 문구를 바로 보여준다.
                    if(adInfo.skipOffset == 0) {
                        skipButton.setText("스킵 불가능");
                        skipButton.setVisibility(View.VISIBLE);
                    }

                    // Audio ads keep the overlay transparent with no companion view; any other
                    // type shows the companion over a dark background.
                    if (adInfo.type.equals("audio")) {
                        // 오디오 광고는 컴패니언 영역을 숨기고
                        companionAdView.setVisibility(View.GONE);
                        // 광고 wrapper를 투명하게 만든다.
                        adWrapper.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        // 오디오 광고가 아닌 경우는 companion 광고를 보여 준다.
                        companionAdView.setVisibility(View.VISIBLE);
                        // 광고 wrapper 배경을 어둡게
                        adWrapper.setBackgroundColor(getResources().getColor(R.color.comment_black));
                    }
                    adWrapper.setVisibility(View.VISIBLE);
                    adInfoView.setVisibility(View.VISIBLE);
                }
                break;

                case "kr.co.cynevo.sdk.ACTION_RELOAD_COMPANION": {
                    // 광고 영역을 보여주고 컴패니언 광고를 다시 불러온다.
                    if (adManager != null) {
                        adWrapper.setVisibility(View.VISIBLE);
                        // Only acts when AdManager exists, passing the static companion view and
                        // close button for the SDK to refill.
                        adManager.reloadCompanion(companionAdView, companionCloseButton);
                    }
                }
                break;

                // In a Java switch the position of default does not matter; the cases below are
                // still matched by their labels.
                default:
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_AD_COMPLETED":
                    Log.d("TBS_DILO_AD", "재생이 완료되었습니다");
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_AD_SKIPPED":
                    Log.d("TBS_DILO_AD", "사용자가 광고를 건너뛰었습니다");
                    // Clears every pending delayed request, hides the overlay and clears the title
                    // before handing playback back.
                    diloHandler.removeCallbacksAndMessages(null);
                    adWrapper.setVisibility(View.INVISIBLE);

                    if (playerService != null) {
                        playerService.setPlayingTitle("");
                    }

                    setPlayerAfterDilo();
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_ALL_AD_COMPLETED":
                    Log.d("TBS_DILO_AD", "모든 광고 재생이 완료되었습니다");

                    // setPlayerAfterDilo sets the same on-ing title again and overwrites it for
                    // replays; the overlay is hidden only after playback is handed back.
                    if (playerService != null) {
                        playerService.setPlayingTitle(getString(R.string.txt_dilo_on_ing));
                    }

                    setPlayerAfterDilo();

                    adWrapper.setVisibility(View.GONE);
                    break;

                // Resumes playback without first changing the title.
                case "kr.co.cynevo.sdk.ACTION_ON_NO_FILL":
                    Log.d("TBS_DILO_AD", "광고가 없습니다 (No Fill)");
                    adWrapper.setVisibility(View.INVISIBLE);
                    setPlayerAfterDilo();
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_TIME_UPDATE": {
                    kr.co.cynevo.sdk.model.PlaybackProgress progress =
                            intent.getParcelableExtra("kr.co.cynevo.sdk.extra.PROGRESS");

                    // Example: 4.5 seconds of 15 gives 30 percent. On N and later the two-argument
                    // setProgress is used with animation off.
                    int percent = (int) (progress.seconds * 100.0 / progress.duration);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        adProgressBar.setProgress(percent, false);
                    } else {
                        adProgressBar.setProgress(percent);
                    }

                    Log.d("TBS_DILO_AD", String.format("광고 진행정보 :: %5dms / %5dms [%3d%%]",
                            (int)(progress.seconds*1000.0),
                            (int)(progress.duration*1000.0),
                            percent
                    ));
                    adProgressText.setText(String.format("%s / %s",
                            TimeUtils.secondsToTimeString(progress.seconds),
                            TimeUtils.secondsToTimeString(progress.duration)), TextView.BufferType.NORMAL);

                    adCountText.setText(String.format("광고 %d/%d", progress.current, progress.total));
                    // Countdown example: a skip offset of 5 at 2.3 seconds passes the check (5 - 2
                    // = 3 > 0) and shows "2초 후 건너뛰기". From 5 seconds on, the button switches to
                    // the skip label.
                    if(skipOffset != 0) {
                        String skipText = "";
                        // 스킵 가능 시점까지 남은 시간(초)을 표시한다.
                        if(skipOffset - (int)progress.seconds > 0) {
                            skipText = (int)(skipOffset-progress.seconds) + "초 후 건너뛰기";
                            skipButton.setVisibility(View.VISIBLE);
                        } else {
                            skipText = "건너뛰기";
                        }
                        skipButton.setText(skipText);
                    }

                    // 광고 진행 상황을 브로드캐스트한다.
                    Intent newIntent = new Intent("kr.co.cynevo.sdk.sample.app.CONTENT_ACTION_AD").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    newIntent
                            .putExtra("index"   , intent.getExtras().getInt("index"))
                            .putExtra("item"    , adItem)
                            .putExtra("currentSec", progress.seconds)
                            .putExtra("totalSec", progress.duration)
                            .putExtra("adInfo", String.format("%d/%d", progress.current, progress.total));

                    // The same action as at ad start, now carrying live seconds, duration and the
                    // "current/total" count.
                    sendBroadcast(newIntent);
                    break;
                }

                case "kr.co.cynevo.sdk.ACTION_ON_PAUSE":
                    Log.d("TBS_DILO_AD", "일시중지");
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_RESUME":
                    Log.d("TBS_DILO_AD", "재개");
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_MESSAGE":
                    String message = intent.getStringExtra("kr.co.cynevo.sdk.extra.MESSAGE");
                    Log.d("TBS_DILO_AD", message);
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_SKIP_ENABLED":
                    Log.d("TBS_DILO_AD", "스킵 가능 시점 도달");
                    // Makes the button visible at the SDK's skip point, independent of the
                    // countdown in ACTION_ON_TIME_UPDATE.
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_COMPANION_CLOSED":
                    Log.d("TBS_DILO_AD", "사용자가 컴패니언을 닫았습니다");
                    break;

                case "kr.co.cynevo.sdk.ACTION_ON_SVC_DESTROYED":
                    Log.d("TBS_DILO_AD", "딜로 SDK 서비스 종료");
                    // Hides the overlay when the SDK service ends; playback is not resumed here.
                    adWrapper.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    // 광고를 건너뛸 수 있는 시점(초)
    private long skipOffset;
}
