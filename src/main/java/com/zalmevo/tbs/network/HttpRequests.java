/*
 * Turns a URL and an optional parameter map into an OkHttp GET or form POST request and hands it
 * to an HttpTask. For a GET, AppUtilsKt.makeGetParams builds text that is appended to the URL; for
 * a POST, the parameters go into a FormBody. The boolean overloads and the ViewAliveCheck
 * overloads differ only in what send passes on: either an optional loading dialog, or an alive
 * check with no dialog.
 */
package com.zalmevo.tbs.network;

import android.content.Context;

import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.views.ViewAliveCheck;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The app's HTTP client. Requests run off the main thread and their callbacks on it (see
 * HttpTask). The boolean forms show the loading dialog while showLoading is true; the
 * ViewAliveCheck forms drop the callback when the view that asked is gone.
 */
public class HttpRequests {
    public static void httpGetRequest(Context context, String url, HttpTask.HttpCallback callback, boolean showLoading) {
        httpGetRequest(context, url, null, callback, showLoading);
    }

    public static void httpGetRequest(Context context, String url, HashMap<String, String> params, HttpTask.HttpCallback callback, boolean showLoading) {
        send(context, get(url, params), callback, null, showLoading);
    }

    public static void httpGetRequest(Context context, String url, HashMap<String, String> params, HttpTask.HttpCallback callback, ViewAliveCheck aliveCheck) {
        send(context, get(url, params), callback, aliveCheck, false);
    }

    /**
     * Sends the params as a form body.
     */
    public static void httpPostRequest(Context context, String url, HashMap<String, String> params, HttpTask.HttpCallback callback, boolean showLoading) {
        send(context, post(url, params), callback, null, showLoading);
    }

    public static void httpPostRequest(Context context, String url, HashMap<String, String> params, HttpTask.HttpCallback callback, ViewAliveCheck aliveCheck) {
        send(context, post(url, params), callback, aliveCheck, false);
    }

    private static Request post(String url, HashMap<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Entries with a null value are skipped, so a key mapped to null does not appear
                // in the body.
                if (param.getValue() != null) {
                    body.add(param.getKey(), param.getValue());
                }
            }
        }
        // A null or empty map still produces a POST, with an empty form body.
        return new Request.Builder().url(url).post(body.build()).build();
    }

    private static Request get(String url, HashMap<String, String> params) {
        // With null params the URL is used unchanged. Otherwise the output of makeGetParams is
        // appended directly to it.
        return new Request.Builder().url(params == null ? url : url + AppUtilsKt.makeGetParams(params)).build();
    }

    private static void send(Context context, Request request, HttpTask.HttpCallback callback, ViewAliveCheck aliveCheck, boolean showLoading) {
        // The loading dialog is created from the context only when showLoading is true. The
        // ViewAliveCheck overloads always pass false, so they never request one.
        new HttpTask(request, callback, aliveCheck, showLoading ? AppUtilsKt.getLoadingProgress(context) : null).execute();
    }
}
