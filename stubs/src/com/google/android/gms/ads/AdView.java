// Stand-in for the banner view of Google Mobile Ads (com.google.android.gms:play-services-ads), an
// ad service that is not rebuilt here: an empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Has no loadAd method and no Context-only constructor, so only layout inflation creates it.
 */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
