/*
 * Binds the views of the activity_tbs_news layout to typed fields. Either inflate overload builds
 * the view tree and passes it to bind, which finds each required child and fails at once if one is
 * absent. Otherwise bind wraps the root and children in a new instance. The fields are final and
 * set only in the private constructor, so an instance exists only when every child was found.
 */
package com.zalmevo.tbs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.views.TBSWebView;

public final class NewsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView homeButton;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  @NonNull
  public final ConstraintLayout titleLayout;

  @NonNull
  public final ContentLoadingProgressBar webContentProgress;

  @NonNull
  public final TBSWebView webView;

  /**
   * Only bind calls this, and only after every view has been found.
   */
  private NewsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
      @NonNull TextView homeButton, @NonNull SwipeRefreshLayout swipeLayout,
      @NonNull ConstraintLayout titleLayout,
      @NonNull ContentLoadingProgressBar webContentProgress, @NonNull TBSWebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.homeButton = homeButton;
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
  public static NewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attach false, so the parent only supplies layout parameters;
   * addView then attaches it. attachToParent set to true therefore needs a non-null parent.
   */
  @NonNull
  public static NewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tbs_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    // Breaking out of this labelled block skips the constructor and leaves id holding the ID that
    // failed. For example, if backButton is found but homeButton is not, id is R.id.homeButton at
    // the throw.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.homeButton;
      TextView homeButton = rootView.findViewById(id);
      if (homeButton == null) {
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

      return new NewsBinding((ConstraintLayout) rootView, backButton, homeButton, swipeLayout,
          titleLayout, webContentProgress, webView);
    }
    // getResourceName turns the numeric ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
