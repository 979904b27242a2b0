/*
 * Application class that initializes the ad, Kakao, analytics, review and messaging SDKs once per
 * process in onCreate and keeps the shared handles for the rest of the app. onCreate also sets a
 * static reference to itself and a static analytics instance, so getAppContext and
 * setCurrentScreen only take effect after it runs. The launch interstitial is created only after
 * the ad SDK reports that initialization finished. Showing it takes two steps: showInterstitialAds
 * requests a load, and the load callback displays the ad. The activityAlive and mainRunning flags
 * are plain state that other classes set and read.
 */
package com.zalmevo.tbs;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.igaworks.ssp.AdPopcornSSP;
import com.igaworks.ssp.SSPErrorCode;
import com.igaworks.ssp.SdkInitListener;
import com.igaworks.ssp.part.interstitial.AdPopcornSSPInterstitialAd;
import com.igaworks.ssp.part.interstitial.listener.IInterstitialLoadEventCallbackListener;
import com.jnhstudio.tbs_AndroidApp.R;
import com.kakao.sdk.common.KakaoSdk;
import com.zalmevo.tbs.common.AppLifecycleObserver;

import kr.co.cynevo.sdk.AdManager;

public class TbsApplication extends MultiDexApplication {
    private static FirebaseAnalytics analytics;
    public  AdManager            adManager;
    private AppLifecycleObserver appLifecycleObserver;

    private static TbsApplication appContext;
    private FirebaseRemoteConfig  firebaseRemoteConfig;
    private ReviewManager         googlePlayReviewManager;
    private boolean               activityAlive = false;
    private AdPopcornSSPInterstitialAd interstitialAd;
    private boolean                    mainRunning = false;

    /**
     * The null check makes repeated calls reuse the same ad object and listener.
     */
    private void initInterstitialAd() {
        if (interstitialAd == null) {
            String placementId = getString(R.string.adpopcorn_ad_interstitial_launch);

            // 1. AdPopcornSSPInterstitialAd 생성
            interstitialAd = new AdPopcornSSPInterstitialAd(this);

            // 2. Placement id 설정
            interstitialAd.setPlacementId(placementId);

            // 3. 전면광고 로드 콜백 리스너 설정
            interstitialAd.setInterstitialLoadEventCallbackListener(new IInterstitialLoadEventCallbackListener() {
                @Override
                public void OnInterstitialLoaded() {
                    // The ad is shown as soon as a load completes, so every successful loadAd call
                    // leads to a display.
                    interstitialAd.showAd();
                }

                @Override
                public void OnInterstitialReceiveFailed(SSPErrorCode errorCode) {
                    // A failed load is only logged; nothing here retries it.
                    Log.e("AdPopcornSSP", errorCode.getErrorCode() + " " + errorCode.getErrorMessage());
                }
            });
        }
    }

    private void initLifecycleObserver() {
        appLifecycleObserver = new AppLifecycleObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
    }

    private void initRemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults from the XML resource apply until a fetched config replaces them; this method
        // does not fetch.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
    }

    public static TbsApplication getAppContext() {
        return appContext;
    }

    public static void setCurrentScreen(Activity activity, String screen) {
        if (analytics != null && activity != null) {
            analytics.setCurrentScreen(activity, screen, null);
        }
    }

    public AppLifecycleObserver getAppLifecycleObserver() {
        return appLifecycleObserver;
    }

    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return firebaseRemoteConfig;
    }

    public ReviewManager getGooglePlayReviewManager() {
        return googlePlayReviewManager;
    }

    public boolean isActivityAlive() {
        return activityAlive;
    }

    public boolean isMainRunning() {
        return mainRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getAppContext returns this instance from here on.
        appContext = this;

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        KakaoSdk.init(this, getString(R.string.kakao_app_key));

        // Initialization is skipped when the SDK is already initialized in this process; in that
        // case this listener never runs and interstitialAd stays null.
        if (!AdPopcornSSP.isInitialized(this)) {
            AdPopcornSSP.init(this, new SdkInitListener() {
                @Override
                public void onInitializationFinished() {
                    initInterstitialAd();
                }
            });
        }

        analytics = FirebaseAnalytics.getInstance(this);
        googlePlayReviewManager = ReviewManagerFactory.create(this);

        initRemoteConfig();
        initLifecycleObserver();

        adManager = new AdManager(this);
    }

    public void setActivityAlive(boolean activityAlive) {
        this.activityAlive = activityAlive;
    }

    public void setMainRunning(boolean mainRunning) {
        this.mainRunning = mainRunning;
    }

    public void showInterstitialAds() {
        // Does nothing until the ad SDK's init callback has created the interstitial.
        if (interstitialAd == null) {
            return;
        }

        // 4. 전면광고 호출
        interstitialAd.loadAd();
    }
}
