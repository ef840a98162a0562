/*
 * Gives typed access to the views of the fragment_import_opml layout under a RelativeLayout root:
 * four Buttons, two LinearLayouts, two TextViews and an EditText. Inflating goes through bind,
 * which looks each child up by id in the order listed. It throws naming the first one that is
 * absent, and otherwise hands all views to the private constructor. The root appears twice, as
 * rootView and as importFeeds, so both name one object.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

/** View binding for FragmentImportOpmlBinding. */
public final class FragmentImportOpmlBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button buttonImportOpmlFile;
    @NonNull
    public final Button buttonImportWebsite;

    /**
     * A single LinearLayout found by the id buttons; it is not a collection of the Button fields.
     */
    @NonNull
    public final LinearLayout buttons;

    @NonNull
    public final Button cancelButton;

    /**
     * Set to the root view itself in bind rather than found by id.
     */
    @NonNull
    public final RelativeLayout importFeeds;

    @NonNull
    public final Button importUrlButton;
    @NonNull
    public final LinearLayout layoutImportUrl;
    @NonNull
    public final TextView textFeedsToImport;
    @NonNull
    public final TextView textStatus;
    @NonNull
    public final EditText urlString;

    /**
     * Private, so instances come only from bind, after every required view was found.
     */
    private FragmentImportOpmlBinding(@NonNull RelativeLayout rootView,
                                      @NonNull Button buttonImportOpmlFile, @NonNull Button buttonImportWebsite,
                                      @NonNull LinearLayout buttons, @NonNull Button cancelButton,
                                      @NonNull RelativeLayout importFeeds, @NonNull Button importUrlButton,
                                      @NonNull LinearLayout layoutImportUrl, @NonNull TextView textFeedsToImport,
                                      @NonNull TextView textStatus, @NonNull EditText urlString) {
        this.rootView = rootView;
        this.buttonImportOpmlFile = buttonImportOpmlFile;
        this.buttonImportWebsite = buttonImportWebsite;
        this.buttons = buttons;
        this.cancelButton = cancelButton;
        this.importFeeds = importFeeds;
        this.importUrlButton = importUrlButton;
        this.layoutImportUrl = layoutImportUrl;
        this.textFeedsToImport = textFeedsToImport;
        this.textStatus = textStatus;
        this.urlString = urlString;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentImportOpmlBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for inflating with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentImportOpmlBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed so the inflater returns the inflated root rather than the parent, which
        // bind needs. A given parent only supplies the root's layout params, and attaching is done
        // by addView below.
        View root = inflater.inflate(R.layout.fragment_import_opml, parent, false);
        // parent must be non-null whenever attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentImportOpmlBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported below.
        int id;
        // Lookups run in a fixed order. For example, if both cancel_button and url_string are
        // absent, the break at cancel_button fires first and id names cancel_button.
        missingId: {
            id = R.id.button_import_opml_file;
            Button buttonImportOpmlFile = ViewBindings.findChildViewById(rootView, R.id.button_import_opml_file);
            if (buttonImportOpmlFile == null) {
                break missingId;
            }

            id = R.id.button_import_website;
            Button buttonImportWebsite = ViewBindings.findChildViewById(rootView, R.id.button_import_website);
            if (buttonImportWebsite == null) {
                break missingId;
            }

            id = R.id.buttons;
            LinearLayout buttons = ViewBindings.findChildViewById(rootView, R.id.buttons);
            if (buttons == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            Button cancelButton = ViewBindings.findChildViewById(rootView, R.id.cancel_button);
            if (cancelButton == null) {
                break missingId;
            }

            // Because it sits between lookups, this cast runs only if the first four views exist;
            // a root that is not a RelativeLayout then throws ClassCastException rather than the
            // missing-view error.
            RelativeLayout importFeeds = (RelativeLayout) rootView;

            id = R.id.import_url_button;
            Button importUrlButton = ViewBindings.findChildViewById(rootView, R.id.import_url_button);
            if (importUrlButton == null) {
                break missingId;
            }

            id = R.id.layout_import_url;
            LinearLayout layoutImportUrl = ViewBindings.findChildViewById(rootView, R.id.layout_import_url);
            if (layoutImportUrl == null) {
                break missingId;
            }

            id = R.id.text_feeds_to_import;
            TextView textFeedsToImport = ViewBindings.findChildViewById(rootView, R.id.text_feeds_to_import);
            if (textFeedsToImport == null) {
                break missingId;
            }

            id = R.id.text_status;
            TextView textStatus = ViewBindings.findChildViewById(rootView, R.id.text_status);
            if (textStatus == null) {
                break missingId;
            }

            id = R.id.url_string;
            EditText urlString = ViewBindings.findChildViewById(rootView, R.id.url_string);
            if (urlString == null) {
                break missingId;
            }

            // rootView is cast again here; it is the same object already held in importFeeds.
            return new FragmentImportOpmlBinding((RelativeLayout) rootView, buttonImportOpmlFile,
                    buttonImportWebsite, buttons, cancelButton, importFeeds, importUrlButton, layoutImportUrl,
                    textFeedsToImport, textStatus, urlString);
        }
        // Reached only through a break. id still holds the id of the lookup that returned null,
        // and getResourceName turns it into a readable name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
