// Stand-in for the rewarded video ad of Google Mobile Ads (com.google.android.gms:play-services-ads),
// an ad service that is not rebuilt here: the interface the app holds; nothing implements it.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAd {
    boolean isLoaded();

    void show();
}
