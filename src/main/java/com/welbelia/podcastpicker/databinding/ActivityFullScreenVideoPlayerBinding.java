/*
 * Binds the activity_full_screen_video_player layout, whose root is a FragmentContainerView that
 * doubles as the one exposed view, fullscreenFragment. inflate creates and optionally attaches the
 * view, then bind checks it for null and casts it. No id lookups are made, so no missing-view
 * error can arise.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;

import com.welbelia.podcastpicker.R;

public final class ActivityFullScreenVideoPlayerBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView fullscreenFragment;

  private ActivityFullScreenVideoPlayerBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView fullscreenFragment) {
    this.rootView = rootView;
    this.fullscreenFragment = fullscreenFragment;
  }

  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullScreenVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullScreenVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_full_screen_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullScreenVideoPlayerBinding bind(@NonNull View rootView) {
    // A null root would pass both casts, so it is rejected here with the parameter name as the
    // message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is some other view type.
    FragmentContainerView fullscreenFragment = (FragmentContainerView) rootView;

    return new ActivityFullScreenVideoPlayerBinding((FragmentContainerView) rootView,
        fullscreenFragment);
  }
}
