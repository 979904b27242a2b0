/*
 * Shared base for the app's fragments that hooks into the host activity, gates actions behind
 * login and mobile-data prompts, and fills a banner ad slot. onAttach keeps the host as a
 * comment-posted listener when it implements the interface. onResume reports a screen name
 * registered for the concrete class, and onStart makes the root view clickable, adjusts the top
 * bar margin and clears the main-screen flag. refreshBannerAd tries an image banner from stored ad
 * info first and loads a native ad only when that fails. It then shows exactly the one that
 * applies.
 */
package com.zalmevo.tbs.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.igaworks.ssp.SSPErrorCode;
import com.igaworks.ssp.part.nativead.AdPopcornSSPNativeAd;
import com.igaworks.ssp.part.nativead.binder.AdPopcornSSPViewBinder;
import com.igaworks.ssp.part.nativead.listener.INativeAdEventCallbackListener;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.config.AdInfo;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.AppUtilsKt;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.util.ValueAction;
import com.zalmevo.tbs.views.CustomAlertDialog;
import com.zalmevo.tbs.views.ViewAliveCheck;

public class BaseFragment extends Fragment implements ViewAliveCheck {
    /**
     * Uses the runtime subclass name, so each subclass logs under its own tag.
     */
    protected final String logTag = getClass().getSimpleName();
    protected Handler handler = new Handler();
    public boolean isShowFull = false;
    public AdView googleBannerAdView;

    /**
     * Kept so requireLogin can see its own prompt still open and avoid stacking a second one.
     */
    private CustomAlertDialog alertDialog;
    /**
     * Stays null unless the attached context implements the interface, so subclasses must
     * null-check it.
     */
    protected OnCommentPostedListener listener;

    /**
     * Looked up lazily on the first native fallback and reused by later refreshes of the same
     * fragment.
     */
    private AdPopcornSSPNativeAd adPopcornNativeAd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCommentPostedListener) {
            listener = (OnCommentPostedListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lookup is keyed by the concrete subclass, and applyScreenName ignores a null name.
        ListUtils.let(ScreenNames.REGISTERED_SCREEN.get(getClass()), this::applyScreenName);
    }

    /**
     * Runs the action at once with true unless mobile data is not yet allowed and the device is on
     * "mobile". In that case it asks first. OK stores the permission, refreshes the activity
     * switch and then runs the action, while Cancel never invokes it.
     */
    protected void ensureDataUseAllowed(ValueAction<Boolean> action) {
        Context context = TbsApplication.getAppContext();
        String networkState = AppUtilsKt.getNetworkState(context);
        // Any network state other than "mobile" counts as allowed.
        if (!PrefStore.getNetworkConfigValue(context) && networkState.equals("mobile")) {
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(getContext());
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.data_use_alert_message));
            builder.setPositiveButton(getString(R.string.alert_ok),
                ((dialog, which) -> this.allowMobileDataAndRun(context, action, dialog, which)));
            builder.setNegativeButton(getString(R.string.alert_cancel), null);
            builder.show();
        }
        else {
            action.invoke(true);
        }
    }

    protected PlayerService getPlayerService() {
        FragmentActivity activity = getActivity();
        // Null when there is no host activity or the host is not TBSMainActivity.
        return (activity instanceof TBSMainActivity) ? ((TBSMainActivity) activity).getPlayerService() : null;
    }

    protected boolean isProfileIncomplete() {
        Context context = getContext();
        // Incomplete when no user id is stored, or when an id exists but the nickname is empty.
        // For example, id "a" with nick "" gives true.
        return PrefStore.getUserId(context).equals("") ||
               !PrefStore.getUserId(context).equals("") && PrefStore.getUserNick(context).equals("");
    }

    @Override
    public boolean isViewAlive() {
        return isViewInLayout();
    }

    public boolean isViewInLayout() {
        // A hidden fragment returns false even when it is added.
        return isAdded() && !isDetached() && isVisible();
    }

    public void onBackPressed() {
        Activity parentActivity = getActivity();
        // No-op once the fragment is detached.
        if (parentActivity != null) parentActivity.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        if (view != null) {
            // A clickable root consumes touches on its empty areas, so they do not reach views
            // layered beneath it.
            view.setClickable(true);
            View topBarLayout = view.findViewById(R.id.layout_top_bar);
            if (topBarLayout != null) {
                AppUtils.setMarginForTopBar(topBarLayout, getContext());
            }
        }

        // Starting any fragment clears this static flag on the main activity.
        TBSMainActivity.isMainShow = false;
    }

    void refreshBannerAd(View view) {
        // A null view makes the whole refresh a no-op.
        if (view == null) return;

        AdInfo adInfo = PrefStore.getBannerAds(getContext());
        ImageView adImg = view.findViewById(R.id.img_banner_ads);

        ViewGroup adPopcornLayout = view.findViewById(R.id.banner_ad_container);
        // The image banner wins whenever the stored ad URL is valid, and the native ad is loaded
        // only otherwise.
        boolean isAdCpmAdLoaded = bindBannerAd(adInfo, adImg);
        if(!isAdCpmAdLoaded) {
            loadNativeAd(adPopcornLayout);
        }

        // If the native ad was never loaded, its reference is still null and only the image gets
        // toggled.
        setBannerVisibility(adImg, adPopcornNativeAd, isAdCpmAdLoaded);
    }

    /**
     * Returns true only for a complete profile. Otherwise it returns false, showing the login
     * prompt unless one is already on screen.
     */
    protected boolean requireLogin() {
        if (isProfileIncomplete()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                return false;
            }

            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(getContext());
            builder.setTitle(getString(R.string.login_require_title));
            builder.setMessage(getString(R.string.login_require_msg));
            builder.setPositiveButton(getString(R.string.action_confirm),
                (dialog, which) -> showLoginScreen(dialog, which));
            builder.setNegativeButton(getString(R.string.action_cancel), null);
            alertDialog = builder.show();
            return false;
        }
        else {
            return true;
        }
    }

    protected void updateNetworkSwitch(boolean allowed) {
        FragmentActivity activity = getActivity();
        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity) activity).refreshNetworkSwitch(allowed);
        }
    }

    /**
     * Shows a one-button alert whose message uses the given text gravity.
     */
    public void showAlert(String msg, int gravity) {
        CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(getContext());
        builder.setTitle(getString(R.string.alert_title));
        builder.setMessage(msg);
        builder.setGravity(gravity);
        builder.setPositiveButton(getString(R.string.alert_ok), (dialog, which)->{});
        builder.show();
    }

    public void showHideFragment(Fragment fragment) {
        // Uses this fragment's own manager, so the target must belong to it, and the show or hide
        // fades in or out.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        if (fragment.isHidden()) {
            ft.show(fragment);
            Log.d("hidden", "Show");
        }
        else {
            ft.hide(fragment);
            Log.d("Shown", "Hide");
        }

        ft.commit();
    }

    /**
     * Both views must exist in the layout, because the lookups are used without a null check.
     */
    protected void setupTopBar(View view, int resIdTitle) {
        View btnBack = view.findViewById(R.id.img_btn_back);
        btnBack.setOnClickListener(this::onBackClicked);

        TextView tvTitle = view.findViewById(R.id.tv_top_bar_title);
        tvTitle.setText(resIdTitle);
    }

    private void allowMobileDataAndRun(Context context, ValueAction<Boolean> action, DialogInterface dialog, int which) {
        // The permission is saved before the action runs, so later calls skip the prompt.
        PrefStore.setNetworkConfigValue(context, true);
        updateNetworkSwitch(true);
        action.invoke(true);
    }

    /** TOP BAR 클릭 처리부 */
    private void onBackClicked(View view) {
        this.onBackPressed();
    }

    private void showLoginScreen(DialogInterface dialog, int which) {
        // Opens the login screen only when the host is TBSMainActivity.
        ListUtils.let(getActivity(), e -> {
            if (e instanceof TBSMainActivity) {
                ((TBSMainActivity) e).showChildScreen(new LoginFragment(), true);
            }
        });
    }

    private  void applyScreenName(String screenName) {
        if (screenName != null) {
            TbsApplication.setCurrentScreen(getActivity(), screenName);
        }
    }

    private void loadNativeAd(ViewGroup parent) {
        // Only the container is checked for null; the ad view itself is looked up in the
        // fragment's root view.
        if (parent == null) return;

        if (adPopcornNativeAd == null) {
            adPopcornNativeAd = getView().findViewById(R.id.adpopcorn_native_ad);
            // Maps the layout's icon, title and description views for the native ad to fill.
            AdPopcornSSPViewBinder nativeAdViewBinder = new AdPopcornSSPViewBinder.Builder(R.id.adpopcorn_native_ad_view)
                    .iconImageViewId(R.id.adpopcorn_native_ad_thumbnail_image)
                    .titleViewId(R.id.adpopcorn_native_ad_title_text)
                    .descViewId(R.id.adpopcorn_native_ad_description_text)
                    .build();

            adPopcornNativeAd.setAdPopcornSSPViewBinder(nativeAdViewBinder);
            adPopcornNativeAd.setPlacementId(getString(R.string.adpopcorn_ad_native_banner));
            // Every callback is empty, so a load result never changes visibility; that is decided
            // beforehand in refreshBannerAd.
            adPopcornNativeAd.setNativeAdEventCallbackListener(new INativeAdEventCallbackListener() {
                @Override
                public void onClicked() {}

                @Override
                public void onImpression() {}

                @Override
                public void onNativeAdLoadFailed(SSPErrorCode sspErrorCode) {}

                @Override
                public void onNativeAdLoadSuccess() {}
            });
        }
        // Requests a new ad on every fallback, including when the view was already set up.
        adPopcornNativeAd.loadAd();
    }

    private boolean bindBannerAd(AdInfo adInfo, ImageView adImg) {
        // Returns false for a missing image view or ad info, or for an invalid ad URL.
        if (adImg == null || adInfo == null) return false;
        String url = adInfo.getAdUrl();
        if (URLUtil.isValidUrl(url)) {
            com.bumptech.glide.Glide.with(getContext()).load(url).into(adImg);
            adImg.setOnClickListener(view -> {
                // The link is checked at click time, and a click on an invalid link does nothing.
                if (URLUtil.isValidUrl(adInfo.getLinkUrl())) {
                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl()));
                    view.getContext().startActivity(web);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows one of the two views and hides the other, skipping whichever is null.
     */
    private void setBannerVisibility(View adImg, View adNativeView, boolean isAdCpmVisible) {
        if (isAdCpmVisible) {
            if (adImg != null) adImg.setVisibility(View.VISIBLE);
            if (adNativeView != null) adNativeView.setVisibility(View.GONE);
        } else {
            if (adImg != null) adImg.setVisibility(View.GONE);
            if (adNativeView != null) adNativeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by a host activity so fragments can report a posted comment through the listener
     * field.
     */
    public interface OnCommentPostedListener {
        void onCommentWrittenPosted();
    }
}
