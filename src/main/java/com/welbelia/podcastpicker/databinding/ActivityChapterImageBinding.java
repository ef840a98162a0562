/*
 * Binds the activity_chapter_image layout: a FrameLayout root holding a TouchImageView, a title
 * TextView and a LinearLayout of controls. inflate creates the hierarchy and delegates to bind,
 * which resolves the three views by id one after another. bind stops at the first missing one with
 * a NullPointerException, so a returned binding always has every field set. The fields are final,
 * so a binding stays tied to one inflated tree.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.TouchImageView;

import androidx.viewbinding.ViewBindings;

public final class ActivityChapterImageBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TouchImageView chapterImage;

  @NonNull
  public final TextView chapterTitle;

  @NonNull
  public final LinearLayout fullscreenContentControls;

  /**
   * Only bind calls this, after each lookup has returned non-null.
   */
  private ActivityChapterImageBinding(@NonNull FrameLayout rootView,
      @NonNull TouchImageView chapterImage, @NonNull TextView chapterTitle,
      @NonNull LinearLayout fullscreenContentControls) {
    this.rootView = rootView;
    this.chapterImage = chapterImage;
    this.chapterTitle = chapterTitle;
    this.fullscreenContentControls = fullscreenContentControls;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChapterImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChapterImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than parent, which
    // bind needs for its FrameLayout cast.
    View root = inflater.inflate(R.layout.activity_chapter_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChapterImageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      id = R.id.chapter_image;
      // The lookup searches the root's descendants; a view with a matching id but of another type
      // fails at this assignment with ClassCastException.
      TouchImageView chapterImage = ViewBindings.findChildViewById(rootView, id);
      if (chapterImage == null) {
        break missingId;
      }

      id = R.id.chapter_title;
      TextView chapterTitle = ViewBindings.findChildViewById(rootView, id);
      if (chapterTitle == null) {
        break missingId;
      }

      id = R.id.fullscreen_content_controls;
      LinearLayout fullscreenContentControls = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContentControls == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a FrameLayout.
      return new ActivityChapterImageBinding((FrameLayout) rootView, chapterImage, chapterTitle,
          fullscreenContentControls);
    }
    // Turns the numeric id into its resource name, e.g. "com.welbelia.podcastpicker:id/chapter_title",
    // so the failing view is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
