/*
 * Gives the activity_add_podcast screen typed access to its TabPageIndicator and ViewPager. Each
 * inflate overload inflates the layout, attaches it only on request, and passes the root to bind.
 * bind looks up the indicator and then the pager by id, and either returns a holder with final
 * fields or throws naming the first one not found.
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

public final class ActivityAddPodcastBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabPageIndicator indicator;

  @NonNull
  public final ViewPager pager;

  private ActivityAddPodcastBinding(@NonNull LinearLayout rootView,
      @NonNull TabPageIndicator indicator, @NonNull ViewPager pager) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.pager = pager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddPodcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddPodcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced false here so that the view is added only by the addView below, and
    // only when asked; parent, if given, still supplies layout params.
    View root = inflater.inflate(R.layout.activity_add_podcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddPodcastBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.indicator;
      TabPageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      // Reached only after the indicator was found, so a failure here reports the pager.
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      return new ActivityAddPodcastBinding((LinearLayout) rootView, indicator, pager);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
