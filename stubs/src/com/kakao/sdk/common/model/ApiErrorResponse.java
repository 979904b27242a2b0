// Stand-in for ApiErrorResponse of the Kakao SDK, which no registry on this build serves: the error
// body of an API call ({"code": ...}), read by KakaoJson.
package com.kakao.sdk.common.model;

public final class ApiErrorResponse {
    private int code;

    public int getCode() {
        return code;
    }
}
