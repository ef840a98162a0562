/*
 * Binds the episode player layout to typed references. The root `LinearLayout` contains audio and
 * video sections, a chapter image, playback-speed and sleep-timer areas, a description `WebView`,
 * a video view, and an included player section that gets its own nested `PlayerBinding`. `inflate`
 * builds the tree from the layout resource and hands the root to `bind`. `bind` resolves the
 * required views in a fixed order, accepts two views that may be absent, and throws an exception
 * naming the first required view it cannot find.
 */
package com.welbelia.podcastpicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.welbelia.podcastpicker.MyVideoView;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.TouchImageView;

public final class FragmentEpisodePlayerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TouchImageView chapterImage;

  @NonNull
  public final ImageView imageEpisodeLogo;

  @NonNull
  public final LinearLayout layoutAudioEpisode;

  @NonNull
  public final LinearLayout layoutEpisodePlayer;

  /**
   * `layoutLogo` may be null: `bind` stores whatever the lookup returns without checking it, so
   * callers must test it before use.
   */
  @Nullable
  public final LinearLayout layoutLogo;

  @NonNull
  public final RelativeLayout layoutPlaybackSpeed;

  @NonNull
  public final RelativeLayout layoutSleepTimer;

  @NonNull
  public final LinearLayout layoutVideoEpisode;

  /**
   * `player` is a nested binding for the included player section. It is built by
   * `PlayerBinding.bind` on the view found under `R.id.player`, not a plain view reference.
   */
  @NonNull
  public final PlayerBinding player;

  @NonNull
  public final TextView textAudioEpisodeName;

  /**
   * `textChapter` is optional like `layoutLogo`, and it is null when no view with the
   * `text_chapter` ID exists under the root.
   */
  @Nullable
  public final TextView textChapter;

  @NonNull
  public final WebView textEpisodeDescription;

  @NonNull
  public final TextView textPlaybackSpeed;

  @NonNull
  public final TextView textSleepTimerMinutes;

  @NonNull
  public final TextView textSleepTimerSymbol;

  @NonNull
  public final TextView textVideoEpisodeName;

  @NonNull
  public final MyVideoView videoView;

  private FragmentEpisodePlayerBinding(@NonNull LinearLayout rootView,
      @NonNull TouchImageView chapterImage, @NonNull ImageView imageEpisodeLogo,
      @NonNull LinearLayout layoutAudioEpisode, @NonNull LinearLayout layoutEpisodePlayer,
      @Nullable LinearLayout layoutLogo, @NonNull RelativeLayout layoutPlaybackSpeed,
      @NonNull RelativeLayout layoutSleepTimer, @NonNull LinearLayout layoutVideoEpisode,
      @NonNull PlayerBinding player, @NonNull TextView textAudioEpisodeName,
      @Nullable TextView textChapter, @NonNull WebView textEpisodeDescription,
      @NonNull TextView textPlaybackSpeed, @NonNull TextView textSleepTimerMinutes,
      @NonNull TextView textSleepTimerSymbol, @NonNull TextView textVideoEpisodeName,
      @NonNull MyVideoView videoView) {
    this.rootView = rootView;
    this.chapterImage = chapterImage;
    this.imageEpisodeLogo = imageEpisodeLogo;
    this.layoutAudioEpisode = layoutAudioEpisode;
    this.layoutEpisodePlayer = layoutEpisodePlayer;
    this.layoutLogo = layoutLogo;
    this.layoutPlaybackSpeed = layoutPlaybackSpeed;
    this.layoutSleepTimer = layoutSleepTimer;
    this.layoutVideoEpisode = layoutVideoEpisode;
    this.player = player;
    this.textAudioEpisodeName = textAudioEpisodeName;
    this.textChapter = textChapter;
    this.textEpisodeDescription = textEpisodeDescription;
    this.textPlaybackSpeed = textPlaybackSpeed;
    this.textSleepTimerMinutes = textSleepTimerMinutes;
    this.textSleepTimerSymbol = textSleepTimerSymbol;
    this.textVideoEpisodeName = textVideoEpisodeName;
    this.videoView = videoView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpisodePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // This delegates with no parent and no attachment; the caller later adds `getRoot()` to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEpisodePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with `parent` only for its layout parameters and is attached manually
    // when asked. A true flag with a null `parent` throws at `addView`.
    View root = inflater.inflate(R.layout.fragment_episode_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpisodePlayerBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    // The logo layout and the chapter text are optional and may be null.
    int id;
    // Required lookups assign `id` and then break on null. The two optional lookups pass their IDs
    // directly and leave `id` untouched, so their absence can never reach the throw below.
    missingId: {
      id = R.id.chapter_image;
      // The lookup result is cast to `TouchImageView` on assignment, so a view of another type
      // under this ID throws `ClassCastException` rather than taking the missing-view path.
      TouchImageView chapterImage = ViewBindings.findChildViewById(rootView, id);
      if (chapterImage == null) {
        break missingId;
      }

      id = R.id.image_episode_logo;
      ImageView imageEpisodeLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageEpisodeLogo == null) {
        break missingId;
      }

      id = R.id.layout_audio_episode;
      LinearLayout layoutAudioEpisode = ViewBindings.findChildViewById(rootView, id);
      if (layoutAudioEpisode == null) {
        break missingId;
      }

      // `layoutEpisodePlayer` is the root view itself, so it and `getRoot()` refer to the same
      // object. A root that is not a `LinearLayout` fails here.
      LinearLayout layoutEpisodePlayer = (LinearLayout) rootView;

      // This view is optional, so there is no `id` update or null check: `layoutLogo` simply stays
      // null when the view is absent.
      LinearLayout layoutLogo = ViewBindings.findChildViewById(rootView, R.id.layout_logo);

      id = R.id.layout_playback_speed;
      RelativeLayout layoutPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.layout_sleep_timer;
      RelativeLayout layoutSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (layoutSleepTimer == null) {
        break missingId;
      }

      id = R.id.layout_video_episode;
      LinearLayout layoutVideoEpisode = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoEpisode == null) {
        break missingId;
      }

      id = R.id.player;
      // The included section is first found as a plain `View` so its absence can be reported under
      // `R.id.player`. The view is then handed to `PlayerBinding.bind`, which checks its own
      // children.
      View player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }
      // Any failure inside `PlayerBinding.bind` propagates out of this method, so an incomplete
      // player section also prevents this binding from being built.
      PlayerBinding binding_player = PlayerBinding.bind(player);

      id = R.id.text_audio_episode_name;
      TextView textAudioEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (textAudioEpisodeName == null) {
        break missingId;
      }

      // Like `layoutLogo`, this lookup is allowed to return null and does not affect the failure
      // path.
      TextView textChapter = ViewBindings.findChildViewById(rootView, R.id.text_chapter);

      id = R.id.text_episode_description;
      // The description is bound as a `WebView`. The view under this ID must be a `WebView` or a
      // subclass of it.
      WebView textEpisodeDescription = ViewBindings.findChildViewById(rootView, id);
      if (textEpisodeDescription == null) {
        break missingId;
      }

      id = R.id.text_playback_speed;
      TextView textPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (textPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.text_sleep_timer_minutes;
      TextView textSleepTimerMinutes = ViewBindings.findChildViewById(rootView, id);
      if (textSleepTimerMinutes == null) {
        break missingId;
      }

      id = R.id.text_sleep_timer_symbol;
      TextView textSleepTimerSymbol = ViewBindings.findChildViewById(rootView, id);
      if (textSleepTimerSymbol == null) {
        break missingId;
      }

      id = R.id.text_video_episode_name;
      TextView textVideoEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (textVideoEpisodeName == null) {
        break missingId;
      }

      id = R.id.video_view;
      MyVideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // All required references are non-null at this point, while `layoutLogo` and `textChapter`
      // may still be null. The order of the arguments must match the constructor's parameter list
      // exactly.
      return new FragmentEpisodePlayerBinding((LinearLayout) rootView, chapterImage,
          imageEpisodeLogo, layoutAudioEpisode, layoutEpisodePlayer, layoutLogo, layoutPlaybackSpeed,
          layoutSleepTimer, layoutVideoEpisode, binding_player, textAudioEpisodeName, textChapter,
          textEpisodeDescription, textPlaybackSpeed, textSleepTimerMinutes, textSleepTimerSymbol,
          textVideoEpisodeName, videoView);
    }
    // `id` holds the last required ID that was tried. It is converted to a resource name so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
