/*
 * Binds the activity_main_new layout. inflate builds the view tree, and bind resolves twenty-four
 * required children by id, plus the root, which must be a DrawerLayout, into public final fields.
 * Lookups run in a fixed order, and the first missing id stops binding with a NullPointerException
 * naming that resource, so no partly filled object is returned. Callers then read views through
 * the fields and get the tree to display through getRoot.
 */
package com.zalmevo.tbs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.util.BackEditText;
import com.zalmevo.tbs.views.NonSwipeViewPager;

import kr.co.cynevo.sdk.AdView;

public final class MainBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final EditText adCount;

  @NonNull
  public final TableLayout adInfo;

  @NonNull
  public final EditText adTitle;

  @NonNull
  public final RelativeLayout adWrapper;

  @NonNull
  public final Button btnFmChannel;

  @NonNull
  public final ImageButton btnLeftMenu;

  @NonNull
  public final Button btnNews;

  @NonNull
  public final Button btnTvChannel;

  @NonNull
  public final AdView companionAdView;

  @NonNull
  public final RelativeLayout companionCloseButton;

  /**
   * Refers to the same object as rootView, filled by a cast of the root rather than a lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * Typed as BackEditText, so the XML element for edit_bbs must be that class or a subclass; a
   * plain EditText there fails the assignment in bind.
   */
  @NonNull
  public final BackEditText editBbs;

  @NonNull
  public final FrameLayout frameChildScreen;

  @NonNull
  public final FrameLayout frameLeftMenu;

  @NonNull
  public final ImageView imageMainTitle;

  @NonNull
  public final LinearLayout layoutEdittextArea;

  @NonNull
  public final FrameLayout layoutTopBar;

  @NonNull
  public final LinearLayout layoutUnderButtons;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final EditText progressText;

  @NonNull
  public final EditText progressTextTemp;

  @NonNull
  public final Button registWritting;

  @NonNull
  public final Button skipButton;

  @NonNull
  public final ConstraintLayout viewActivityContent;

  /**
   * Likewise typed as NonSwipeViewPager, so the layout must declare that class for view_pager.
   */
  @NonNull
  public final NonSwipeViewPager viewPager;

  /**
   * Private, so bind is the only place that builds one, and only after all twenty-four lookups
   * have returned non-null views.
   */
  private MainBinding(@NonNull DrawerLayout rootView, @NonNull EditText adCount,
      @NonNull TableLayout adInfo, @NonNull EditText adTitle, @NonNull RelativeLayout adWrapper,
      @NonNull Button btnFmChannel, @NonNull ImageButton btnLeftMenu, @NonNull Button btnNews,
      @NonNull Button btnTvChannel, @NonNull AdView companionAdView,
      @NonNull RelativeLayout companionCloseButton, @NonNull DrawerLayout drawerLayout,
      @NonNull BackEditText editBbs, @NonNull FrameLayout frameChildScreen,
      @NonNull FrameLayout frameLeftMenu, @NonNull ImageView imageMainTitle,
      @NonNull LinearLayout layoutEdittextArea, @NonNull FrameLayout layoutTopBar,
      @NonNull LinearLayout layoutUnderButtons, @NonNull ProgressBar progressBar,
      @NonNull EditText progressText, @NonNull EditText progressTextTemp,
      @NonNull Button registWritting, @NonNull Button skipButton,
      @NonNull ConstraintLayout viewActivityContent, @NonNull NonSwipeViewPager viewPager) {
    this.rootView = rootView;
    this.adCount = adCount;
    this.adInfo = adInfo;
    this.adTitle = adTitle;
    this.adWrapper = adWrapper;
    this.btnFmChannel = btnFmChannel;
    this.btnLeftMenu = btnLeftMenu;
    this.btnNews = btnNews;
    this.btnTvChannel = btnTvChannel;
    this.companionAdView = companionAdView;
    this.companionCloseButton = companionCloseButton;
    this.drawerLayout = drawerLayout;
    this.editBbs = editBbs;
    this.frameChildScreen = frameChildScreen;
    this.frameLeftMenu = frameLeftMenu;
    this.imageMainTitle = imageMainTitle;
    this.layoutEdittextArea = layoutEdittextArea;
    this.layoutTopBar = layoutTopBar;
    this.layoutUnderButtons = layoutUnderButtons;
    this.progressBar = progressBar;
    this.progressText = progressText;
    this.progressTextTemp = progressTextTemp;
    this.registWritting = registWritting;
    this.skipButton = skipButton;
    this.viewActivityContent = viewActivityContent;
    this.viewPager = viewPager;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout params written on the XML root are dropped until the view is added to
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only to derive layout params. Attaching is done separately so bind
    // always receives the inflated root itself, not the parent that inflate would return when
    // attaching. With attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.activity_main_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // Each step first stores the id it is about to look up, so when a lookup returns null the
      // break leaves id pointing at that view. With btn_news absent, for example, the message
      // reads Missing required view with ID: followed by the full resource name of btn_news.
      id = R.id.ad_count;
      // findViewById returns the first view with that id in a depth-first search from the root, so
      // if two children share an id the one found first wins.
      EditText adCount = rootView.findViewById(id);
      if (adCount == null) {
        break missingId;
      }

      id = R.id.ad_info;
      TableLayout adInfo = rootView.findViewById(id);
      if (adInfo == null) {
        break missingId;
      }

      id = R.id.ad_title;
      EditText adTitle = rootView.findViewById(id);
      if (adTitle == null) {
        break missingId;
      }

      id = R.id.ad_wrapper;
      RelativeLayout adWrapper = rootView.findViewById(id);
      if (adWrapper == null) {
        break missingId;
      }

      id = R.id.btn_fm_channel;
      Button btnFmChannel = rootView.findViewById(id);
      if (btnFmChannel == null) {
        break missingId;
      }

      id = R.id.btn_left_menu;
      ImageButton btnLeftMenu = rootView.findViewById(id);
      if (btnLeftMenu == null) {
        break missingId;
      }

      id = R.id.btn_news;
      Button btnNews = rootView.findViewById(id);
      if (btnNews == null) {
        break missingId;
      }

      id = R.id.btn_tv_channel;
      Button btnTvChannel = rootView.findViewById(id);
      if (btnTvChannel == null) {
        break missingId;
      }

      id = R.id.companion_ad_view;
      AdView companionAdView = rootView.findViewById(id);
      if (companionAdView == null) {
        break missingId;
      }

      id = R.id.companion_close_button;
      RelativeLayout companionCloseButton = rootView.findViewById(id);
      if (companionCloseButton == null) {
        break missingId;
      }

      // The drawer needs no id lookup because it is the root itself. A root of any other class
      // throws ClassCastException at this cast.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.edit_bbs;
      // A view with this id whose class is not BackEditText throws ClassCastException on this
      // assignment before the null check is reached.
      BackEditText editBbs = rootView.findViewById(id);
      if (editBbs == null) {
        break missingId;
      }

      id = R.id.frame_child_screen;
      FrameLayout frameChildScreen = rootView.findViewById(id);
      if (frameChildScreen == null) {
        break missingId;
      }

      id = R.id.frame_left_menu;
      FrameLayout frameLeftMenu = rootView.findViewById(id);
      if (frameLeftMenu == null) {
        break missingId;
      }

      id = R.id.image_main_title;
      ImageView imageMainTitle = rootView.findViewById(id);
      if (imageMainTitle == null) {
        break missingId;
      }

      id = R.id.layout_edittext_area;
      LinearLayout layoutEdittextArea = rootView.findViewById(id);
      if (layoutEdittextArea == null) {
        break missingId;
      }

      id = R.id.layout_top_bar;
      FrameLayout layoutTopBar = rootView.findViewById(id);
      if (layoutTopBar == null) {
        break missingId;
      }

      id = R.id.layout_under_buttons;
      LinearLayout layoutUnderButtons = rootView.findViewById(id);
      if (layoutUnderButtons == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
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

      id = R.id.regist_writting;
      Button registWritting = rootView.findViewById(id);
      if (registWritting == null) {
        break missingId;
      }

      id = R.id.skip_button;
      Button skipButton = rootView.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.view_activity_content;
      ConstraintLayout viewActivityContent = rootView.findViewById(id);
      if (viewActivityContent == null) {
        break missingId;
      }

      id = R.id.view_pager;
      // This is the last lookup; once it succeeds every local is non-null, so the constructor
      // below never receives a null.
      NonSwipeViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as drawerLayout, so both fields refer to one
      // view.
      return new MainBinding((DrawerLayout) rootView, adCount, adInfo, adTitle, adWrapper,
          btnFmChannel, btnLeftMenu, btnNews, btnTvChannel, companionAdView,
          companionCloseButton, drawerLayout, editBbs, frameChildScreen, frameLeftMenu,
          imageMainTitle, layoutEdittextArea, layoutTopBar, layoutUnderButtons, progressBar,
          progressText, progressTextTemp, registWritting, skipButton, viewActivityContent,
          viewPager);
    }
    // Reached only through a break. getResourceName gives the package:type/entry form of the id,
    // and that form is what appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
