/*
 * Collects eight views of the activity_main layout under a RelativeLayout root: three buttons, an
 * icon, a tab indicator with its ViewPager, and two LinearLayouts named main and welcome. inflate
 * builds the hierarchy and calls bind, which walks the ids in a fixed order and fails fast with a
 * NullPointerException naming the first absent view. A returned binding therefore has every field
 * non-null. Because the fields are final, the holder refers to the same view objects for its whole
 * lifetime.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.TabPageIndicator;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button enterFeedButton;

  @NonNull
  public final Button findPodcastsButton;

  @NonNull
  public final Button importFeedsButton;

  @NonNull
  public final TabPageIndicator indicator;

  @NonNull
  public final ImageView launcherIcon;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final LinearLayout welcomeLayout;

  /**
   * Reached only from bind once all eight lookups succeed; argument order must match the field
   * list, since several parameters share a type and a swap would still compile.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull Button enterFeedButton,
      @NonNull Button findPodcastsButton, @NonNull Button importFeedsButton,
      @NonNull TabPageIndicator indicator, @NonNull ImageView launcherIcon,
      @NonNull LinearLayout mainLayout, @NonNull ViewPager pager,
      @NonNull LinearLayout welcomeLayout) {
    this.rootView = rootView;
    this.enterFeedButton = enterFeedButton;
    this.findPodcastsButton = findPodcastsButton;
    this.importFeedsButton = importFeedsButton;
    this.indicator = indicator;
    this.launcherIcon = launcherIcon;
    this.mainLayout = mainLayout;
    this.pager = pager;
    this.welcomeLayout = welcomeLayout;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the new view correct layout params, yet
    // returns the view itself rather than parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // This line needs a parent, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.enter_feed_button;
      // Lookups run in the order the fields are declared; with two views missing, only the earlier
      // one is reported, e.g. enter_feed_button before pager.
      Button enterFeedButton = ViewBindings.findChildViewById(rootView, id);
      if (enterFeedButton == null) {
        break missingId;
      }

      id = R.id.find_podcasts_button;
      Button findPodcastsButton = ViewBindings.findChildViewById(rootView, id);
      if (findPodcastsButton == null) {
        break missingId;
      }

      id = R.id.import_feeds_button;
      Button importFeedsButton = ViewBindings.findChildViewById(rootView, id);
      if (importFeedsButton == null) {
        break missingId;
      }

      id = R.id.indicator;
      TabPageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.launcher_icon;
      ImageView launcherIcon = ViewBindings.findChildViewById(rootView, id);
      if (launcherIcon == null) {
        break missingId;
      }

      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.pager;
      // The ViewPager is looked up on its own, apart from the indicator; bind does not connect the
      // two views to each other.
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.welcome_layout;
      LinearLayout welcomeLayout = ViewBindings.findChildViewById(rootView, id);
      if (welcomeLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if activity_main's top view is not a
      // RelativeLayout.
      return new ActivityMainBinding((RelativeLayout) rootView, enterFeedButton, findPodcastsButton,
          importFeedsButton, indicator, launcherIcon, mainLayout, pager, welcomeLayout);
    }
    // id holds the last lookup attempted, which is the missing one. The message reads, e.g.,
    // "Missing required view with ID: com.welbelia.podcastpicker:id/pager".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
