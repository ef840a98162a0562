/*
 * Gives typed access to the fragment_podcasts layout: two floating action buttons, a recycler view
 * and a text view under a RelativeLayout root. Inflation always ends in bind. bind finds the four
 * children in a fixed order and stops with an exception at the first one absent, or else builds
 * the immutable binding.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentPodcastsBinding. */
public final class FragmentPodcastsBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FloatingActionButton addButton;
    @NonNull
    public final RecyclerView podcastRecyclerView;
    /**
     * addButton and refreshButton share the FloatingActionButton type; they differ only by the id
     * bind looks them up with.
     */
    @NonNull
    public final FloatingActionButton refreshButton;
    @NonNull
    public final TextView textLastUpdate;

    private FragmentPodcastsBinding(@NonNull RelativeLayout rootView, @NonNull FloatingActionButton addButton,
                                    @NonNull RecyclerView podcastRecyclerView,
                                    @NonNull FloatingActionButton refreshButton,
                                    @NonNull TextView textLastUpdate) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.podcastRecyclerView = podcastRecyclerView;
        this.refreshButton = refreshButton;
        this.textLastUpdate = textLastUpdate;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPodcastsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPodcastsBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so it returns the layout root that bind expects. A parent,
        // when given, only supplies layout params.
        View root = inflater.inflate(R.layout.fragment_podcasts, parent, false);
        // With attachToParent true, parent must be non-null or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPodcastsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // Any null lookup breaks out with id on that lookup, so the first missing view in this
        // order is the one reported.
        missingId: {
            id = R.id.add_button;
            FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, R.id.add_button);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.podcastRecyclerView;
            RecyclerView podcastRecyclerView = ViewBindings.findChildViewById(rootView, R.id.podcastRecyclerView);
            if (podcastRecyclerView == null) {
                break missingId;
            }

            id = R.id.refresh_button;
            FloatingActionButton refreshButton = ViewBindings.findChildViewById(rootView, R.id.refresh_button);
            if (refreshButton == null) {
                break missingId;
            }

            id = R.id.text_last_update;
            TextView textLastUpdate = ViewBindings.findChildViewById(rootView, R.id.text_last_update);
            if (textLastUpdate == null) {
                break missingId;
            }

            // The root is cast last, after all four lookups; a root that is not a RelativeLayout
            // throws ClassCastException here.
            return new FragmentPodcastsBinding((RelativeLayout) rootView, addButton, podcastRecyclerView,
                    refreshButton, textLastUpdate);
        }
        // Only reached via a break; getResourceName turns id into a readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
