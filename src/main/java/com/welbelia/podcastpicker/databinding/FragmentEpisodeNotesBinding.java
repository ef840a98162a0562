/*
 * Binds the episode-notes layout: a `LinearLayout` root holding the episode logo, the name,
 * length, size and publish-date labels, and a `WebView` for the notes. `inflate` builds the tree
 * from the layout resource and passes its root to `bind`. `bind` looks up each child by its
 * underscore-style resource ID and stores it in the matching camel-case field. The whole set must
 * be present: the first child not found stops binding with an exception naming its resource.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class FragmentEpisodeNotesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageEpisodeLogo;

  @NonNull
  public final TextView textEpisodeLength;

  @NonNull
  public final TextView textEpisodeName;

  @NonNull
  public final WebView textEpisodeNotes;

  @NonNull
  public final TextView textEpisodeSize;

  @NonNull
  public final TextView textPublishDate;

  /**
   * The constructor is private, so every instance comes from `bind` with all six children already
   * resolved.
   */
  private FragmentEpisodeNotesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageEpisodeLogo, @NonNull TextView textEpisodeLength,
      @NonNull TextView textEpisodeName, @NonNull WebView textEpisodeNotes,
      @NonNull TextView textEpisodeSize, @NonNull TextView textPublishDate) {
    this.rootView = rootView;
    this.imageEpisodeLogo = imageEpisodeLogo;
    this.textEpisodeLength = textEpisodeLength;
    this.textEpisodeName = textEpisodeName;
    this.textEpisodeNotes = textEpisodeNotes;
    this.textEpisodeSize = textEpisodeSize;
    this.textPublishDate = textPublishDate;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpisodeNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // This delegates with a null parent and no attachment, so the caller decides where `getRoot()`
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEpisodeNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. Attaching happens by hand below, so
    // `attachToParent` set to true requires a non-null `parent`.
    View root = inflater.inflate(R.layout.fragment_episode_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpisodeNotesBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    // Each lookup records its ID in `id` first. When a `break` leaves the block, the throw below
    // reports exactly the ID that was being searched for.
    missingId: {
      id = R.id.image_episode_logo;
      ImageView imageEpisodeLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageEpisodeLogo == null) {
        break missingId;
      }

      id = R.id.text_episode_length;
      TextView textEpisodeLength = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeLength == null) {
        break missingId;
      }

      id = R.id.text_episode_name;
      TextView textEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeName == null) {
        break missingId;
      }

      id = R.id.text_episode_notes;
      // The notes field is typed as a `WebView` despite its text-style name. The view under
      // `text_episode_notes` must be a `WebView`, or the assignment throws `ClassCastException`.
      WebView textEpisodeNotes = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeNotes == null) {
        break missingId;
      }

      id = R.id.text_episode_size;
      TextView textEpisodeSize = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeSize == null) {
        break missingId;
      }

      id = R.id.text_publish_date;
      TextView textPublishDate = ViewBindings.findChildViewById(rootView, id);
      if (textPublishDate == null) {
        break missingId;
      }

      // The root is cast to `LinearLayout`; a layout whose root has another type fails here after
      // every child was found.
      return new FragmentEpisodeNotesBinding((LinearLayout) rootView, imageEpisodeLogo,
          textEpisodeLength, textEpisodeName, textEpisodeNotes, textEpisodeSize, textPublishDate);
    }
    // `getResourceName` maps the missing numeric ID to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
