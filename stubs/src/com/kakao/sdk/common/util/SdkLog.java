// Stand-in for SdkLog of the Kakao SDK, which no registry on this build serves: error and info lines
// in the Android log under the tag "KakaoSdk".
package com.kakao.sdk.common.util;

import android.util.Log;

public final class SdkLog {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public void e(Throwable error) {
            Log.e("KakaoSdk", String.valueOf(error), error);
        }

        public void i(Object message) {
            Log.i("KakaoSdk", String.valueOf(message));
        }
    }
}
