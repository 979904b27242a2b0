// Stand-in for KakaoJson of the Kakao SDK, which no registry on this build serves: JSON parsing
// handed on to Gson.
package com.kakao.sdk.common.util;

import com.google.gson.Gson;

public final class KakaoJson {
    public static final KakaoJson INSTANCE = new KakaoJson();

    private final Gson gson = new Gson();

    private KakaoJson() {
    }

    public <T> T fromJson(String string, Class<T> type) {
        return gson.fromJson(string, type);
    }
}
