// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here:
// the interstitial ad, whose loads report no fill through its listener on the main thread.
package com.igaworks.ssp.part.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.ssp.SSPErrorCode;
import com.igaworks.ssp.part.interstitial.listener.IInterstitialLoadEventCallbackListener;

public class AdPopcornSSPInterstitialAd {
    private String placementId;
    private IInterstitialLoadEventCallbackListener loadListener;

    public AdPopcornSSPInterstitialAd(Context context) {
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setInterstitialLoadEventCallbackListener(IInterstitialLoadEventCallbackListener listener) {
        this.loadListener = listener;
    }

    public void loadAd() {
        if (loadListener != null) {
            IInterstitialLoadEventCallbackListener listener = loadListener;
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.OnInterstitialReceiveFailed(new SSPErrorCode(SSPErrorCode.NO_AD, "No ad for " + placementId)));
        }
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void showAd() {
    }
}
