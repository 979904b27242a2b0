/*
 * Adapts Retrofit's two callbacks into one onComplete(result, error) for subclasses. A non-null
 * body is logged and passed on as the result. A null body is wrapped in an HttpException, which
 * the companion's translateError turns into an ApiError parsed from the JSON error body. That
 * outcome is then routed through onFailure, so both paths log and report the same way. In every
 * call exactly one of the two onComplete arguments is non-null.
 */
package com.kakao.sdk.common.network;

import com.kakao.sdk.common.model.ApiError;
import com.kakao.sdk.common.model.ApiErrorCause;
import com.kakao.sdk.common.model.ApiErrorResponse;
import com.kakao.sdk.common.model.KakaoSdkError;
import com.kakao.sdk.common.util.KakaoJson;
import com.kakao.sdk.common.util.SdkLog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns anything that is not an HttpException unchanged. For an HttpException it parses
         * the error body into ApiErrorResponse, then maps that response's code, as a string, onto
         * ApiErrorCause, falling back to Unknown when the mapping gives null. Any failure along
         * the way is caught, and the caught exception is returned instead of thrown.
         */
        public final Throwable translateError(Throwable t) {
            Intrinsics.checkParameterIsNotNull(t, "t");
            try {
                if (!(t instanceof HttpException)) {
                    return t;
                }
                Response<?> response = ((HttpException) t).response();
                ResponseBody errorBody = response != null ? response.errorBody() : null;
                String errorJson = errorBody != null ? errorBody.string() : null;
                if (errorJson != null) {
                    ApiErrorResponse apiErrorResponse = KakaoJson.INSTANCE.fromJson(errorJson, ApiErrorResponse.class);
                    ApiErrorCause apiErrorCause = KakaoJson.INSTANCE.fromJson(String.valueOf(apiErrorResponse.getCode()), ApiErrorCause.class);
                    return new ApiError(((HttpException) t).code(), apiErrorCause == null ? ApiErrorCause.Unknown : apiErrorCause, apiErrorResponse);
                }
                // With no error body, the exception thrown here lands in the catch below and
                // becomes the return value.
                Intrinsics.throwNpe();
                throw null;
            } catch (Throwable error) {
                return error;
            }
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public abstract void onComplete(T result, Throwable error);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(t, "t");
        // An SDK error carried as the cause is unwrapped, so callers see it directly rather than
        // the wrapper.
        if (t.getCause() instanceof KakaoSdkError) {
            Throwable cause = t.getCause();
            if (cause == null) {
                Intrinsics.throwNpe();
            }
            SdkLog.Companion.e(cause);
            onComplete(null, t.getCause());
            return;
        }
        SdkLog.Companion.e(t);
        onComplete(null, t);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(response, "response");
        T body = response.body();
        if (body != null) {
            SdkLog.Companion.i(body);
            onComplete(body, null);
            return;
        }
        // Any response with a null body ends up here, including a success status with an empty
        // body, not only error statuses.
        onFailure(call, Companion.translateError(new HttpException(response)));
    }
}
