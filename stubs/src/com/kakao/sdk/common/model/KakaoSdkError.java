// Stand-in for KakaoSdkError of the Kakao SDK, which no registry on this build serves: the base type
// of the SDK's errors, which ApiCallback unwraps from a failure's cause.
package com.kakao.sdk.common.model;

public abstract class KakaoSdkError extends RuntimeException {
    protected KakaoSdkError(String message) {
        super(message);
    }
}
