/*
 * Binds the episodes screen layout: a `RelativeLayout` root holding the episode `RecyclerView`, a
 * `LinearLayout`, an included mark action bar and a floating refresh button. `inflate` builds the
 * tree from the layout resource and passes its root to `bind`. `bind` looks up each child, wraps
 * the included bar in its own nested `MarkActionBarLayoutBinding`, and builds the instance. A
 * missing required view ends the call with an exception naming its resource.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welbelia.podcastpicker.R;

public final class FragmentEpisodesBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView episodeRecyclerView;

  @NonNull
  public final RelativeLayout episodesFragmentLayout;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * The included action bar is exposed through its own binding object rather than as a raw view,
   * so its children are reached through that object.
   */
  @NonNull
  public final MarkActionBarLayoutBinding markActionBarLayout;

  @NonNull
  public final FloatingActionButton refreshButton;

  /**
   * The constructor is private, so instances come only from `bind` after every reference has been
   * checked.
   */
  private FragmentEpisodesBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView episodeRecyclerView, @NonNull RelativeLayout episodesFragmentLayout,
      @NonNull LinearLayout linearLayout, @NonNull MarkActionBarLayoutBinding markActionBarLayout,
      @NonNull FloatingActionButton refreshButton) {
    this.rootView = rootView;
    this.episodeRecyclerView = episodeRecyclerView;
    this.episodesFragmentLayout = episodesFragmentLayout;
    this.linearLayout = linearLayout;
    this.markActionBarLayout = markActionBarLayout;
    this.refreshButton = refreshButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    // The no-parent overload leaves the inflated root detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never allowed to attach the root. The manual `addView` below runs only when
    // the flag is true and needs `parent` to be non-null.
    View root = inflater.inflate(R.layout.fragment_episodes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpisodesBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    // Every `break` lands after the block with `id` holding the ID just tried, which the throw
    // turns into a readable name.
    missingId: {
      id = R.id.episode_recycler_view;
      RecyclerView episodeRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (episodeRecyclerView == null) {
        break missingId;
      }

      // `episodesFragmentLayout` is the root view itself, so it and `getRoot()` are the same
      // object. A root of another type throws `ClassCastException` here.
      RelativeLayout episodesFragmentLayout = (RelativeLayout) rootView;

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.mark_action_bar_layout;
      // The included bar is found as a plain `View` first, so its absence is reported under
      // `mark_action_bar_layout` before its own binding is attempted.
      View markActionBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (markActionBarLayout == null) {
        break missingId;
      }
      // `MarkActionBarLayoutBinding.bind` resolves the bar's own children. Any exception it throws
      // passes straight out of this method.
      MarkActionBarLayoutBinding binding_markActionBarLayout = MarkActionBarLayoutBinding.bind(markActionBarLayout);

      id = R.id.refresh_button;
      FloatingActionButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      // The refresh control is cast to `FloatingActionButton` on assignment, so a view of another
      // type under this ID throws `ClassCastException`.
      if (refreshButton == null) {
        break missingId;
      }

      return new FragmentEpisodesBinding((RelativeLayout) rootView, episodeRecyclerView,
          episodesFragmentLayout, linearLayout, binding_markActionBarLayout, refreshButton);
    }
    // `getResourceName` gives the resource name of the missing ID for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
