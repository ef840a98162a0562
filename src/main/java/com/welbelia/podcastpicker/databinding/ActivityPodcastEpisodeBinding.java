/*
 * Binds the activity_podcast_episode layout, exposing its tab indicator and ViewPager alongside
 * the LinearLayout root. All construction runs through bind, whether it is reached from inflate or
 * called on a view inflated elsewhere. bind looks up the indicator first and the pager second, and
 * a missing view stops it with a NullPointerException instead of returning a partial binding.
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

public final class ActivityPodcastEpisodeBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabPageIndicator indicator;

  @NonNull
  public final ViewPager pager;

  private ActivityPodcastEpisodeBinding(@NonNull LinearLayout rootView,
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
  public static ActivityPodcastEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPodcastEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_podcast_episode, parent, false);
    if (attachToParent) {
      // Attachment happens only here, after inflation; parent must not be null when attachToParent
      // is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPodcastEpisodeBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.indicator;
      TabPageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      // If both views are missing, only the indicator is reported, since the first break ends the
      // block.
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // Reached only when both lookups are non-null; the root cast fails with ClassCastException
      // for a root that is not a LinearLayout.
      return new ActivityPodcastEpisodeBinding((LinearLayout) rootView, indicator, pager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, e.g. "com.welbelia.podcastpicker:id/indicator", not the
    // raw integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
