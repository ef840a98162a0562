/*
 * Wraps the activity_add_playlist layout, whose root view is itself the only bound view: a
 * FrameLayout exposed both by getRoot and as container. inflate creates the view, optionally
 * attaches it, and hands it to bind, which only checks for null and casts.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

public final class ActivityAddPlaylistBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  private ActivityAddPlaylistBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_add_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddPlaylistBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check keeps bind from returning a holder with
    // null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // container and rootView are the same object; no child lookup is done.
    FrameLayout container = (FrameLayout) rootView;

    return new ActivityAddPlaylistBinding((FrameLayout) rootView, container);
  }
}
