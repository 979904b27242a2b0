/*
 * OkHttp interceptor that adds an Authorization header of the form "KakaoAK <appKey>" to every
 * outgoing request; for example, key abc gives "KakaoAK abc". The key is fixed when the
 * interceptor is built.
 */
package com.kakao.sdk.common.network;

import com.kakao.sdk.common.KakaoSdk;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public final class AppKeyInterceptor implements Interceptor {
    private final String appKey;

    public AppKeyInterceptor(String appKey) {
        Intrinsics.checkParameterIsNotNull(appKey, "appKey");
        this.appKey = appKey;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkParameterIsNotNull(chain, "chain");
        // addHeader appends, so any Authorization header already on the request is kept alongside
        // this one.
        Response proceed = chain.proceed(chain.request().newBuilder().addHeader("Authorization", "KakaoAK " + this.appKey).build());
        Intrinsics.checkExpressionValueIsNotNull(proceed, "chain.proceed(request)");
        return proceed;
    }

    /**
     * When bit 1 of mask is set, the passed key is ignored and the key is read from KakaoSdk's
     * application context info, so the SDK must be initialized before the no-argument constructor
     * runs.
     */
    public AppKeyInterceptor(String appKey, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? KakaoSdk.INSTANCE.getApplicationContextInfo().getAppKey() : appKey);
    }

    public AppKeyInterceptor() {
        this(null, 1, null);
    }
}
