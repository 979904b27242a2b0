// Stand-in for ContextInfo of the Kakao SDK, which no registry on this build serves: the app key
// given to KakaoSdk.init and a KA header value that names the app's package, the Android version,
// the language and the device.
package com.kakao.sdk.common.model;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class ContextInfo {
    private final String appKey;
    private final String kaHeader;

    public ContextInfo(Context context, String appKey) {
        this.appKey = appKey;
        this.kaHeader = "android_pkg/" + context.getPackageName() + " os/android-" + Build.VERSION.SDK_INT
                + " lang/" + Locale.getDefault().toLanguageTag() + " device/" + Build.MODEL.replace(' ', '_');
    }

    public String getAppKey() {
        return appKey;
    }

    public String getKaHeader() {
        return kaHeader;
    }
}
