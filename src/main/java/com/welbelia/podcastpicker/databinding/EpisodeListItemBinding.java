/*
 * Binds the episode_list_item layout, a LinearLayout row, to ten typed child views: entry number,
 * logo image, progress bar with its RelativeLayout and text, drag-drop text, duration, episode
 * name, flags and publish date. Both inflate overloads create the row detached and then hand it to
 * bind, which resolves every child by id. A binding exists only once all ten are found, since bind
 * alone calls the private constructor; otherwise bind throws naming the first missing id.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class EpisodeListItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView entryNumber;

  @NonNull
  public final ImageView imageEpisodeLogo;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * progressLayout is looked up independently of progressBar and progressText, so bind only
   * requires all three to be under the root, not that they are nested in one another.
   */
  @NonNull
  public final RelativeLayout progressLayout;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView textDragDrop;

  @NonNull
  public final TextView textDuration;

  @NonNull
  public final TextView textEpisodeName;

  @NonNull
  public final TextView textFlags;

  @NonNull
  public final TextView textPublishDate;

  /**
   * Takes the root plus ten children; only bind calls it, after every child has been found.
   */
  private EpisodeListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView entryNumber,
      @NonNull ImageView imageEpisodeLogo, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout progressLayout, @NonNull TextView progressText,
      @NonNull TextView textDragDrop, @NonNull TextView textDuration,
      @NonNull TextView textEpisodeName, @NonNull TextView textFlags,
      @NonNull TextView textPublishDate) {
    this.rootView = rootView;
    this.entryNumber = entryNumber;
    this.imageEpisodeLogo = imageEpisodeLogo;
    this.progressBar = progressBar;
    this.progressLayout = progressLayout;
    this.progressText = progressText;
    this.textDragDrop = textDragDrop;
    this.textDuration = textDuration;
    this.textEpisodeName = textEpisodeName;
    this.textFlags = textFlags;
    this.textPublishDate = textPublishDate;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpisodeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpisodeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so parent only shapes layout parameters; attaching is left
    // to addView.
    View root = inflater.inflate(R.layout.episode_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpisodeListItemBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its id can be reported.
    int id;
    missingId: {
      // Ten lookups run in field order from entry_number to text_publish_date; the first null
      // breaks out with id left on that view.
      id = R.id.entry_number;
      TextView entryNumber = ViewBindings.findChildViewById(rootView, id);
      if (entryNumber == null) {
        break missingId;
      }

      id = R.id.image_episode_logo;
      ImageView imageEpisodeLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageEpisodeLogo == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      RelativeLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.text_drag_drop;
      TextView textDragDrop = ViewBindings.findChildViewById(rootView, id);
      if (textDragDrop == null) {
        break missingId;
      }

      id = R.id.text_duration;
      TextView textDuration = ViewBindings.findChildViewById(rootView, id);
      if (textDuration == null) {
        break missingId;
      }

      id = R.id.text_episode_name;
      TextView textEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeName == null) {
        break missingId;
      }

      id = R.id.text_flags;
      TextView textFlags = ViewBindings.findChildViewById(rootView, id);
      if (textFlags == null) {
        break missingId;
      }

      id = R.id.text_publish_date;
      TextView textPublishDate = ViewBindings.findChildViewById(rootView, id);
      if (textPublishDate == null) {
        break missingId;
      }

      // Arguments must stay in constructor order; several are TextViews, so swapping two of them
      // would still compile but bind the wrong views.
      return new EpisodeListItemBinding((LinearLayout) rootView, entryNumber, imageEpisodeLogo,
          progressBar, progressLayout, progressText, textDragDrop, textDuration, textEpisodeName,
          textFlags, textPublishDate);
    }
    // Example: a layout missing both text_flags and text_publish_date stops at text_flags, the
    // ninth lookup, so only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
