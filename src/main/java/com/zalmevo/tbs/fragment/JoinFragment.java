package com.zalmevo.tbs.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.CustomAlertDialog;

import java.net.URISyntaxException;

public class JoinFragment extends BaseFragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        // Inflate the layout for this fragment
        View rootView = layoutInflater.inflate(R.layout.fragment_join, viewGroup, false);

        boolean isLogin = PrefStore.isLoggedIn(viewGroup.getContext());
        setupTopBar(rootView, isLogin ? R.string.config_modify_title : R.string.config_join_title);

        // Looked up with an id from the com.igaworks.ssp R class rather than the app's own R.
        webView = rootView.findViewById(com.igaworks.ssp.R.id.webview);
        ListUtils.let(webView.getSettings(), s -> {
            s.setJavaScriptEnabled(true);
            s.setLoadWithOverviewMode(true);  /* 화면 사이즈가 브라우져 내에 맞게 조정된다. */
            s.setUseWideViewPort(true); /* 페이지와 같이 넓은 뷰 포트를 사용한다. */
            // Text zoom is a percentage, so 120 shows text at 120 percent.
            s.setTextZoom(120); /* 텍스트 사이즈를 키운다. */
            s.setSupportZoom(true); /* 줌 기능을 지원한다. */
            s.setBuiltInZoomControls(true); /* 줌 컨트롤을 노출한다. */
            s.setDisplayZoomControls(false); /* 확대/축소 컨트롤을 사용하지 않는다. */
            s.setJavaScriptCanOpenWindowsAutomatically(true); /* 자바스크립으로 새창 띄우기를 가능하게 한다. */
            s.setDomStorageEnabled(true); /* 자바스크립트로 데이터를 쌓을 수 있도록 한다. */
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                CustomAlertDialog.AlertDialogBuilder alertBuilder = new CustomAlertDialog.AlertDialogBuilder(view.getContext());
                alertBuilder.setMessage(message);

                // Confirming the JsResult lets the page's alert() call return; the dialog is not
                // cancelable, so it can only be closed through this button.
                alertBuilder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> result.confirm());
                alertBuilder.setCancelable(false);

                alertBuilder.show();

                // Returning true tells WebView the alert is handled here, so it shows no dialog of
                // its own.
                return true;
            }
        });

        String userId = PrefStore.getUserId(viewGroup.getContext());

        // A stored user id selects the member info page with the id appended as a query value;
        // otherwise the sign-up page loads.
        if (!userId.equals("")) {
            webView.loadUrl("https://m.station.example/app/member/memberInfo.do?userId=" + userId);
        } else {
            webView.loadUrl("https://m.station.example/app/member/memberOne.do");
        }
        // Set after the first loadUrl; shouldOverrideUrlLoading is consulted for navigations the
        // page starts, not for loadUrl calls.
        webView.setWebViewClient(new JoinWebViewClient());

        return rootView;
    }

    private class JoinWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(url.startsWith("intent://")) {
                Intent intent = null;
                try
                {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                    if(intent != null)
                    {
                        // BROWSABLE plus a cleared component and selector limit the launch to
                        // activities that accept browsable intents, not a component named in the
                        // URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }
                }
                catch (URISyntaxException e)
                {
                }
                catch (ActivityNotFoundException e)
                {
                    // intent is non-null here, since this exception only comes from startActivity
                    // after a successful parse. If no app matches, the store page for the intent's
                    // package is opened when it names one and a store app is installed.
                    String packageName = intent.getPackage();
                    if (packageName != null && !packageName.equals("")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException storeMissing) {
                        }
                    }
                }

                return true;
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=")
                    || url.startsWith("market://details?id=")) {
                Uri uri = Uri.parse(url);
                // The store link's id query value is the package; details?id=abc gives abc.
                String packageName = uri.getQueryParameter("id");

                // Without a store app installed, the link does nothing.
                if (packageName != null && !packageName.equals("")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            } else {
                // Every other URL loads in this same WebView; returning true stops WebView from
                // handling the navigation a second time.
                view.loadUrl(url);
                return true;
            }
        }
    }
}
