/*
 * Gives typed access to the fragment_search_podcast layout under a LinearLayout root: an EditText
 * and a Button, a RecyclerView, two TextViews, an inner LinearLayout and a ProgressBar. Inflation
 * ends in bind, which finds each child by id in a fixed order and throws naming the first one
 * absent. Otherwise it builds the binding. The root is held twice, as rootView and as
 * searchPodcasts.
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
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentSearchPodcastBinding. */
public final class FragmentSearchPodcastBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView noResultsText;
    @NonNull
    public final LinearLayout progressLayout;
    @NonNull
    public final TextView progressText;
    @NonNull
    public final ProgressBar progressbar;
    @NonNull
    public final Button searchButton;
    /**
     * Not found by id: bind stores the root here, so it is the same object getRoot returns.
     */
    @NonNull
    public final LinearLayout searchPodcasts;
    @NonNull
    public final RecyclerView searchResultsRecyclerView;
    @NonNull
    public final EditText searchString;

    /**
     * Private; only bind creates instances, passing the root for both rootView and searchPodcasts.
     */
    private FragmentSearchPodcastBinding(@NonNull LinearLayout rootView, @NonNull TextView noResultsText,
                                         @NonNull LinearLayout progressLayout, @NonNull TextView progressText,
                                         @NonNull ProgressBar progressbar, @NonNull Button searchButton,
                                         @NonNull LinearLayout searchPodcasts,
                                         @NonNull RecyclerView searchResultsRecyclerView,
                                         @NonNull EditText searchString) {
        this.rootView = rootView;
        this.noResultsText = noResultsText;
        this.progressLayout = progressLayout;
        this.progressText = progressText;
        this.progressbar = progressbar;
        this.searchButton = searchButton;
        this.searchPodcasts = searchPodcasts;
        this.searchResultsRecyclerView = searchResultsRecyclerView;
        this.searchString = searchString;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSearchPodcastBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached and without a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSearchPodcastBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is kept out of the inflater so the returned view is the layout root. A given
        // parent only supplies the root's layout params.
        View root = inflater.inflate(R.layout.fragment_search_podcast, parent, false);
        // parent must be non-null when attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSearchPodcastBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // A break leaves the block with id naming the lookup that returned null.
        missingId: {
            id = R.id.no_results_text;
            TextView noResultsText = ViewBindings.findChildViewById(rootView, R.id.no_results_text);
            if (noResultsText == null) {
                break missingId;
            }

            id = R.id.progress_layout;
            LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, R.id.progress_layout);
            if (progressLayout == null) {
                break missingId;
            }

            id = R.id.progress_text;
            TextView progressText = ViewBindings.findChildViewById(rootView, R.id.progress_text);
            if (progressText == null) {
                break missingId;
            }

            id = R.id.progressbar;
            ProgressBar progressbar = ViewBindings.findChildViewById(rootView, R.id.progressbar);
            if (progressbar == null) {
                break missingId;
            }

            id = R.id.search_button;
            Button searchButton = ViewBindings.findChildViewById(rootView, R.id.search_button);
            if (searchButton == null) {
                break missingId;
            }

            // The cast comes after five lookups, so a wrong root type throws ClassCastException
            // only when those five views exist.
            LinearLayout searchPodcasts = (LinearLayout) rootView;

            id = R.id.search_results_recyclerView;
            RecyclerView searchResultsRecyclerView =
                    ViewBindings.findChildViewById(rootView, R.id.search_results_recyclerView);
            if (searchResultsRecyclerView == null) {
                break missingId;
            }

            id = R.id.search_string;
            EditText searchString = ViewBindings.findChildViewById(rootView, R.id.search_string);
            if (searchString == null) {
                break missingId;
            }

            // searchPodcasts is the root already cast, so it fills both the root and the
            // searchPodcasts parameter without a second cast.
            return new FragmentSearchPodcastBinding(searchPodcasts, noResultsText, progressLayout,
                    progressText, progressbar, searchButton, searchPodcasts, searchResultsRecyclerView, searchString);
        }
        // Example: if only progress_text is absent, no_results_text and progress_layout pass and
        // id is left on progress_text, so that name appears in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
