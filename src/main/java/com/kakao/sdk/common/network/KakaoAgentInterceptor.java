/*
 * OkHttp interceptor that adds a KA header, taken from a ContextInfo, to each request. The
 * ContextInfo is fixed at construction. It is either passed in or, for the no-argument
 * constructor, the SDK's application-wide instance, and getContextInfo exposes it.
 */
package com.kakao.sdk.common.network;

import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.ContextInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public final class KakaoAgentInterceptor implements Interceptor {
    private final ContextInfo contextInfo;

    public KakaoAgentInterceptor(ContextInfo contextInfo) {
        Intrinsics.checkParameterIsNotNull(contextInfo, "contextInfo");
        this.contextInfo = contextInfo;
    }

    public final ContextInfo getContextInfo() {
        return this.contextInfo;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkParameterIsNotNull(chain, "chain");
        Request request = chain.request();
        // The header value is fetched from the ContextInfo on every request; this class does not
        // cache it.
        String kaHeader = this.contextInfo.getKaHeader();
        Response proceed = chain.proceed(request.newBuilder().addHeader("KA", kaHeader).build());
        Intrinsics.checkExpressionValueIsNotNull(proceed, "chain.proceed(request)");
        return proceed;
    }

    /**
     * With bit 1 of mask set, KakaoSdk's application context info replaces the argument. It is
     * read once here, so the SDK must be initialized first.
     */
    public KakaoAgentInterceptor(ContextInfo contextInfo, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? KakaoSdk.INSTANCE.getApplicationContextInfo() : contextInfo);
    }

    public KakaoAgentInterceptor() {
        this(null, 1, null);
    }
}
