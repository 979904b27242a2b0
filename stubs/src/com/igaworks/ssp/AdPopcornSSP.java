// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here:
// init completes on the main thread and every ad request reports no fill.
package com.igaworks.ssp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdPopcornSSP {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void init(Context context, SdkInitListener listener) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }
}
