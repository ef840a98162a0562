/*
 * Binds the notification_downloaded layout: a LinearLayout root holding a logo image and a
 * new-episodes text, the same fields the notification_downloaded_5 binding exposes from its own
 * layout. Both inflate paths finish in bind, which fails with a NullPointerException naming the
 * first absent id. Callers therefore get either a complete binding or an exception.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class NotificationDownloadedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final TextView textNewEpisodes;

  private NotificationDownloadedBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageLogo, @NonNull TextView textNewEpisodes) {
    this.rootView = rootView;
    this.imageLogo = imageLogo;
    this.textNewEpisodes = textNewEpisodes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationDownloadedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root is neither attached nor given container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationDownloadedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that addView below does the attaching; with attachToParent true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.notification_downloaded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationDownloadedBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    missingId: {
      // If both ids are absent, image_logo is the one reported, because it is checked first.
      id = R.id.image_logo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.text_new_episodes;
      TextView textNewEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (textNewEpisodes == null) {
        break missingId;
      }

      return new NotificationDownloadedBinding((LinearLayout) rootView, imageLogo,
          textNewEpisodes);
    }
    // The name comes back as package:type/entry, for example ending in id/text_new_episodes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
