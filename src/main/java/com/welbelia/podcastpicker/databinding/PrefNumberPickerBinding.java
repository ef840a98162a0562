/*
 * Binds the pref_number_picker layout, a LinearLayout root holding a single NumberPicker. inflate
 * creates the tree and calls bind, which finds the picker by ID and throws with the resource name
 * if it is missing.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class PrefNumberPickerBinding {
  private final LinearLayout rootView;

  public final NumberPicker numberPicker;

  private PrefNumberPickerBinding(LinearLayout rootView, NumberPicker numberPicker) {
    this.rootView = rootView;
    this.numberPicker = numberPicker;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static PrefNumberPickerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PrefNumberPickerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout itself rather than the parent. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.pref_number_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PrefNumberPickerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.number_picker;
      NumberPicker numberPicker = ViewBindings.findChildViewById(rootView, id);
      if (numberPicker == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new PrefNumberPickerBinding((LinearLayout) rootView, numberPicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
