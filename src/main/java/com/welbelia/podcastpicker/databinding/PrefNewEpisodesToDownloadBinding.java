/*
 * Holds the views of the layout for choosing how many new episodes to download: the all, latest,
 * none and number radio buttons, the pref_download_number container and its EditText. inflate
 * creates the tree from the layout resource and hands it to bind. bind resolves every child by ID
 * in a fixed order and stores them in final fields, so callers reach each control without further
 * searches. A root that is not a LinearLayout, or any missing child, stops binding with an
 * exception.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class PrefNewEpisodesToDownloadBinding {
  private final LinearLayout rootView;

  public final LinearLayout prefDownloadNumber;

  public final EditText prefDownloadNumberEdittext;

  public final AppCompatRadioButton prefRadiobuttonAutoDownloadAll;

  public final AppCompatRadioButton prefRadiobuttonAutoDownloadLatest;

  public final AppCompatRadioButton prefRadiobuttonAutoDownloadNone;

  public final AppCompatRadioButton prefRadiobuttonAutoDownloadNumber;

  private PrefNewEpisodesToDownloadBinding(LinearLayout rootView,
      LinearLayout prefDownloadNumber, EditText prefDownloadNumberEdittext,
      AppCompatRadioButton prefRadiobuttonAutoDownloadAll,
      AppCompatRadioButton prefRadiobuttonAutoDownloadLatest,
      AppCompatRadioButton prefRadiobuttonAutoDownloadNone,
      AppCompatRadioButton prefRadiobuttonAutoDownloadNumber) {
    this.rootView = rootView;
    this.prefDownloadNumber = prefDownloadNumber;
    this.prefDownloadNumberEdittext = prefDownloadNumberEdittext;
    this.prefRadiobuttonAutoDownloadAll = prefRadiobuttonAutoDownloadAll;
    this.prefRadiobuttonAutoDownloadLatest = prefRadiobuttonAutoDownloadLatest;
    this.prefRadiobuttonAutoDownloadNone = prefRadiobuttonAutoDownloadNone;
    this.prefRadiobuttonAutoDownloadNumber = prefRadiobuttonAutoDownloadNumber;
  }

  /**
   * Returns the top-level LinearLayout, which is the view to place in a dialog or parent.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  public static PrefNewEpisodesToDownloadBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PrefNewEpisodesToDownloadBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because with true LayoutInflater returns the parent and
    // bind would search the wrong root. Attaching is done by addView instead, so parent must be
    // non-null whenever attachToParent is true, while a null parent means no layout params are
    // applied.
    View root = inflater.inflate(R.layout.pref_new_episodes_to_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PrefNewEpisodesToDownloadBinding bind(View rootView) {
    int id;
    // The six lookups run in declaration order, and each one first stores its ID in id. The first
    // null breaks out of the labeled block, leaving id set to that ID, and no later lookup runs.
    // For example, if the number EditText is absent, the exception names
    // pref_download_number_edittext even if the radio buttons are also missing.
    missingId: {
      id = R.id.pref_download_number;
      LinearLayout prefDownloadNumber = ViewBindings.findChildViewById(rootView, id);
      if (prefDownloadNumber == null) {
        break missingId;
      }

      id = R.id.pref_download_number_edittext;
      EditText prefDownloadNumberEdittext = ViewBindings.findChildViewById(rootView, id);
      if (prefDownloadNumberEdittext == null) {
        break missingId;
      }

      id = R.id.pref_radiobutton_auto_download_all;
      AppCompatRadioButton prefRadiobuttonAutoDownloadAll = ViewBindings.findChildViewById(rootView, id);
      if (prefRadiobuttonAutoDownloadAll == null) {
        break missingId;
      }

      id = R.id.pref_radiobutton_auto_download_latest;
      AppCompatRadioButton prefRadiobuttonAutoDownloadLatest = ViewBindings.findChildViewById(rootView, id);
      if (prefRadiobuttonAutoDownloadLatest == null) {
        break missingId;
      }

      id = R.id.pref_radiobutton_auto_download_none;
      AppCompatRadioButton prefRadiobuttonAutoDownloadNone = ViewBindings.findChildViewById(rootView, id);
      if (prefRadiobuttonAutoDownloadNone == null) {
        break missingId;
      }

      id = R.id.pref_radiobutton_auto_download_number;
      AppCompatRadioButton prefRadiobuttonAutoDownloadNumber = ViewBindings.findChildViewById(rootView, id);
      if (prefRadiobuttonAutoDownloadNumber == null) {
        break missingId;
      }

      // The root is cast without a check, so binding a view that is not a LinearLayout throws
      // ClassCastException.
      return new PrefNewEpisodesToDownloadBinding((LinearLayout) rootView, prefDownloadNumber,
          prefDownloadNumberEdittext, prefRadiobuttonAutoDownloadAll,
          prefRadiobuttonAutoDownloadLatest, prefRadiobuttonAutoDownloadNone,
          prefRadiobuttonAutoDownloadNumber);
    }
    // Turns the numeric ID of the first missing child into its full resource name so the error
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
