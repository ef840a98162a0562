/*
 * Exposes the notification_player layout's logo, play, skip-back and skip-forward images and its
 * episode description, episode name and podcast name texts as final fields. These seven fields
 * match those of the notification_player_5 binding but are read from a separate layout resource.
 * Every binding is created through bind: the inflate overloads inflate the layout and forward the
 * root. bind returns an instance only when every child is found; otherwise it throws a
 * NullPointerException naming the missing id.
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

public final class NotificationPlayerBinding implements ViewBinding {
  /**
   * Kept for getRoot; bind casts the supplied root to LinearLayout to fill it.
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

  private NotificationPlayerBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageLogo,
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
  public static NotificationPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root: null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false and addView is called separately, parent must be non-null
    // whenever attachToParent is true. A null parent with false simply yields a detached root.
    View root = inflater.inflate(R.layout.notification_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationPlayerBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    // Each null result breaks out of this block with id naming that view. If only
    // text_episode_name is absent, the five earlier lookups succeed and the message names
    // text_episode_name.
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

      // Casting the root is the last step, so a root of another type passes all the lookups and
      // then throws ClassCastException.
      return new NotificationPlayerBinding((LinearLayout) rootView, imageLogo, imagePlay,
          imageSkipBack, imageSkipForward, textEpisodeDescription, textEpisodeName,
          textPodcastName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
