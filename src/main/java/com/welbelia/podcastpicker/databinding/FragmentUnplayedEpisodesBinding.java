/*
 * Gives typed access to the fragment_unplayed_episodes layout, a LinearLayout root holding one
 * recycler view. Both inflate methods hand the inflated root to bind, which throws if the recycler
 * view is absent and otherwise builds the binding.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentUnplayedEpisodesBinding. */
public final class FragmentUnplayedEpisodesBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView episodeRecyclerView;

    private FragmentUnplayedEpisodesBinding(@NonNull LinearLayout rootView,
                                            @NonNull RecyclerView episodeRecyclerView) {
        this.rootView = rootView;
        this.episodeRecyclerView = episodeRecyclerView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentUnplayedEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentUnplayedEpisodesBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so bind receives the layout root. addView below needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_unplayed_episodes, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentUnplayedEpisodesBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // With a single lookup, a break always means episode_recycler_view was not found.
        missingId: {
            id = R.id.episode_recycler_view;
            RecyclerView episodeRecyclerView = ViewBindings.findChildViewById(rootView, R.id.episode_recycler_view);
            if (episodeRecyclerView == null) {
                break missingId;
            }

            // The root must be a LinearLayout or this cast throws ClassCastException.
            return new FragmentUnplayedEpisodesBinding((LinearLayout) rootView, episodeRecyclerView);
        }
        // id is the resource id of episode_recycler_view, turned into its name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
