/*
 * Fragment with a header text and an image slot that can show a TV advertisement.
 * updateAdvertisement chooses the small or large TV ad stored in preferences from a type code and
 * posts the loading to a handler. bindAd then loads the ad image into the logo view with Glide and
 * opens the ad's link in a viewer when the image is tapped. updateSlogan has an empty body.
 */
package com.zalmevo.tbs.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.config.AdInfo;
import com.zalmevo.tbs.config.TvAdInfo;
import com.zalmevo.tbs.model.BroadcastInfo;
import com.zalmevo.tbs.util.PrefStore;

public class SloganFragment extends Fragment {
    private TextView headerText;
    private ImageView placeholderLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slogan, container, false);

        headerText = view.findViewById(R.id.text_header_notice);
        placeholderLogo = view.findViewById(R.id.img_place_holder_logo);
        // The header starts out empty.
        headerText.setText("");

        return view;
    }

    public void updateAdvertisement(String type) {
        // Only the codes "TS" (small) and "TL" (large) are handled, compared without regard to
        // case; any other value is ignored, and type must not be null.
        if (type.equalsIgnoreCase("TS") || type.equalsIgnoreCase("TL")) {
            TvAdInfo adInfo = PrefStore.getTvAds(getContext());
            AdInfo info = type.equalsIgnoreCase("TS") ? adInfo.getSmall() : adInfo.getLarge();

            // The no-argument Handler uses the calling thread's looper, so loading runs as a later
            // message on that same thread.
            new Handler().post(() -> {
                loadAd(info);
            });
        }
    }

    public void updateSlogan(BroadcastInfo info, MediaType channel) {
    }

    private void loadAd(AdInfo info) {
        bindAd(info, placeholderLogo);
    }

    private void bindAd(final AdInfo adInfo, ImageView imageView) {
        // Returns quietly when the view has not been created, there is no ad, or the fragment is
        // detached.
        if (imageView == null || adInfo == null || getContext() == null) {
            return;
        }

        String url = adInfo.getAdUrl();

        // An invalid image URL leaves the previous image and click listener in place.
        if (URLUtil.isValidUrl(url)) {
            com.bumptech.glide.Glide.with(getContext()).load(url).into(imageView);

            imageView.setOnClickListener(v -> {
                // The link is checked at tap time, so an invalid link makes the tap do nothing.
                if (URLUtil.isValidUrl(adInfo.getLinkUrl())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl()));
                    v.getContext().startActivity(intent);
                }
            });
        }
    }

    // newInstance constructor for creating fragment with arguments
    static SloganFragment newInstance(boolean isFull) {
        // The flag is stored in the arguments under "isFull".
        SloganFragment f = new SloganFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFull", isFull);
        f.setArguments(args);
        return f;
    }
}
