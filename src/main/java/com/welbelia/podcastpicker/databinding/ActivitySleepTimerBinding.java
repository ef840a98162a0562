/*
 * Binds the activity_sleep_timer layout: an EditText for the timer value, a LinearLayout of
 * minutes, a start/stop Button and a label TextView, all under a LinearLayout root. inflate builds
 * the tree and hands its root to bind, which resolves the four ids in a fixed order. bind aborts
 * with a NullPointerException at the first missing one. Any binding it returns holds four non-null
 * final references into that one tree.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class ActivitySleepTimerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTimerValue;

  @NonNull
  public final LinearLayout layoutMinutes;

  @NonNull
  public final Button startStopSleepTimer;

  @NonNull
  public final TextView textViewLabel;

  /**
   * Private and called from bind alone, once all four lookups have succeeded.
   */
  private ActivitySleepTimerBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTimerValue, @NonNull LinearLayout layoutMinutes,
      @NonNull Button startStopSleepTimer, @NonNull TextView textViewLabel) {
    this.rootView = rootView;
    this.editTimerValue = editTimerValue;
    this.layoutMinutes = layoutMinutes;
    this.startStopSleepTimer = startStopSleepTimer;
    this.textViewLabel = textViewLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySleepTimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySleepTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the inflated root itself, which bind then casts
    // to LinearLayout.
    View root = inflater.inflate(R.layout.activity_sleep_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySleepTimerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.editTimerValue;
      // Lookups run in field order: editTimerValue, layout_Minutes, startStopSleepTimer,
      // textViewLabel; when several are missing, the first in this order is reported.
      EditText editTimerValue = ViewBindings.findChildViewById(rootView, id);
      if (editTimerValue == null) {
        break missingId;
      }

      id = R.id.layout_Minutes;
      LinearLayout layoutMinutes = ViewBindings.findChildViewById(rootView, id);
      if (layoutMinutes == null) {
        break missingId;
      }

      id = R.id.startStopSleepTimer;
      // Typed as Button, so a view with this id of another type fails with ClassCastException at
      // this assignment.
      Button startStopSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (startStopSleepTimer == null) {
        break missingId;
      }

      id = R.id.textViewLabel;
      TextView textViewLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewLabel == null) {
        break missingId;
      }

      return new ActivitySleepTimerBinding((LinearLayout) rootView, editTimerValue, layoutMinutes,
          startStopSleepTimer, textViewLabel);
    }
    // id still holds the failed lookup, so the message names it, e.g.
    // "com.welbelia.podcastpicker:id/textViewLabel".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
