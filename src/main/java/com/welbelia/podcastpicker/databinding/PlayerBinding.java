/*
 * Gives typed access to the player screen's views: eight buttons, a download progress bar, three
 * inner rows, a play-progress seek bar, seven text views and the root row itself. Every way of
 * getting an instance passes through bind, which looks up the twenty children one by one in a
 * fixed order. The first lookup that returns null ends the search and raises a
 * NullPointerException carrying that view's resource name, so a returned binding has every field
 * set. The root is exposed twice, as rootView through getRoot and as playerControls.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.R;

public final class PlayerBinding implements ViewBinding {
  /**
   * The top view returned by getRoot; the same object is also published as playerControls.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonDownload;

  @NonNull
  public final Button buttonGotoEnd;

  @NonNull
  public final Button buttonGotoStart;

  @NonNull
  public final Button buttonPlay;

  @NonNull
  public final Button buttonSkipBack;

  @NonNull
  public final Button buttonSkipForward;

  @NonNull
  public final Button buttonStream;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final LinearLayout layoutDownloadProgress;

  @NonNull
  public final LinearLayout layoutDownloadStream;

  /**
   * Found by id among the root's descendants, unlike playerControls below, which is the root
   * itself, so the two refer to different views.
   */
  @NonNull
  public final LinearLayout layoutPlayerControls;

  /**
   * Same object as rootView, because bind fills it by casting the root instead of searching for an
   * id.
   */
  @NonNull
  public final LinearLayout playerControls;

  /**
   * Looked up by the id seekBarPlayProgress, which is written in camel case, unlike the other ids
   * here.
   */
  @NonNull
  public final SeekBar seekBarPlayProgress;

  @NonNull
  public final TextView textChapter;

  @NonNull
  public final TextView textCurrentPosition;

  @NonNull
  public final TextView textDownloading;

  @NonNull
  public final TextView textDuration;

  @NonNull
  public final TextView textNoMediaFile;

  @NonNull
  public final TextView textPlaylist;

  @NonNull
  public final TextView textProgressValue;

  /**
   * The constructor is private, so bind is its sole caller. It stores its twenty-one arguments
   * without checks and relies on bind's lookups for non-null values.
   */
  private PlayerBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonDownload, @NonNull Button buttonGotoEnd,
      @NonNull Button buttonGotoStart, @NonNull Button buttonPlay, @NonNull Button buttonSkipBack,
      @NonNull Button buttonSkipForward, @NonNull Button buttonStream,
      @NonNull ProgressBar downloadProgressBar, @NonNull LinearLayout layoutDownloadProgress,
      @NonNull LinearLayout layoutDownloadStream, @NonNull LinearLayout layoutPlayerControls,
      @NonNull LinearLayout playerControls, @NonNull SeekBar seekBarPlayProgress,
      @NonNull TextView textChapter, @NonNull TextView textCurrentPosition,
      @NonNull TextView textDownloading, @NonNull TextView textDuration,
      @NonNull TextView textNoMediaFile, @NonNull TextView textPlaylist,
      @NonNull TextView textProgressValue) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDownload = buttonDownload;
    this.buttonGotoEnd = buttonGotoEnd;
    this.buttonGotoStart = buttonGotoStart;
    this.buttonPlay = buttonPlay;
    this.buttonSkipBack = buttonSkipBack;
    this.buttonSkipForward = buttonSkipForward;
    this.buttonStream = buttonStream;
    this.downloadProgressBar = downloadProgressBar;
    this.layoutDownloadProgress = layoutDownloadProgress;
    this.layoutDownloadStream = layoutDownloadStream;
    this.layoutPlayerControls = layoutPlayerControls;
    this.playerControls = playerControls;
    this.seekBarPlayProgress = seekBarPlayProgress;
    this.textChapter = textChapter;
    this.textCurrentPosition = textCurrentPosition;
    this.textDownloading = textDownloading;
    this.textDuration = textDuration;
    this.textNoMediaFile = textNoMediaFile;
    this.textPlaylist = textPlaylist;
    this.textProgressValue = textProgressValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root stays detached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent only serves to build the root's layout params; addView below does the attaching,
    // so passing true with a null parent throws there.
    View root = inflater.inflate(R.layout.player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also serves callers that already hold a view inflated elsewhere, provided it is a LinearLayout
   * containing all twenty ids.
   */
  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its id.
    int id;
    // The twenty lookups run in the order written, and each leaves its id in id before the check.
    // For example, if button_play and text_duration are both missing, the exception names
    // button_play and text_duration is never searched.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_download;
      Button buttonDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.button_goto_end;
      Button buttonGotoEnd = ViewBindings.findChildViewById(rootView, id);
      if (buttonGotoEnd == null) {
        break missingId;
      }

      id = R.id.button_goto_start;
      Button buttonGotoStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonGotoStart == null) {
        break missingId;
      }

      id = R.id.button_play;
      Button buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_skip_back;
      Button buttonSkipBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkipBack == null) {
        break missingId;
      }

      id = R.id.button_skip_forward;
      Button buttonSkipForward = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkipForward == null) {
        break missingId;
      }

      id = R.id.button_stream;
      Button buttonStream = ViewBindings.findChildViewById(rootView, id);
      if (buttonStream == null) {
        break missingId;
      }

      id = R.id.download_progress_bar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      // These three rows are searched for like any other child; only the root row is taken without
      // a lookup.
      id = R.id.layout_download_progress;
      LinearLayout layoutDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadProgress == null) {
        break missingId;
      }

      id = R.id.layout_download_stream;
      LinearLayout layoutDownloadStream = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadStream == null) {
        break missingId;
      }

      id = R.id.layout_player_controls;
      LinearLayout layoutPlayerControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayerControls == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after the first twelve
      // views were found and before the remaining eight are searched.
      LinearLayout playerControls = (LinearLayout) rootView;

      id = R.id.seekBarPlayProgress;
      SeekBar seekBarPlayProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekBarPlayProgress == null) {
        break missingId;
      }

      id = R.id.text_chapter;
      TextView textChapter = ViewBindings.findChildViewById(rootView, id);
      if (textChapter == null) {
        break missingId;
      }

      id = R.id.text_current_position;
      TextView textCurrentPosition = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentPosition == null) {
        break missingId;
      }

      id = R.id.text_downloading;
      TextView textDownloading = ViewBindings.findChildViewById(rootView, id);
      if (textDownloading == null) {
        break missingId;
      }

      id = R.id.text_duration;
      TextView textDuration = ViewBindings.findChildViewById(rootView, id);
      if (textDuration == null) {
        break missingId;
      }

      id = R.id.text_no_media_file;
      TextView textNoMediaFile = ViewBindings.findChildViewById(rootView, id);
      if (textNoMediaFile == null) {
        break missingId;
      }

      id = R.id.text_playlist;
      TextView textPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (textPlaylist == null) {
        break missingId;
      }

      id = R.id.text_progress_value;
      TextView textProgressValue = ViewBindings.findChildViewById(rootView, id);
      if (textProgressValue == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list exactly. Many neighbouring
      // parameters share a type (eight Buttons, seven TextViews), so a swap would still compile.
      return new PlayerBinding((LinearLayout) rootView, buttonCancel, buttonDownload, buttonGotoEnd,
          buttonGotoStart, buttonPlay, buttonSkipBack, buttonSkipForward, buttonStream,
          downloadProgressBar, layoutDownloadProgress, layoutDownloadStream, layoutPlayerControls,
          playerControls, seekBarPlayProgress, textChapter, textCurrentPosition, textDownloading,
          textDuration, textNoMediaFile, textPlaylist, textProgressValue);
    }
    // getResourceName returns the package:type/entry form, so the message ends with the id entry,
    // for example id/button_play.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
