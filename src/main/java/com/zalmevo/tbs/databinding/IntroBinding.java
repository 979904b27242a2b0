/*
 * Holds typed references to the views of the activity_intro layout, so callers use fields instead
 * of repeated lookups. inflate builds the layout and passes its root to bind. bind finds every
 * required child by id, fails on the first one missing with its resource name, and only then
 * constructs the object. The root must be a FrameLayout and is exposed both by getRoot and as
 * layoutIntro.
 */
package com.zalmevo.tbs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jnhstudio.tbs_AndroidApp.R;

import kr.co.cynevo.sdk.AdView;

public final class IntroBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText adCountIntro;

  @NonNull
  public final TableLayout adInfoIntro;

  @NonNull
  public final EditText adTitleIntro;

  @NonNull
  public final RelativeLayout adWrapperIntro;

  @NonNull
  public final AdView companionAdViewIntro;

  @NonNull
  public final RelativeLayout companionCloseButtonIntro;

  /**
   * The same object as rootView; bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final FrameLayout layoutIntro;

  @NonNull
  public final ProgressBar progressBarIntro;

  @NonNull
  public final EditText progressText;

  @NonNull
  public final EditText progressTextTemp;

  @NonNull
  public final Button skipButtonIntro;

  @NonNull
  public final TextView textIntroGuide;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private IntroBinding(@NonNull FrameLayout rootView, @NonNull EditText adCountIntro,
      @NonNull TableLayout adInfoIntro, @NonNull EditText adTitleIntro,
      @NonNull RelativeLayout adWrapperIntro, @NonNull AdView companionAdViewIntro,
      @NonNull RelativeLayout companionCloseButtonIntro, @NonNull FrameLayout layoutIntro,
      @NonNull ProgressBar progressBarIntro, @NonNull EditText progressText,
      @NonNull EditText progressTextTemp, @NonNull Button skipButtonIntro,
      @NonNull TextView textIntroGuide) {
    this.rootView = rootView;
    this.adCountIntro = adCountIntro;
    this.adInfoIntro = adInfoIntro;
    this.adTitleIntro = adTitleIntro;
    this.adWrapperIntro = adWrapperIntro;
    this.companionAdViewIntro = companionAdViewIntro;
    this.companionCloseButtonIntro = companionCloseButtonIntro;
    this.layoutIntro = layoutIntro;
    this.progressBarIntro = progressBarIntro;
    this.progressText = progressText;
    this.progressTextTemp = progressTextTemp;
    this.skipButtonIntro = skipButtonIntro;
    this.textIntroGuide = textIntroGuide;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout params written on the XML root are not applied until the view is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false still lets parent supply layout params. The view is added by hand afterwards,
    // so bind always gets the inflated root. parent must be non-null when attachToParent is true,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // id is updated before each lookup, so after a break it still holds the failing id; for
      // example it is R.id.ad_title_intro when that view is absent, and its resource name goes
      // into the exception.
      id = R.id.ad_count_intro;
      // findViewById checks the root and then its descendants and returns the first match. A view
      // with this id but another class throws ClassCastException on assignment instead of being
      // reported as missing.
      EditText adCountIntro = rootView.findViewById(id);
      if (adCountIntro == null) {
        break missingId;
      }

      id = R.id.ad_info_intro;
      TableLayout adInfoIntro = rootView.findViewById(id);
      if (adInfoIntro == null) {
        break missingId;
      }

      id = R.id.ad_title_intro;
      EditText adTitleIntro = rootView.findViewById(id);
      if (adTitleIntro == null) {
        break missingId;
      }

      id = R.id.ad_wrapper_intro;
      RelativeLayout adWrapperIntro = rootView.findViewById(id);
      if (adWrapperIntro == null) {
        break missingId;
      }

      id = R.id.companion_ad_view_intro;
      AdView companionAdViewIntro = rootView.findViewById(id);
      if (companionAdViewIntro == null) {
        break missingId;
      }

      id = R.id.companion_close_button_intro;
      RelativeLayout companionCloseButtonIntro = rootView.findViewById(id);
      if (companionCloseButtonIntro == null) {
        break missingId;
      }

      // The root gets no id check; a root that is not a FrameLayout throws ClassCastException
      // here.
      FrameLayout layoutIntro = (FrameLayout) rootView;

      id = R.id.progress_bar_intro;
      ProgressBar progressBarIntro = rootView.findViewById(id);
      if (progressBarIntro == null) {
        break missingId;
      }

      id = R.id.progress_text;
      EditText progressText = rootView.findViewById(id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.progress_text_temp;
      EditText progressTextTemp = rootView.findViewById(id);
      if (progressTextTemp == null) {
        break missingId;
      }

      id = R.id.skip_button_intro;
      Button skipButtonIntro = rootView.findViewById(id);
      if (skipButtonIntro == null) {
        break missingId;
      }

      id = R.id.text_intro_guide;
      TextView textIntroGuide = rootView.findViewById(id);
      if (textIntroGuide == null) {
        break missingId;
      }

      return new IntroBinding((FrameLayout) rootView, adCountIntro, adInfoIntro, adTitleIntro,
          adWrapperIntro, companionAdViewIntro, companionCloseButtonIntro, layoutIntro,
          progressBarIntro, progressText, progressTextTemp, skipButtonIntro, textIntroGuide);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, because a full match returns above, so this message always
    // names a view that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
