/*
 * Binds the chapter_images_list_item layout, a LinearLayout row with a chapter image and a chapter
 * name, to typed fields. Inflating goes through bind, which looks up both children by id in a
 * fixed order and throws on the first one missing, so only fully resolved rows are returned.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;

import androidx.viewbinding.ViewBindings;

public final class ChapterImagesListItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageChapter;

  @NonNull
  public final TextView textChapterName;

  private ChapterImagesListItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageChapter, @NonNull TextView textChapterName) {
    this.rootView = rootView;
    this.imageChapter = imageChapter;
    this.textChapterName = textChapterName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChapterImagesListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChapterImagesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only provides layout parameters here; the addView call below is the only
    // place the row gets attached.
    View root = inflater.inflate(R.layout.chapter_images_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChapterImagesListItemBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its id can be reported.
    int id;
    missingId: {
      id = R.id.image_chapter;
      ImageView imageChapter = ViewBindings.findChildViewById(rootView, id);
      if (imageChapter == null) {
        break missingId;
      }

      id = R.id.text_chapter_name;
      TextView textChapterName = ViewBindings.findChildViewById(rootView, id);
      if (textChapterName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both children are found.
      return new ChapterImagesListItemBinding((LinearLayout) rootView, imageChapter, textChapterName);
    }
    // For example, when the image is found but text_chapter_name is not, id still holds
    // text_chapter_name and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
