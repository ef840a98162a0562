/*
 * Gives typed access to the action bar layout's root row and its five buttons. Both inflate
 * methods end in bind. bind checks every required child before it builds the object, so a returned
 * binding has each button set. A layout that lacks one of them fails at once with an exception
 * naming that id.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class MarkActionBarLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton downloadButton;

  @NonNull
  public final ImageButton helpButton;

  /**
   * Same object as rootView, because bind fills it by casting the root rather than by searching
   * its children.
   */
  @NonNull
  public final LinearLayout markActionBar;

  @NonNull
  public final ImageButton markPlayedButton;

  @NonNull
  public final ImageButton removeButton;

  @NonNull
  public final Button selectionDoneButton;

  private MarkActionBarLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton downloadButton, @NonNull ImageButton helpButton,
      @NonNull LinearLayout markActionBar, @NonNull ImageButton markPlayedButton,
      @NonNull ImageButton removeButton, @NonNull Button selectionDoneButton) {
    this.rootView = rootView;
    this.downloadButton = downloadButton;
    this.helpButton = helpButton;
    this.markActionBar = markActionBar;
    this.markPlayedButton = markPlayedButton;
    this.removeButton = removeButton;
    this.selectionDoneButton = selectionDoneButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MarkActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without layout params from a container, so the caller must add
    // getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MarkActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lets the inflater build matching layout params for the root; attaching
    // happens below, so passing true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.mark_action_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MarkActionBarLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    // Lookups run in the order written, and each failure jumps to the throw with id still set. If
    // help_button and remove_button are both absent, the message names help_button.
    missingId: {
      id = R.id.download_button;
      ImageButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.help_button;
      ImageButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, before the later buttons
      // are checked.
      LinearLayout markActionBar = (LinearLayout) rootView;

      id = R.id.mark_played_button;
      ImageButton markPlayedButton = ViewBindings.findChildViewById(rootView, id);
      if (markPlayedButton == null) {
        break missingId;
      }

      id = R.id.remove_button;
      ImageButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.selection_done_button;
      Button selectionDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionDoneButton == null) {
        break missingId;
      }

      return new MarkActionBarLayoutBinding((LinearLayout) rootView, downloadButton, helpButton,
          markActionBar, markPlayedButton, removeButton, selectionDoneButton);
    }
    // getResourceName gives the full package:type/entry name, so the message ends with, say,
    // id/help_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
