/*
 * Gives typed access to the fragment_playlists layout: a floating add button and a recycler view
 * under a RelativeLayout root. Both inflate methods pass the inflated root to bind. bind looks up
 * the two children in order and throws naming the first absent one, or else builds the binding.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentPlaylistsBinding. */
public final class FragmentPlaylistsBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FloatingActionButton addButton;
    @NonNull
    public final RecyclerView playlistRecyclerView;

    private FragmentPlaylistsBinding(@NonNull RelativeLayout rootView, @NonNull FloatingActionButton addButton,
                                     @NonNull RecyclerView playlistRecyclerView) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.playlistRecyclerView = playlistRecyclerView;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches through the inflater, so bind always gets the layout root. addView below
        // does the attaching and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_playlists, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPlaylistsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // Breaking out skips the return; id then names the view that was not found.
        missingId: {
            id = R.id.add_button;
            FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, R.id.add_button);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.playlistRecyclerView;
            RecyclerView playlistRecyclerView = ViewBindings.findChildViewById(rootView, R.id.playlistRecyclerView);
            if (playlistRecyclerView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a RelativeLayout; it runs only
            // after both lookups have found their view.
            return new FragmentPlaylistsBinding((RelativeLayout) rootView, addButton, playlistRecyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
