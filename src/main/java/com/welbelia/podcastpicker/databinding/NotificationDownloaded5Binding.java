/*
 * Gives typed access to the logo image and the new-episodes text inside the
 * notification_downloaded_5 layout. Inflating goes through bind, which looks up both children and
 * throws naming the first id it cannot find. When it returns, the binding holds both views under a
 * LinearLayout root.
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

public final class NotificationDownloaded5Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final TextView textNewEpisodes;

  private NotificationDownloaded5Binding(@NonNull LinearLayout rootView,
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
  public static NotificationDownloaded5Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationDownloaded5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for that container, while attaching
    // waits for the check below. For that reason, attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_downloaded_5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationDownloaded5Binding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    // The image is checked before the text, so a layout missing both reports image_logo.
    missingId: {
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

      // The root is cast only here, after both lookups succeed, so a non-LinearLayout root throws
      // ClassCastException rather than the missing-view error.
      return new NotificationDownloaded5Binding((LinearLayout) rootView, imageLogo,
          textNewEpisodes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
