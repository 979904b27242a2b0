// Stand-in for KakaoSdk of the Kakao SDK (sign-in and share), which no registry on this build serves.
// Only what the app and the bundled com.kakao files call: init(Context, appKey) keeps the app key
// and the app's context info, which the bundled interceptors read through INSTANCE.
package com.kakao.sdk.common;

import android.content.Context;

import com.kakao.sdk.common.model.ContextInfo;

public final class KakaoSdk {
    public static final KakaoSdk INSTANCE = new KakaoSdk();

    private ContextInfo applicationContextInfo;

    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
        INSTANCE.applicationContextInfo = new ContextInfo(context.getApplicationContext(), appKey);
    }

    public ContextInfo getApplicationContextInfo() {
        if (applicationContextInfo == null) throw new IllegalStateException("KakaoSdk.init() was not called");
        return applicationContextInfo;
    }
}
