/*
 * Gives typed access to the fragment_podcast layout under a LinearLayout root: a Button, an
 * ImageView, a TextView and a WebView. Inflation feeds bind, which finds each child by id in order
 * and throws naming the first one absent. Otherwise it builds the binding, whose fields stay
 * fixed.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentPodcastBinding. */
public final class FragmentPodcastBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonSubscribe;
    @NonNull
    public final ImageView imagePodcastLogo;
    @NonNull
    public final TextView textPodcastAuthor;
    /**
     * Typed as WebView. If the view under text_podcast_description is of another type, the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final WebView textPodcastDescription;

    /**
     * Private; bind is the only caller.
     */
    private FragmentPodcastBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSubscribe,
                                   @NonNull ImageView imagePodcastLogo, @NonNull TextView textPodcastAuthor,
                                   @NonNull WebView textPodcastDescription) {
        this.rootView = rootView;
        this.buttonSubscribe = buttonSubscribe;
        this.imagePodcastLogo = imagePodcastLogo;
        this.textPodcastAuthor = textPodcastAuthor;
        this.textPodcastDescription = textPodcastDescription;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPodcastBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent to supply layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPodcastBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the inflater from returning the parent instead of the root. A given parent
        // still shapes the root's layout params, and addView below does the attaching.
        View root = inflater.inflate(R.layout.fragment_podcast, parent, false);
        // Needs a non-null parent when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPodcastBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // Each break ends the block early, leaving id on the failed lookup.
        missingId: {
            id = R.id.button_subscribe;
            Button buttonSubscribe = ViewBindings.findChildViewById(rootView, R.id.button_subscribe);
            if (buttonSubscribe == null) {
                break missingId;
            }

            id = R.id.image_podcast_logo;
            ImageView imagePodcastLogo = ViewBindings.findChildViewById(rootView, R.id.image_podcast_logo);
            if (imagePodcastLogo == null) {
                break missingId;
            }

            id = R.id.text_podcast_author;
            TextView textPodcastAuthor = ViewBindings.findChildViewById(rootView, R.id.text_podcast_author);
            if (textPodcastAuthor == null) {
                break missingId;
            }

            id = R.id.text_podcast_description;
            WebView textPodcastDescription = ViewBindings.findChildViewById(rootView, R.id.text_podcast_description);
            if (textPodcastDescription == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other type makes this cast throw
            // ClassCastException.
            return new FragmentPodcastBinding((LinearLayout) rootView, buttonSubscribe, imagePodcastLogo,
                    textPodcastAuthor, textPodcastDescription);
        }
        // Example: with the logo missing, id was last set to image_podcast_logo, so the message
        // names it even if later views are missing too.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
