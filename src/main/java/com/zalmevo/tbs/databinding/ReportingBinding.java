/*
 * Binds the views of the activity_tbs_reporting layout to typed fields. The steps match the news
 * screen's binding but there is no home button. inflate creates the tree and bind checks each
 * child before the private constructor stores it. A missing child stops binding with an exception
 * that names its ID.
 */
package com.zalmevo.tbs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.views.TBSWebView;

public final class ReportingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  @NonNull
  public final ConstraintLayout titleLayout;

  @NonNull
  public final ContentLoadingProgressBar webContentProgress;

  @NonNull
  public final TBSWebView webView;

  /**
   * Reached only from bind, once all five children are known to be non-null.
   */
  private ReportingBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
      @NonNull SwipeRefreshLayout swipeLayout, @NonNull ConstraintLayout titleLayout,
      @NonNull ContentLoadingProgressBar webContentProgress, @NonNull TBSWebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.swipeLayout = swipeLayout;
    this.titleLayout = titleLayout;
    this.webContentProgress = webContentProgress;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReportingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches directly; the parent, if given, only shapes the layout parameters.
   * addView attaches afterwards, so a true attachToParent with a null parent cannot work.
   */
  @NonNull
  public static ReportingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tbs_reporting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReportingBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    // Every failed lookup breaks here with id still set to the ID just tried. For example, a
    // missing swipeLayout leaves id as R.id.swipeLayout, and that name appears in the exception.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.swipeLayout;
      SwipeRefreshLayout swipeLayout = rootView.findViewById(id);
      if (swipeLayout == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      ConstraintLayout titleLayout = rootView.findViewById(id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.web_content_progress;
      ContentLoadingProgressBar webContentProgress = rootView.findViewById(id);
      if (webContentProgress == null) {
        break missingId;
      }

      id = R.id.webView;
      TBSWebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      return new ReportingBinding((ConstraintLayout) rootView, backButton, swipeLayout, titleLayout,
          webContentProgress, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
