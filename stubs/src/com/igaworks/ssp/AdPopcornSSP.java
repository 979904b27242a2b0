// Stand-in for the AdPopcorn SSP ad SDK (com.igaworks.ssp), an ad service that is not rebuilt here:
// init completes on the main thread (once for the app's process) and every ad request reports no
// fill.
package com.igaworks.ssp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdPopcornSSP {
    private static Context initialized;

    public static boolean isInitialized(Context context) {
        return initialized == context.getApplicationContext();
    }

    public static void init(Context context, SdkInitListener listener) {
        initialized = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }
}
