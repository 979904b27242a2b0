/*
 * Full-screen dialog that shows an ad image from AdInfo and links out. A valid ad URL is loaded
 * into the image by Glide. A valid link URL opens through an ACTION_VIEW intent from either the
 * image or the detail button; otherwise the detail button is hidden. The do-not-show-again button
 * stores the current time in PrefStore and then dismisses.
 */
package com.zalmevo.tbs.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.config.AdInfo;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import com.bumptech.glide.Glide;

public class AdDialog extends Dialog {

    private AdInfo adInfo;

    public AdDialog(Context context, AdInfo adInfo) {
        super(context);
        this.adInfo = adInfo;
    }

    private void onAdImageClick(View v) {
        if (URLUtil.isValidUrl(adInfo.getLinkUrl())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl()));
            v.getContext().startActivity(intent);
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onDetailClick(View v) {
        // There is no URL check here because onCreate attaches this listener only when the link
        // URL is valid.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl()));
        v.getContext().startActivity(intent);
    }

    private void onDoNotShowAgainClick(View v) {
        // The value is stored as Unix seconds, not milliseconds.
        PrefStore.setSkipOneDayTimeForMainPopup(getContext(), System.currentTimeMillis() / 1000L);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ads);

        ListUtils.let(getWindow(), window -> {
            // Fills the screen and removes the default dialog background so the layout's own
            // background shows.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(null);
        });

        if (URLUtil.isValidUrl(adInfo.getAdUrl())) {
            ImageView adImage = (ImageView) findViewById(R.id.imgAds);
            Glide.with(getContext()).load(adInfo.getAdUrl())
               .into(adImage);
            adImage.setOnClickListener(this::onAdImageClick);
        }

        if (URLUtil.isValidUrl(adInfo.getLinkUrl())) {
            findViewById(R.id.go_to_detail).setOnClickListener(this::onDetailClick);
        } else {
            findViewById(R.id.go_to_detail).setVisibility(View.GONE);
        }

        findViewById(R.id.do_not_show_again_btn).setOnClickListener(this::onDoNotShowAgainClick);
        findViewById(R.id.close_button).setOnClickListener(this::onCloseClick);
    }
}
