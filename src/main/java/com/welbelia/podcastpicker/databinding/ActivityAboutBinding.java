/*
 * Holds direct references to the tab indicator and ViewPager of the activity_about layout so
 * callers avoid repeated id lookups. Both inflate overloads end in bind, which finds the two views
 * under the root and throws NullPointerException naming the first one absent. Otherwise it builds
 * a holder with final fields, whose getRoot returns the root LinearLayout.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.TabPageIndicator;

import androidx.viewbinding.ViewBindings;

public final class ActivityAboutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabPageIndicator indicator;

  @NonNull
  public final ViewPager pager;

  /**
   * Private, so instances come only from bind, which has already checked that no argument is null.
   */
  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull TabPageIndicator indicator,
      @NonNull ViewPager pager) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.pager = pager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for it, while false keeps the view
    // detached until the explicit addView below; parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.indicator;
      TabPageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityAboutBinding((LinearLayout) rootView, indicator, pager);
    }
    // id still holds the lookup that failed, so the message names that view, e.g.
    // "com.welbelia.podcastpicker:id/pager".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
