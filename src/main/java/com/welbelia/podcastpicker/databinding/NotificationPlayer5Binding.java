/*
 * Gives typed access to the seven child views of the notification_player_5 layout: logo, play and
 * two skip images, plus episode description, episode name and podcast name texts. Callers use
 * either inflate method, both of which hand the new root to bind, or they call bind on a root they
 * already have. bind fetches the children one at a time in a fixed order and stops at the first
 * absent one, throwing with its resource name. Only when all seven are present does it cast the
 * root to LinearLayout and build the binding.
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

public final class NotificationPlayer5Binding implements ViewBinding {
  /**
   * Typed as LinearLayout, so the cast in bind fails for any other root type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final ImageView imagePlay;

  @NonNull
  public final ImageView imageSkipBack;

  @NonNull
  public final ImageView imageSkipForward;

  @NonNull
  public final TextView textEpisodeDescription;

  @NonNull
  public final TextView textEpisodeName;

  @NonNull
  public final TextView textPodcastName;

  private NotificationPlayer5Binding(@NonNull LinearLayout rootView, @NonNull ImageView imageLogo,
      @NonNull ImageView imagePlay, @NonNull ImageView imageSkipBack,
      @NonNull ImageView imageSkipForward, @NonNull TextView textEpisodeDescription,
      @NonNull TextView textEpisodeName, @NonNull TextView textPodcastName) {
    this.rootView = rootView;
    this.imageLogo = imageLogo;
    this.imagePlay = imagePlay;
    this.imageSkipBack = imageSkipBack;
    this.imageSkipForward = imageSkipForward;
    this.textEpisodeDescription = textEpisodeDescription;
    this.textEpisodeName = textEpisodeName;
    this.textPodcastName = textPodcastName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationPlayer5Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is no attachment and no container layout params; the caller places
    // getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationPlayer5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent if one is given, but attaching is left to addView below,
    // which throws when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.notification_player_5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationPlayer5Binding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    // The seven lookups run in field order. For example, with image_skip_back and
    // text_podcast_name both absent, the exception names image_skip_back and the later views are
    // never searched.
    missingId: {
      id = R.id.image_logo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.image_play;
      ImageView imagePlay = ViewBindings.findChildViewById(rootView, id);
      if (imagePlay == null) {
        break missingId;
      }

      id = R.id.image_skip_back;
      ImageView imageSkipBack = ViewBindings.findChildViewById(rootView, id);
      if (imageSkipBack == null) {
        break missingId;
      }

      id = R.id.image_skip_forward;
      ImageView imageSkipForward = ViewBindings.findChildViewById(rootView, id);
      if (imageSkipForward == null) {
        break missingId;
      }

      id = R.id.text_episode_description;
      TextView textEpisodeDescription = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeDescription == null) {
        break missingId;
      }

      id = R.id.text_episode_name;
      TextView textEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeName == null) {
        break missingId;
      }

      id = R.id.text_podcast_name;
      TextView textPodcastName = ViewBindings.findChildViewById(rootView, id);
      if (textPodcastName == null) {
        break missingId;
      }

      // ClassCastException here if the root is not a LinearLayout; this point is reached only
      // after all seven children were found.
      return new NotificationPlayer5Binding((LinearLayout) rootView, imageLogo, imagePlay,
          imageSkipBack, imageSkipForward, textEpisodeDescription, textEpisodeName,
          textPodcastName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
