/*
 * Binds the chapter-images layout: a `RelativeLayout` root that holds a `RecyclerView` and an
 * overlay group with two labels, a restore control and an upgrade button. `inflate` creates the
 * tree from the layout resource and passes the root to `bind`. `bind` resolves all six children in
 * a fixed order and stores them in final fields. A missing child ends binding with an exception
 * naming that child's resource, so no half-filled instance can exist.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class FragmentEpisodeChapterImagesBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView chapterImagesRecyclerView;

  @NonNull
  public final LinearLayout freeVersionOverlay;

  @NonNull
  public final TextView nagMessageLabel;

  @NonNull
  public final TextView nagTitleLabel;

  @NonNull
  public final TextView restoreButton;

  @NonNull
  public final Button upgradeButton;

  /**
   * The constructor is private, so `bind` is the only path to an instance, and every field it
   * fills has already been found non-null.
   */
  private FragmentEpisodeChapterImagesBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView chapterImagesRecyclerView, @NonNull LinearLayout freeVersionOverlay,
      @NonNull TextView nagMessageLabel, @NonNull TextView nagTitleLabel,
      @NonNull TextView restoreButton, @NonNull Button upgradeButton) {
    this.rootView = rootView;
    this.chapterImagesRecyclerView = chapterImagesRecyclerView;
    this.freeVersionOverlay = freeVersionOverlay;
    this.nagMessageLabel = nagMessageLabel;
    this.nagTitleLabel = nagTitleLabel;
    this.restoreButton = restoreButton;
    this.upgradeButton = upgradeButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpisodeChapterImagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEpisodeChapterImagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand only when asked. `attachToParent` set to
    // true therefore needs a non-null `parent`, or `addView` throws.
    View root = inflater.inflate(R.layout.fragment_episode_chapter_images, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpisodeChapterImagesBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    // Lookups run in the order below. If both `nagMessageLabel` and `upgradeButton` were absent,
    // the message would name `nagMessageLabel`, because it is tried first and the `break` skips
    // the rest.
    missingId: {
      id = R.id.chapterImagesRecyclerView;
      RecyclerView chapterImagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chapterImagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.freeVersionOverlay;
      LinearLayout freeVersionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (freeVersionOverlay == null) {
        break missingId;
      }

      id = R.id.nagMessageLabel;
      TextView nagMessageLabel = ViewBindings.findChildViewById(rootView, id);
      if (nagMessageLabel == null) {
        break missingId;
      }

      id = R.id.nagTitleLabel;
      TextView nagTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (nagTitleLabel == null) {
        break missingId;
      }

      id = R.id.restoreButton;
      // The view found under this ID is cast to `TextView` on assignment. A `Button` also fits,
      // since `Button` extends `TextView`, but a view of another type throws `ClassCastException`.
      TextView restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.upgradeButton;
      Button upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      // The root must be a `RelativeLayout`; any other root type throws `ClassCastException` here
      // even when all six children were found.
      return new FragmentEpisodeChapterImagesBinding((RelativeLayout) rootView,
          chapterImagesRecyclerView, freeVersionOverlay, nagMessageLabel, nagTitleLabel,
          restoreButton, upgradeButton);
    }
    // `id` still holds the ID whose lookup returned null; it is resolved to a resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
