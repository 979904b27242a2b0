/*
 * Shows a notice page in a WebView as a popup, with buttons to close it, to skip it for one day,
 * or to open a detail link. The page address comes from the NOTICE_URL_KEY extra and the optional
 * link from NOTICE_PAGE_LINK. Both close buttons and the back key end in onBackPressed, so the
 * caller gets RESULT_OK either way and can tell a skip only from the time saved in PrefStore.
 */
package com.zalmevo.tbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.PrefStore;

public class TBSPopupActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    public static final String NOTICE_URL_KEY = "noticeUrl";
    public static final String NOTICE_PAGE_LINK = "noticeLink";

    private Button clickButton;
    TBSPopupActivity activity;

    // 팝업 닫기
    private void closePopup(View view) {
        onBackPressed();
    }

    // 1일 동안 열지 않음
    private void doNotShowAgain(View view) {
        // 보지 않기를 선택한 시점 저장
        PrefStore.setSkipOneDayTime(activity, System.currentTimeMillis() / 1000);
        // The skip time above is stored in whole seconds since the epoch, not milliseconds, so
        // whatever reads it must compare in seconds.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(clickButton)) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        activity = this;

        findViewById(R.id.close_button).setOnClickListener(v -> closePopup(v));
        findViewById(R.id.do_not_show_again_btn).setOnClickListener(v-> doNotShowAgain(v));

        String noticeLink = getIntent().getStringExtra(NOTICE_PAGE_LINK);
        // With no link the detail button is removed from the layout instead of being left with no
        // action.
        if(noticeLink == null || noticeLink.isEmpty()) {
            findViewById(R.id.go_to_detail).setVisibility(View.GONE);
        } else {
            findViewById(R.id.go_to_detail).setOnClickListener(v-> {
                // A link that fails URLUtil.isValidUrl is ignored on tap, so the button stays
                // visible but opens nothing.
                if(URLUtil.isValidUrl(noticeLink)) {
                    Intent goToIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(noticeLink));
                    v.getContext().startActivity(goToIntent);
                }
            });
        }

        String noticeUrl = getIntent().getStringExtra(NOTICE_URL_KEY);
        webView = (WebView) findViewById(R.id.web_intro_popup);

        // WebView 초기화
        // 1. JavaScript 를 사용할 수 있도록 한다.
        webView.getSettings().setJavaScriptEnabled(true);
        // 2. 줌 컨트롤을 사용하지 않는다!
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // 3. 스크롤 바를 숨긴다!
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // 4. 기본 zoom 설정을 100% 로 해준다!
        webView.setInitialScale(100);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        clickButton = new Button(getApplicationContext());
        clickButton.setOnClickListener(this);

        // Remote debugging of the page is turned on only when the app's manifest marks it
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 5. Url 을 불러온다!
        if (noticeUrl != null && !noticeUrl.equals("")) {
            // A missing or empty address leaves the WebView blank.
            webView.loadUrl(noticeUrl);
        }
    }
}
