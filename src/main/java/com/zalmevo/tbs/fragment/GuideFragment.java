/*
 * Shows one of two remote pages in a WebView, picking privacy or regulation from a boolean flag
 * and titling the top bar to match. The flag comes from the constructor and is stored in the
 * fragment arguments, which onCreateView reads back before anything else. JavaScript alerts from
 * the page are routed into the app's own dialog, and the script waits until the user presses OK.
 */
package com.zalmevo.tbs.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.views.CustomAlertDialog;

public class GuideFragment extends BaseFragment {

    // shows the privacy page when true, the regulation page otherwise
    private boolean isPrivacy = false;

    /**
     * Used when the framework re-creates the fragment; the page choice then comes only from the
     * arguments.
     */
    public GuideFragment() {
    }

    /**
     * A null Boolean throws on unboxing. The flag is kept in the arguments too, so a fragment
     * re-created through the empty constructor shows the same page.
     */
    public GuideFragment(Boolean isPrivacy) {
        this.isPrivacy = isPrivacy;
        Bundle args = new Bundle();
        args.putBoolean("isPrivacy", isPrivacy);
        setArguments(args);
    }

    private WebView webView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);

        // Without arguments the field keeps its current value, which is false for an instance
        // built with the empty constructor, so the regulation page is shown.
        if (getArguments() != null) {
            isPrivacy = getArguments().getBoolean("isPrivacy");
        }

        if(isPrivacy) {
            setupTopBar(view, R.string.menu_privacy);
        }
        else {
            setupTopBar(view, R.string.menu_reply_regulation);
        }

        webView = view.findViewById(com.igaworks.ssp.R.id.webview);

        // JavaScript is on for the pages' scripts, and text renders at 120 percent. Pinch zoom
        // works while the on-screen zoom buttons stay hidden.
        ListUtils.let(webView.getSettings(), it -> {
            it.setJavaScriptEnabled(true);
            it.setLoadWithOverviewMode(true);
            it.setUseWideViewPort(true);
            it.setTextZoom(120);
            it.setSupportZoom(true);
            it.setBuiltInZoomControls(true);
            it.setDisplayZoomControls(false);
            it.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        });


        // Returning true tells the WebView that the alert is handled here, so the page stays
        // paused until result.confirm() runs. The dialog cannot be cancelled, so OK is the only
        // way out.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(view.getContext());
                builder.setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false).show();

                return true;
            }
        });

        if(isPrivacy) {
            webView.loadUrl("https://m.broadcaster.example/app/member/privacy.do");
        }
        else {
            webView.loadUrl("https://m.broadcaster.example/app/regulation.do");
        }

        return view;
    }
}
