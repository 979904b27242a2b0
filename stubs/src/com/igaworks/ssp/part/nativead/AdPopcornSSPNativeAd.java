// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here:
// the native ad view, an empty frame whose loads report no fill through its listener on the main
// thread.
package com.igaworks.ssp.part.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.igaworks.ssp.SSPErrorCode;
import com.igaworks.ssp.part.nativead.binder.AdPopcornSSPViewBinder;
import com.igaworks.ssp.part.nativead.listener.INativeAdEventCallbackListener;

public class AdPopcornSSPNativeAd extends FrameLayout {
    private String placementId;
    private INativeAdEventCallbackListener eventListener;

    public AdPopcornSSPNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdPopcornSSPViewBinder(AdPopcornSSPViewBinder viewBinder) {
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setNativeAdEventCallbackListener(INativeAdEventCallbackListener listener) {
        this.eventListener = listener;
    }

    public void loadAd() {
        if (eventListener != null) {
            INativeAdEventCallbackListener listener = eventListener;
            post(() -> listener.onNativeAdLoadFailed(new SSPErrorCode(SSPErrorCode.NO_AD, "No ad for " + placementId)));
        }
    }
}
