/*
 * Carries one OkHttp request from the caller's thread to a worker thread, and its result back.
 * execute shows the optional dialog and queues run on a shared cached pool. run makes the blocking
 * call and reduces the reply to a body string or null. deliver then runs on the main looper: it
 * closes the dialog, checks the alive check, and calls success or fail. All tasks share one
 * OkHttpClient and one executor.
 */
package com.zalmevo.tbs.network;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalmevo.tbs.views.ViewAliveCheck;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request of HttpRequests. It runs on a worker thread and answers its callback on the main
 * thread: success with the body of a 2xx reply, fail on any other reply, a network error, or a
 * JSONException thrown by success.
 */
public class HttpTask implements Runnable {
    public interface HttpCallback {
        void success(String response) throws JSONException;

        void fail();
    }

    private static final String TAG = "HttpTask";
    /**
     * A single client serves all requests, so connections are pooled and reused across tasks.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones, so no
     * request waits behind another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Request request;
    private final HttpCallback callback;
    private final ViewAliveCheck aliveCheck;
    private final ProgressDialog loadingDialog;
    /**
     * Tied to the main looper, so deliver runs on the UI thread whichever thread built the task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param callback      may be null when the reply is not needed
     * @param aliveCheck    when given, the callback is dropped once its view is gone
     * @param loadingDialog when given, shown until the reply is in
     */
    HttpTask(Request request, HttpCallback callback, ViewAliveCheck aliveCheck, ProgressDialog loadingDialog) {
        this.request = request;
        this.callback = callback;
        this.aliveCheck = aliveCheck;
        this.loadingDialog = loadingDialog;
    }

    /**
     * When a dialog is given, this must be called on the main thread, because show() touches the
     * UI.
     */
    void execute() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        executor.execute(this);
    }

    @Override
    public void run() {
        String body = null;
        // try-with-resources closes the response, which releases its connection, whether or not
        // the body was read.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                body = response.body().string();
            } else {
                // A non-2xx reply leaves body null, and deliver turns that into fail().
                Log.e(TAG, request.url() + " answered " + response.code());
            }
        } catch (IOException e) {
            Log.e(TAG, request.url() + " failed: " + e);
        }

        // The lambda needs an effectively final copy of body.
        String result = body;
        mainHandler.post(() -> deliver(result));
    }

    private void deliver(String body) {
        // The dialog is dismissed before the alive check, so it closes even when the callback is
        // dropped.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // A null callback or a dead view ends the delivery here; neither success nor fail is
        // called.
        if (callback == null || (aliveCheck != null && !aliveCheck.isViewAlive())) {
            return;
        }

        if (body == null) {
            callback.fail();
            return;
        }
        try {
            callback.success(body);
        } catch (JSONException e) {
            Log.e(TAG, request.url() + " gave a reply that does not parse: " + e.getMessage());
            callback.fail();
        }
    }
}
