// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here.
package com.igaworks.ssp.part.nativead.listener;

import com.igaworks.ssp.SSPErrorCode;

public interface INativeAdEventCallbackListener {
    void onClicked();

    void onImpression();

    void onNativeAdLoadFailed(SSPErrorCode errorCode);

    void onNativeAdLoadSuccess();
}
