/*
 * Binds the chapters_list_item layout, a LinearLayout row with text views for a chapter count,
 * name and offset. bind resolves the three children by id in count, name, offset order and either
 * returns a binding with all three set or throws naming the first absent id; both inflate
 * overloads funnel into it.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class ChaptersListItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textChapterCount;

  @NonNull
  public final TextView textChapterName;

  @NonNull
  public final TextView textChapterOffset;

  private ChaptersListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textChapterCount, @NonNull TextView textChapterName,
      @NonNull TextView textChapterOffset) {
    this.rootView = rootView;
    this.textChapterCount = textChapterCount;
    this.textChapterName = textChapterName;
    this.textChapterOffset = textChapterOffset;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChaptersListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChaptersListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; attachToParent decides separately whether the row is added to parent.
    View root = inflater.inflate(R.layout.chapters_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChaptersListItemBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its id can be reported.
    int id;
    missingId: {
      // Order matters for the error: if both count and offset are missing, the message names
      // text_chapter_count.
      id = R.id.text_chapter_count;
      TextView textChapterCount = ViewBindings.findChildViewById(rootView, id);
      if (textChapterCount == null) {
        break missingId;
      }

      id = R.id.text_chapter_name;
      TextView textChapterName = ViewBindings.findChildViewById(rootView, id);
      if (textChapterName == null) {
        break missingId;
      }

      id = R.id.text_chapter_offset;
      TextView textChapterOffset = ViewBindings.findChildViewById(rootView, id);
      if (textChapterOffset == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new ChaptersListItemBinding((LinearLayout) rootView, textChapterCount, textChapterName,
          textChapterOffset);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
