/*
 * Renders every image URL passed in the imageUrlList extra as one generated HTML page of
 * full-width images stacked vertically, with zoom and scrollbars turned off.
 */
package com.zalmevo.tbs.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.jnhstudio.tbs_AndroidApp.R;

import java.util.ArrayList;

public class TBSPhotoDetailActivity extends PermissionActivity {
    private WebView photoWebView;


	/**
	 * Built by string concatenation: two URLs give two img tags at 100% width, each followed by an
	 * empty paragraph as spacing. URLs are inserted exactly as given.
	 */
	private String buildHtml(ArrayList<String> imageUrlList) {

        StringBuffer html = new StringBuffer("<HTML>");
        html.append("<HEAD>");
        html.append( "</HEAD>");
        html.append("<BODY style='margin: 0; padding: 10'>");

        for(String imgUrl : imageUrlList) {

			html.append("<img width=\"100%\" src=\""+imgUrl+"\">");
			html.append("<p></p>");
        }

		Log.e("imageUrlListSize", "" + imageUrlList.size()) ;

        html.append("</BODY>");
        html.append("</HTML>");
        return html.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        photoWebView = findViewById(R.id.webview_photoroom);
        photoWebView.getSettings().setSupportZoom(false);// 확대 축소 불가능

        photoWebView.getSettings().setBuiltInZoomControls(false);
        photoWebView.setVerticalScrollBarEnabled(false);
        photoWebView.setHorizontalScrollBarEnabled(false);

        photoWebView.setInitialScale(100);

        ArrayList<String> imageUrlList = (ArrayList<String>) getIntent().getSerializableExtra("imageUrlList");

        // The base URL is null, so relative image URLs have nothing to resolve against.
        photoWebView.loadDataWithBaseURL(null, buildHtml(imageUrlList), "text/html", "utf-8", null);

    }

    @Override
    protected void onDestroy() {
        // Tears down the WebView before the activity goes away.
        if(photoWebView != null) {
            photoWebView.destroyDrawingCache();
            photoWebView.destroy();
        }
        super.onDestroy();
    }
}
