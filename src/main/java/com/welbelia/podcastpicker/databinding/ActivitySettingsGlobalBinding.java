/*
 * Holds the appcompat Toolbar and the FrameLayout content wrapper of the activity_settings_global
 * layout under a LinearLayout root. inflate creates the views and, if asked, adds them to parent
 * before calling bind. bind searches for the toolbar and then the wrapper, and throws
 * NullPointerException naming the first one missing. Every binding it returns has both fields set
 * and never changes them.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class ActivitySettingsGlobalBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar actionBar;

  @NonNull
  public final FrameLayout contentWrapper;

  private ActivitySettingsGlobalBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar actionBar, @NonNull FrameLayout contentWrapper) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.contentWrapper = contentWrapper;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsGlobalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsGlobalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings_global, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsGlobalBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.action_bar;
      // The toolbar is found like any other view; bind does not install it as an action bar.
      Toolbar actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.content_wrapper;
      FrameLayout contentWrapper = ViewBindings.findChildViewById(rootView, id);
      if (contentWrapper == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout's top view is not a LinearLayout.
      return new ActivitySettingsGlobalBinding((LinearLayout) rootView, actionBar, contentWrapper);
    }
    // Reached only through a break, so id is the action_bar or content_wrapper id that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
