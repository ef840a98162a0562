/*
 * Gives typed access to the views of the fragment_playlist layout under a RelativeLayout root.
 * These are a floating add button, a header, a layout with a label and a done button, a recycler
 * view, four total text views in their own layout, and an included mark action bar wrapped in its
 * own binding. Inflating ends in bind, which looks up each view under the root in a fixed order
 * and throws naming the first missing id; otherwise it builds an immutable binding. Unlike the
 * plain view fields, markActionBarLayout holds a nested MarkActionBarLayoutBinding created during
 * bind.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentPlaylistBinding. */
public final class FragmentPlaylistBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FloatingActionButton addButton;
    @NonNull
    public final Button doneButton;
    @NonNull
    public final LinearLayout headerLayout;
    @NonNull
    public final RelativeLayout manualSortDoneLayout;
    @NonNull
    public final TextView manualSortLabel;
    /**
     * Holds a binding object, not a view; bind builds it from the view found under
     * mark_action_bar_layout.
     */
    @NonNull
    public final MarkActionBarLayoutBinding markActionBarLayout;
    @NonNull
    public final RecyclerView playlistEpisodesRecyclerView;
    @NonNull
    public final RelativeLayout totalLayout;
    @NonNull
    public final TextView totalStorage;
    @NonNull
    public final TextView totalStorageLabel;
    @NonNull
    public final TextView totalTime;
    @NonNull
    public final TextView totalTimeLabel;

    /**
     * Private, so bind is the only creator, and only once all views and the nested binding exist.
     */
    private FragmentPlaylistBinding(@NonNull RelativeLayout rootView, @NonNull FloatingActionButton addButton,
                                    @NonNull Button doneButton, @NonNull LinearLayout headerLayout,
                                    @NonNull RelativeLayout manualSortDoneLayout,
                                    @NonNull TextView manualSortLabel,
                                    @NonNull MarkActionBarLayoutBinding markActionBarLayout,
                                    @NonNull RecyclerView playlistEpisodesRecyclerView,
                                    @NonNull RelativeLayout totalLayout, @NonNull TextView totalStorage,
                                    @NonNull TextView totalStorageLabel, @NonNull TextView totalTime,
                                    @NonNull TextView totalTimeLabel) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.doneButton = doneButton;
        this.headerLayout = headerLayout;
        this.manualSortDoneLayout = manualSortDoneLayout;
        this.manualSortLabel = manualSortLabel;
        this.markActionBarLayout = markActionBarLayout;
        this.playlistEpisodesRecyclerView = playlistEpisodesRecyclerView;
        this.totalLayout = totalLayout;
        this.totalStorage = totalStorage;
        this.totalStorageLabel = totalStorageLabel;
        this.totalTime = totalTime;
        this.totalTimeLabel = totalTimeLabel;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached and without a parent, leaving the root without container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never delegated to the inflater, so the returned view is the layout root,
        // which bind needs, and not the parent. A non-null parent only provides layout params.
        View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
        // Requires a non-null parent when attachToParent is true; otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPlaylistBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // A break here jumps past the return to the error code after the block, with id naming the
        // lookup that failed.
        missingId: {
            id = R.id.add_button;
            FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, R.id.add_button);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.doneButton;
            Button doneButton = ViewBindings.findChildViewById(rootView, R.id.doneButton);
            if (doneButton == null) {
                break missingId;
            }

            id = R.id.headerLayout;
            LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, R.id.headerLayout);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.manualSortDoneLayout;
            RelativeLayout manualSortDoneLayout = ViewBindings.findChildViewById(rootView, R.id.manualSortDoneLayout);
            if (manualSortDoneLayout == null) {
                break missingId;
            }

            id = R.id.manualSortLabel;
            TextView manualSortLabel = ViewBindings.findChildViewById(rootView, R.id.manualSortLabel);
            if (manualSortLabel == null) {
                break missingId;
            }

            // id is set first, so a missing include is reported under mark_action_bar_layout like
            // any other view.
            id = R.id.mark_action_bar_layout;
            View markActionBarLayout = ViewBindings.findChildViewById(rootView, R.id.mark_action_bar_layout);
            if (markActionBarLayout == null) {
                break missingId;
            }
            // The nested bind runs outside this method's checks. Any exception it throws leaves
            // bind directly instead of going through the missing-view message built below.
            MarkActionBarLayoutBinding binding_markActionBarLayout =
                    MarkActionBarLayoutBinding.bind(markActionBarLayout);

            // From here id moves on, so a later failure names the later view, not the include.
            id = R.id.playlistEpisodesRecyclerView;
            RecyclerView playlistEpisodesRecyclerView =
                    ViewBindings.findChildViewById(rootView, R.id.playlistEpisodesRecyclerView);
            if (playlistEpisodesRecyclerView == null) {
                break missingId;
            }

            id = R.id.totalLayout;
            RelativeLayout totalLayout = ViewBindings.findChildViewById(rootView, R.id.totalLayout);
            if (totalLayout == null) {
                break missingId;
            }

            id = R.id.totalStorage;
            TextView totalStorage = ViewBindings.findChildViewById(rootView, R.id.totalStorage);
            if (totalStorage == null) {
                break missingId;
            }

            id = R.id.totalStorageLabel;
            TextView totalStorageLabel = ViewBindings.findChildViewById(rootView, R.id.totalStorageLabel);
            if (totalStorageLabel == null) {
                break missingId;
            }

            id = R.id.totalTime;
            TextView totalTime = ViewBindings.findChildViewById(rootView, R.id.totalTime);
            if (totalTime == null) {
                break missingId;
            }

            id = R.id.totalTimeLabel;
            TextView totalTimeLabel = ViewBindings.findChildViewById(rootView, R.id.totalTimeLabel);
            if (totalTimeLabel == null) {
                break missingId;
            }

            // The root must be a RelativeLayout or this cast throws ClassCastException; it runs
            // last, after all lookups have succeeded.
            return new FragmentPlaylistBinding((RelativeLayout) rootView, addButton, doneButton, headerLayout,
                    manualSortDoneLayout, manualSortLabel, binding_markActionBarLayout, playlistEpisodesRecyclerView,
                    totalLayout, totalStorage, totalStorageLabel, totalTime, totalTimeLabel);
        }
        // Example: if headerLayout is absent but add_button and doneButton exist, id was last set
        // to headerLayout, so the message names that id.
        String missingId = rootView.getResources().getResourceName(id);
        // Reported as a NullPointerException, with the resource name appended to a fixed prefix.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
