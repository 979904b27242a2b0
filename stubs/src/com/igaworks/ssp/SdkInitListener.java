// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here.
package com.igaworks.ssp;

public interface SdkInitListener {
    void onInitializationFinished();
}
