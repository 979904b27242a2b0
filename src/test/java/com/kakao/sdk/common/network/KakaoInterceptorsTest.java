/*
 * Sends one request through an OkHttp client made of the two SDK interceptors and a final stub,
 * then checks the headers they added using the key given to KakaoSdk.init. The stub records the
 * request and answers 200 itself, so nothing reaches the network.
 */
package com.kakao.sdk.common.network;

import static org.junit.Assert.assertEquals;


import com.kakao.sdk.common.KakaoSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.zalmevo.tbs.host.HostRunner;

@RunWith(HostRunner.class)
public class KakaoInterceptorsTest {

    @Test
    public void defaultInterceptorsAddAppKeyAndKaHeadersFromKakaoSdkInit() throws Exception {
        KakaoSdk.init(RuntimeEnvironment.getApplication(), "test-app-key");
        // A one-element array holds the request, since the lambda can capture only effectively
        // final locals.
        Request[] sent = new Request[1];
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AppKeyInterceptor())
                .addInterceptor(new KakaoAgentInterceptor())
                .addInterceptor(chain -> {
                    sent[0] = chain.request();
                    return new Response.Builder().request(sent[0]).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").body(ResponseBody.create("{}", null)).build();
                })
                .build();

        client.newCall(new Request.Builder().url("https://kapi.example/v2/user/me").build()).execute().close();

        assertEquals("KakaoAK test-app-key", sent[0].header("Authorization"));
        // The expected KA value comes from the SDK's own context info rather than a fixed string.
        assertEquals(KakaoSdk.INSTANCE.getApplicationContextInfo().getKaHeader(), sent[0].header("KA"));
    }
}
