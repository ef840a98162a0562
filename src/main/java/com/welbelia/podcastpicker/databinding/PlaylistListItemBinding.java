/*
 * Binds the playlist_list_item layout, exposing its text_playlist_name and
 * text_playlist_item_count text views alongside the LinearLayout root. Inflating leads into bind,
 * which returns a binding only when both texts are present. Otherwise it throws an exception
 * naming the absent id.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class PlaylistListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textPlaylistItemCount;

  @NonNull
  public final TextView textPlaylistName;

  private PlaylistListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textPlaylistItemCount, @NonNull TextView textPlaylistName) {
    this.rootView = rootView;
    this.textPlaylistItemCount = textPlaylistItemCount;
    this.textPlaylistName = textPlaylistName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Parent is null and nothing is attached, so the caller must add getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params only; with attachToParent true, addView below
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.playlist_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistListItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    missingId: {
      // The count text is checked first, so if both are missing the exception names
      // text_playlist_item_count.
      id = R.id.text_playlist_item_count;
      TextView textPlaylistItemCount = ViewBindings.findChildViewById(rootView, id);
      if (textPlaylistItemCount == null) {
        break missingId;
      }

      id = R.id.text_playlist_name;
      TextView textPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (textPlaylistName == null) {
        break missingId;
      }

      // The root is cast only after both lookups pass, so a root that is not a LinearLayout fails
      // at this point with ClassCastException.
      return new PlaylistListItemBinding((LinearLayout) rootView, textPlaylistItemCount,
          textPlaylistName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
