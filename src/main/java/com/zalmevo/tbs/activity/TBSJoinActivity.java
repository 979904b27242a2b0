/*
 * Shows the broadcaster's membership pages in a WebView. With a stored user id it opens the member
 * info page for that id and switches the title to the edit title; with an empty id it opens the
 * sign-up page. JavaScript alerts from the page appear in the app's own dialog, and every link
 * opens inside the same WebView.
 */
package com.zalmevo.tbs.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.CustomAlertDialog;

public class TBSJoinActivity extends PermissionActivity {

    public static final int LOGIN_ACTIVITY = 9002;

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        webView = findViewById(R.id.webview);
        ListUtils.let(webView.getSettings(), it -> {
            it.setJavaScriptEnabled(true);
            it.setLoadWithOverviewMode(true);
            it.setUseWideViewPort(true);
            // Page text renders at 120% of normal size; pinch zoom works, but the on-screen zoom
            // buttons are hidden.
            it.setTextZoom(120);
            it.setSupportZoom(true);
            it.setBuiltInZoomControls(true);
            it.setDisplayZoomControls(false);
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {

                // Returning true leaves the page waiting until result.confirm runs. Because the
                // dialog is not cancelable, OK is the only way to close it.
                new CustomAlertDialog.AlertDialogBuilder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok),
                                (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();

                return true;
            }
        });

        String userId = PrefStore.getUserId(this.getApplicationContext());
        //회원정보 보기/수정 페이지 호출
        if (!userId.equals("")) {
            webView.loadUrl("https://m.broadcaster.example/app/member/memberInfo.do?userId="+userId);
            ((TextView) findViewById(R.id.join_title)).setText(R.string.config_modify_title);
        } else {
            webView.loadUrl("https://m.broadcaster.example/app/member/memberOne.do");
        }

        webView.setWebViewClient(new UrlLoadingClient());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each requested URL in this same WebView and returns true, so links never hand
            // off to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
