/*
 * Gives typed access to the views of the fragment_help_multselect layout: a RelativeLayout root
 * and four ImageButtons. Both inflate methods build the view tree and pass it to bind. bind finds
 * each button below the root in a fixed order and throws for the first one that is missing, or
 * else builds the binding, whose final fields are set once. The root is exposed twice, by getRoot
 * and by HelpMultiSelectLayout.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentHelpMultselectBinding. */
public final class FragmentHelpMultselectBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Not looked up by id: bind stores the root view here, so this is the same object getRoot
     * returns.
     */
    @NonNull
    public final RelativeLayout HelpMultiSelectLayout;
    @NonNull
    public final ImageButton closeButton;
    @NonNull
    public final ImageButton downloadButton;
    @NonNull
    public final ImageButton markPlayedButton;
    @NonNull
    public final ImageButton removeButton;

    private FragmentHelpMultselectBinding(@NonNull RelativeLayout rootView,
                                          @NonNull RelativeLayout HelpMultiSelectLayout, @NonNull ImageButton closeButton,
                                          @NonNull ImageButton downloadButton, @NonNull ImageButton markPlayedButton,
                                          @NonNull ImageButton removeButton) {
        this.rootView = rootView;
        this.HelpMultiSelectLayout = HelpMultiSelectLayout;
        this.closeButton = closeButton;
        this.downloadButton = downloadButton;
        this.markPlayedButton = markPlayedButton;
        this.removeButton = removeButton;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHelpMultselectBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHelpMultselectBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach. A non-null parent only supplies layout params for
        // the root, and attaching happens by hand below.
        View root = inflater.inflate(R.layout.fragment_help_multselect, parent, false);
        // With attachToParent true, parent must not be null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHelpMultselectBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // A break leaves this block with id naming the view that was not found; only a complete
        // run returns from inside it.
        missingId: {
            // The root must be a RelativeLayout, or this cast throws ClassCastException before any
            // button is looked up.
            RelativeLayout HelpMultiSelectLayout = (RelativeLayout) rootView;

            id = R.id.closeButton;
            ImageButton closeButton = ViewBindings.findChildViewById(rootView, R.id.closeButton);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.download_button;
            ImageButton downloadButton = ViewBindings.findChildViewById(rootView, R.id.download_button);
            if (downloadButton == null) {
                break missingId;
            }

            id = R.id.mark_played_button;
            ImageButton markPlayedButton = ViewBindings.findChildViewById(rootView, R.id.mark_played_button);
            if (markPlayedButton == null) {
                break missingId;
            }

            id = R.id.remove_button;
            ImageButton removeButton = ViewBindings.findChildViewById(rootView, R.id.remove_button);
            if (removeButton == null) {
                break missingId;
            }

            return new FragmentHelpMultselectBinding((RelativeLayout) rootView, HelpMultiSelectLayout, closeButton,
                    downloadButton, markPlayedButton, removeButton);
        }
        // Converts the numeric id of the failed lookup into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
