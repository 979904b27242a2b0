// Stand-in for ApiError of the Kakao SDK, which no registry on this build serves: an API call's HTTP
// status with the error cause and the error body that ApiCallback.translateError parsed.
package com.kakao.sdk.common.model;

public final class ApiError extends KakaoSdkError {
    private final int statusCode;
    private final ApiErrorCause reason;
    private final ApiErrorResponse response;

    public ApiError(int statusCode, ApiErrorCause reason, ApiErrorResponse response) {
        super("HTTP " + statusCode + ", code " + response.getCode() + " (" + reason + ")");
        this.statusCode = statusCode;
        this.reason = reason;
        this.response = response;
    }
}
