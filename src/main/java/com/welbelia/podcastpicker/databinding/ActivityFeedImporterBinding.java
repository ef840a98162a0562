/*
 * Holds the progress bar and the progress message text of the activity_feed_importer layout.
 * Callers get an instance from inflate, or from bind on an already inflated view. bind looks up
 * the bar first, then the text, and throws NullPointerException naming whichever is missing first,
 * so both fields are non-null in any instance it returns.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityFeedImporterBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBarBusy;

  @NonNull
  public final TextView textViewImportProgressMsg;

  private ActivityFeedImporterBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressBarBusy, @NonNull TextView textViewImportProgressMsg) {
    this.rootView = rootView;
    this.progressBarBusy = progressBarBusy;
    this.textViewImportProgressMsg = textViewImportProgressMsg;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedImporterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedImporterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_feed_importer, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; with the one-argument inflate
      // neither applies and the view stays detached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedImporterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.progress_bar_busy;
      ProgressBar progressBarBusy = ViewBindings.findChildViewById(rootView, id);
      if (progressBarBusy == null) {
        break missingId;
      }

      id = R.id.text_view_import_progress_msg;
      // Checked second, so it is reported only when the progress bar was found.
      TextView textViewImportProgressMsg = ViewBindings.findChildViewById(rootView, id);
      if (textViewImportProgressMsg == null) {
        break missingId;
      }

      return new ActivityFeedImporterBinding((LinearLayout) rootView, progressBarBusy,
          textViewImportProgressMsg);
    }
    // id is the last value assigned before the break, so the message names the view whose lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
