/*
 * Wraps the feed-URL entry layout in typed view references. Both `inflate` overloads build the
 * view tree from the layout resource and hand its root to `bind`. `bind` finds the add button, the
 * progress label, the progress bar and the URL text field, then stores them in final fields.
 * Callers can also call `bind` directly on a root they already have; either way, a required child
 * that is absent stops construction with an exception.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class FragmentAddPodcastFeedUrlBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addButton;

  @NonNull
  public final TextView addFeedProgress;

  @NonNull
  public final ProgressBar addFeedProgressBar;

  @NonNull
  public final LinearLayout enterFeedUrl;

  @NonNull
  public final EditText feedUrlText;

  private FragmentAddPodcastFeedUrlBinding(@NonNull LinearLayout rootView,
      @NonNull Button addButton, @NonNull TextView addFeedProgress,
      @NonNull ProgressBar addFeedProgressBar, @NonNull LinearLayout enterFeedUrl,
      @NonNull EditText feedUrlText) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addFeedProgress = addFeedProgress;
    this.addFeedProgressBar = addFeedProgressBar;
    this.enterFeedUrl = enterFeedUrl;
    this.feedUrlText = feedUrlText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddPodcastFeedUrlBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout parameters from a container and is not attached
    // anywhere; the caller must add `getRoot()` to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddPodcastFeedUrlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent is passed only so the root gets layout
    // parameters that suit it, and attaching is done by hand below. If `attachToParent` is true,
    // `parent` must not be null, or `addView` throws `NullPointerException`.
    View root = inflater.inflate(R.layout.fragment_add_podcast_feed_url, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddPodcastFeedUrlBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    // Each step writes its ID into `id` before searching. A `break` therefore leaves `id` naming
    // the view that was not found. The success path returns from inside the block and never
    // reaches the throw.
    missingId: {
      id = R.id.addButton;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.addFeedProgress;
      TextView addFeedProgress = ViewBindings.findChildViewById(rootView, id);
      if (addFeedProgress == null) {
        break missingId;
      }

      id = R.id.addFeedProgressBar;
      ProgressBar addFeedProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (addFeedProgressBar == null) {
        break missingId;
      }

      // `enterFeedUrl` is taken from the root view itself, not from a child lookup, so it and
      // `getRoot()` return the same object. A root that is not a `LinearLayout` fails here with
      // `ClassCastException`.
      LinearLayout enterFeedUrl = (LinearLayout) rootView;

      id = R.id.feedUrlText;
      EditText feedUrlText = ViewBindings.findChildViewById(rootView, id);
      if (feedUrlText == null) {
        break missingId;
      }

      return new FragmentAddPodcastFeedUrlBinding((LinearLayout) rootView, addButton, addFeedProgress,
          addFeedProgressBar, enterFeedUrl, feedUrlText);
    }
    // `getResourceName` turns the numeric ID held in `id` into its resource name, which makes the
    // exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
