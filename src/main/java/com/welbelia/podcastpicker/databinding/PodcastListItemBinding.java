/*
 * Holds direct references to the views of the podcast list row layout: the logo image, the author,
 * name, subscribed and unplayed text views, and the unplayed container. inflate builds the view
 * tree from the layout resource and passes it to bind. bind looks up each child by ID once, so
 * callers read fields instead of searching the tree again. The root must be a LinearLayout, and a
 * missing child makes bind throw.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class PodcastListItemBinding {
  private final LinearLayout rootView;

  public final ImageView imagePodcastLogo;

  public final TextView textPodcastAuthor;

  public final TextView textPodcastName;

  public final TextView textPodcastSubscribed;

  public final TextView textUnplayed;

  public final LinearLayout unplayedLayout;

  private PodcastListItemBinding(LinearLayout rootView,
      ImageView imagePodcastLogo, TextView textPodcastAuthor,
      TextView textPodcastName, TextView textPodcastSubscribed,
      TextView textUnplayed, LinearLayout unplayedLayout) {
    this.rootView = rootView;
    this.imagePodcastLogo = imagePodcastLogo;
    this.textPodcastAuthor = textPodcastAuthor;
    this.textPodcastName = textPodcastName;
    this.textPodcastSubscribed = textPodcastSubscribed;
    this.textUnplayed = textUnplayed;
    this.unplayedLayout = unplayedLayout;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static PodcastListItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PodcastListItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false because LayoutInflater would otherwise return the parent
    // rather than the row; parent still supplies layout params, and addView attaches afterwards.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.podcast_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PodcastListItemBinding bind(View rootView) {
    int id;
    // Each ID is stored in id before its lookup, so breaking out on the first missing child leaves
    // id naming that child for the message below. For example, if text_podcast_name is absent, the
    // later lookups are skipped and the exception names it.
    missingId: {
      id = R.id.image_podcast_logo;
      ImageView imagePodcastLogo = ViewBindings.findChildViewById(rootView, id);
      if (imagePodcastLogo == null) {
        break missingId;
      }

      id = R.id.text_podcast_author;
      TextView textPodcastAuthor = ViewBindings.findChildViewById(rootView, id);
      if (textPodcastAuthor == null) {
        break missingId;
      }

      id = R.id.text_podcast_name;
      TextView textPodcastName = ViewBindings.findChildViewById(rootView, id);
      if (textPodcastName == null) {
        break missingId;
      }

      id = R.id.text_podcast_subscribed;
      TextView textPodcastSubscribed = ViewBindings.findChildViewById(rootView, id);
      if (textPodcastSubscribed == null) {
        break missingId;
      }

      id = R.id.text_unplayed;
      TextView textUnplayed = ViewBindings.findChildViewById(rootView, id);
      if (textUnplayed == null) {
        break missingId;
      }

      id = R.id.unplayed_layout;
      LinearLayout unplayedLayout = ViewBindings.findChildViewById(rootView, id);
      if (unplayedLayout == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a LinearLayout.
      return new PodcastListItemBinding((LinearLayout) rootView, imagePodcastLogo, textPodcastAuthor,
          textPodcastName, textPodcastSubscribed, textUnplayed, unplayedLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
