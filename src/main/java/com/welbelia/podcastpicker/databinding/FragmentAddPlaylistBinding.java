/*
 * Binds the fragment_add_playlist layout, a LinearLayout with a playlist name edit text and a save
 * button, to typed fields. The inflate overloads inflate the layout detached, optionally add it to
 * parent, and pass it to bind, which resolves both children by id and throws on the first missing
 * one.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentAddPlaylistBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText playlistNameString;

  @NonNull
  public final Button saveButton;

  private FragmentAddPlaylistBinding(@NonNull LinearLayout rootView,
      @NonNull EditText playlistNameString, @NonNull Button saveButton) {
    this.rootView = rootView;
    this.playlistNameString = playlistNameString;
    this.saveButton = saveButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null here; when given it only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_add_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddPlaylistBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its id can be reported.
    int id;
    missingId: {
      // playlist_name_string is checked before save_button, so when both are missing only
      // playlist_name_string is reported.
      id = R.id.playlist_name_string;
      EditText playlistNameString = ViewBindings.findChildViewById(rootView, id);
      if (playlistNameString == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the root must be a LinearLayout for this cast.
      return new FragmentAddPlaylistBinding((LinearLayout) rootView, playlistNameString, saveButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // concat appends the resource name, which ends in id/save_button when only the button is
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
