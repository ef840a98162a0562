/*
 * Shows the player screen for one podcast episode, hosted either by the main activity, where it
 * follows the currently playing episode, or by the episode activity, where it follows the last
 * viewed one. Which episode, podcast and playlist to show are worked out from the shared DataModel
 * state in updatePodcastEpisode. EpisodePlayerControls then gets the video view, playback speed,
 * sleep timer and chapter image wiring. onCreateView resolves the episode and builds the controls.
 * onResume resolves it again, registers with PodcastPlayer and, when a download exists, with
 * PodcastDownloadManager, and refreshes the views. onPause unregisters and saves the episode, and
 * observer updates reach the views through update on the UI thread.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.welbelia.podcastpicker.databinding.FragmentEpisodePlayerBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.podcastpicker.model.SleepTimer;
import com.welbelia.podcastpicker.model.SpecializedSettings;
import com.welbelia.podcastpicker.model.State;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives player, episode and download notifications as an Observer and progress callbacks
 * through IPlayProgress. The podcast and podcastEpisode fields it reads and replaces come from
 * EpisodeBaseFragment.
 */
public class EpisodePlayerFragment extends EpisodeBaseFragment implements Observer, IPlayProgress {
    private static final String TAG = "EpisodePlayerFragment";
    private FragmentEpisodePlayerBinding binding;

    private Settings settings;
    /**
     * Set in onResume when the download manager holds a download for this episode. When it is
     * non-null the fragment has registered as a download observer, and onPause relies on that to
     * decide whether to unregister.
     */
    private PodcastDownload currentDownload;
    private EpisodePlayerControls playerControls;
    /**
     * The chapter image URL last requested in chapterChanged. onResume resets it to an empty
     * string so that the next chapter with an image is loaded again.
     */
    private String lastImageUrl;
    /**
     * Resolved in updatePodcastEpisode and possibly overridden in onResume. It can be null when
     * the podcast playlist could not be prepared because no podcast was found.
     */
    private String playlistGUID;
    /**
     * Holds the previous value passed to setUserVisibleHint, so that only real changes trigger
     * work. playBackStarted also checks it before opening the episode activity.
     */
    private boolean lastUserVisibilityHint = false;
    /**
     * The theme's window background, resolved in onCreate and restored when the full-screen
     * landscape controls are shown again.
     */
    private int defaultBackgroundColor;

    public EpisodePlayerFragment() {
        super();
    }

    /**
     * Marks the shown episode as last viewed, because the fragment inside EpisodeActivity resolves
     * its episode from the lastViewed IDs in updatePodcastEpisode.
     */
    private void gotoEpisodeActivity() {
        State state = DataModel.getDataModel().getState();
        state.lastViewedPodcastEpisodeID = podcastEpisode.getId();
        state.lastViewedPodcastID = podcastEpisode.podcastID;
        // The playing playlist becomes the last viewed one, and state is saved before the episode
        // activity starts reading it.
        state.lastViewedPlaylistGUID = state.currentlyPlayingPlaylistGUID;
        state.save();

        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "gotoEpisodeActivity()");
            FileLog.i(TAG, "state.currentlyPlayingPlaylistGUID = " + state.currentlyPlayingPlaylistGUID);
        }

        // startedEpisodeActivity keeps repeated taps or callbacks from opening the episode
        // activity twice. onResume clears it when the user comes back.
        if (!startedEpisodeActivity) {
            startedEpisodeActivity = true;
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, EpisodeActivity.class);
                activity.startActivityForResult(intent, PodcastPickerApp.SHOW_EPISODE_ACTIVITY);
            }
        }
    }

    /**
     * Attached only when hosted by the main activity, to the logo, episode name and description.
     */
    private final View.OnClickListener gotoEpisodeActivityListener = view -> gotoEpisodeActivity();
    private boolean startedEpisodeActivity = false;

    /**
     * Builds the controls and wires every view listener. It runs from initViews when a podcast was
     * found, or from onResume when the controls are still missing. updateSettings must follow
     * construction because it pushes skip offsets into playerControls. Listeners that read
     * settings assume updateSettings found per-podcast settings.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initPlayerControls() {
        playerControls = new EpisodePlayerControls(binding.player, this);
        Activity activity = getActivity();
        if (activity != null) {
            playerControls.initViews(activity, podcast, podcastEpisode, this);
            playerControls.setPlaylistGUID(playlistGUID);
        }
        updateSettings();

        if (podcastEpisode != null) {
            playerControls.updatePlayProgress(podcastEpisode);
            updateEpisodeInfo();
        }

        binding.videoView.setOnPreparedListener(player -> {
            // The stored position is in whole seconds and seekTo takes milliseconds. A position of
            // 75 seeks to 75000 ms, and a position of 0 is turned into 1, so playback starts at
            // 1000 ms.
            int position = podcastEpisode.currentPosition;
            if (position == 0)
                position = 1;
            binding.videoView.seekTo(position * 1000);

            if (settings.getAutoPlay() || podcastEpisode.isPlaying) {
                binding.videoView.start();
            }

            // VideoView reports milliseconds and integer division truncates, so 125400 ms is
            // stored as a duration of 125.
            podcastEpisode.duration = binding.videoView.getDuration() / 1000;
            playerControls.updatePlayProgress(podcastEpisode);
            PodcastPlayer.getInstance(getContext()).setVideoPrepared();
        });

        // At the end of a video the progress timer stops, the episode is marked played with its
        // position reset to 0 and saved, and then the player is told that playback stopped,
        // passing true.
        binding.videoView.setOnCompletionListener(player -> {
            PodcastPlayer.getInstance(getContext()).stopUpdatePlayProgressTimer();
            podcastEpisode.isPlaying = false;
            podcastEpisode.currentPosition = 0;
            podcastEpisode.played = true;
            podcastEpisode.save();
            binding.videoView.seekTo(0);
            Context context = getContext();
            if (context != null)
                PodcastPlayer.getInstance(context).onMediaPlayerStopped(context, true);
        });

        // Only a touch-down outside the main activity is consumed; every other event, and every
        // event in the main activity, returns false so normal handling goes on.
        binding.videoView.setOnTouchListener((view, motionEvent) -> {
            int action = motionEvent.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && !isInMainActivity()) {
                if (activity != null) {
                    Window window = activity.getWindow();
                    // Whether the window is full screen is taken from its layout flags. In full
                    // screen only landscape taps act, toggling the controls. Otherwise a tap opens
                    // the full-screen video activity.
                    boolean fullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                    if (fullScreen) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (binding.player.layoutPlayerControls.getVisibility() == View.VISIBLE) {
                                binding.player.layoutPlayerControls.setVisibility(View.GONE);
                                binding.layoutEpisodePlayer.setBackgroundColor(Color.BLACK);
                                // Hiding the controls also turns the background black and hides
                                // the status and navigation bars in immersive mode. The else
                                // branch undoes both and shows the controls again.
                                binding.layoutEpisodePlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                            } else {
                                binding.layoutEpisodePlayer.setBackgroundColor(defaultBackgroundColor);
                                binding.layoutEpisodePlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                                binding.player.layoutPlayerControls.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Full screen opens only for a downloaded file, and a playing episode is
                        // paused first so the new activity can take over.
                        if (podcastEpisode.mediaFileAvailable) {
                            if (podcastEpisode.isPlaying) {
                                Context context = getContext();
                                if (context != null)
                                    PodcastPlayer.getInstance(context).pause(context, podcastEpisode);
                            }
                            Intent intent = new Intent(activity.getApplicationContext(), FullScreenVideoPlayerActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                return true;
            }
            return false;
        });

        // Cycles to the next entry of the playback_speed_values array and wraps to the first. The
        // loop leaves i one past the matching index, or at the array length if nothing matches.
        // With values 0.5, 1 and 1.5 and a current speed of 1, i becomes 2 and the speed becomes
        // 1.5. A current speed of 1.5 gives i equal to 3, so the index wraps to 0 and the speed
        // becomes 0.5. A speed that is not in the list, compared by exact float equality, also
        // falls back to the first entry.
        binding.layoutPlaybackSpeed.setOnClickListener(view -> {
            String[] speedValues = getResources().getStringArray(R.array.playback_speed_values);
            float playbackSpeed = settings.getPlaybackSpeed();
            int i = 0;
            for (String speedStr : speedValues) {
                if (Helpers.getInstance().floatFromString(speedStr) == playbackSpeed) {
                    i++;
                    break;
                }
                else
                    i++;
            }
            int idx = i == speedValues.length ? 0 : i;
            playbackSpeed = Helpers.getInstance().floatFromString(speedValues[idx]);
            settings.setPlaybackSpeed(playbackSpeed);
            settings.save();
            updatePlaybackSpeed();
        });

        binding.layoutSleepTimer.setOnClickListener(view -> {
            gotoSleepTimerPage();
        });

        binding.chapterImage.setOnClickListener(view -> {
            showChapterImageFullScreen();
        });

        // A local file path is set only when the media file was downloaded; nothing is set for
        // streamed or missing files here.
        if (podcastEpisode != null && podcastEpisode.mediaFileAvailable) {
            binding.videoView.setVideoPath(podcastEpisode.localMediaFilePath);
        }

        if (isInMainActivity()) {
            binding.imageEpisodeLogo.setOnClickListener(gotoEpisodeActivityListener);
            binding.textAudioEpisodeName.setOnClickListener(gotoEpisodeActivityListener);
            binding.textEpisodeDescription.setOnClickListener(gotoEpisodeActivityListener);
        }

        // In a full-screen window the video title and the playlist label are hidden to leave room
        // for the video.
        if (activity != null) {
            Window window = activity.getWindow();
            boolean fullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if (fullScreen) {
                binding.textVideoEpisodeName.setVisibility(View.GONE);
                binding.player.textPlaylist.setVisibility(View.GONE);
            }
        }

        // The player gets the video view before playback starts, so a video episode can render
        // into it. Playback starts if auto-play is on or the episode is already flagged as
        // playing.
        if (podcastEpisode != null && podcastEpisode.mediaFileAvailable) {
            if (settings.getAutoPlay() || podcastEpisode.isPlaying) {
                PodcastPlayer.getInstance(getContext()).setVideoView(binding.videoView);
                 playerControls.doStartPlayback(activity, podcast, podcastEpisode);
            }
        }

        Typeface symbolFont = DataModel.getDataModel().getSymbolFont();
        binding.textSleepTimerSymbol.setTypeface(symbolFont);
        binding.textSleepTimerSymbol.setText(R.string.timer_symbol);
        updateSleepTimerFields();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * its posted runs touch views on that thread.
     */
    private final Handler updateSleepTimerMinutesHandler = new Handler();

    /**
     * Refreshes the minutes-left label every second and reposts itself while the timer is active.
     * Once the timer is inactive the label is cleared and the task stops, because it no longer
     * reposts.
     */
    private final Runnable updateSleepTimerMinutesTaskSec = new Runnable() {
        @Override
        public void run() {
            SleepTimer sleepTimer = SleepTimer.getInstance();
            if (sleepTimer.isActive()) {
                binding.textSleepTimerMinutes.setText(
                        String.format(
                                Locale.getDefault(),
                                "%d min",
                                sleepTimer.minutesLeft()
                ));
                updateSleepTimerMinutesHandler.postDelayed(this, 1000);
            }
            else {
                binding.textSleepTimerMinutes.setText("");
            }
        }
    };

    /**
     * Schedules the first run one second later; the label was already set by the caller.
     */
    private void startUpdateSleepTimerMinutesTimer() {
        SleepTimer sleepTimer = SleepTimer.getInstance();
        if (sleepTimer.isActive()) {
            if (PodcastPickerApp.DO_LOG) {  FileLog.d(TAG, "startUpdateSleepTimerMinutesTimer");   }
            updateSleepTimerMinutesHandler.postDelayed(updateSleepTimerMinutesTaskSec, 1000);
        }
    }

    private void stopStreaming() {
        // Playback stops, clearing the flag is saved, and the menu is removed since it is offered
        // for streaming episodes.
        Context context = getContext();
        // Playback is paused only when the player reports this episode as playing; otherwise only
        // the streaming flag is cleared.
        if (context != null && PodcastPlayer.getInstance(context).isPlaying(podcastEpisode))
            PodcastPlayer.getInstance(context).pause(context, podcastEpisode);
        podcastEpisode.isStreaming = false;
        podcastEpisode.save();
        setHasOptionsMenu(false);
        updateLayoutVisibility();
    }

    /**
     * Only logs when the timer is inactive; the repeating task ends on its own by not reposting.
     */
    private void stopUpdateSleepTimerMinutesTimer() {
        SleepTimer sleepTimer = SleepTimer.getInstance();
        if (!sleepTimer.isActive()) {
            if (PodcastPickerApp.DO_LOG) {
                FileLog.d(TAG, "stopUpdateSleepTimerMinutesTimer");

            }
        }
    }

    /**
     * Fills the audio or video part of the layout for the current episode and updates the stream
     * button and playlist label. It returns early before onCreateView has created the binding.
     */
    private void updateEpisodeInfo() {
        if (PodcastPickerApp.DO_LOG) {   FileLog.d(TAG, "updateEpisodeInfo");    }
        if (binding == null)
            return;

        DataModel dataModel = DataModel.getDataModel();
        if (podcastEpisode.isAudio()) {
            // The playback speed control is offered only on API level 24 (N) and newer; on older
            // devices its row stays hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.layoutPlaybackSpeed.setVisibility(View.VISIBLE);
                updatePlaybackSpeed();
            } else {
                binding.layoutPlaybackSpeed.setVisibility(View.GONE);
            }
            // layoutLogo is a nullable binding field, so the view exists only in some layout
            // configurations and must be checked.
            if (binding.layoutLogo != null)
                binding.layoutLogo.setVisibility(View.VISIBLE);
            binding.layoutAudioEpisode.setVisibility(View.VISIBLE);
            binding.layoutVideoEpisode.setVisibility(View.GONE);
            binding.textAudioEpisodeName.setText(podcastEpisode.name);
            Activity activity = getActivity();
            if (activity != null)
                Helpers.getInstance().loadWebView(activity, binding.textEpisodeDescription, podcastEpisode.getDescription());
            // The image source is the episode's own logo, then the podcast's logo, and no image at
            // all when both are null or empty.
            String imageUrl = null;
            if (podcastEpisode.logoUrl != null && podcastEpisode.logoUrl.length() > 0)
                imageUrl = podcastEpisode.logoUrl;
            else if (podcast != null && podcast.logoUrl != null && podcast.logoUrl.length() > 0)
                imageUrl = podcast.logoUrl;
            if (imageUrl != null && activity != null) {
                String finalImageUrl = imageUrl;
                dataModel.readImage(imageUrl,ImageCache.IMAGE_SIZE_BIG, binding.imageEpisodeLogo, podcast.getId(),
                        (image, fromCache) -> UIHelpers.setImage(activity, binding.imageEpisodeLogo,finalImageUrl, ImageCache.IMAGE_SIZE_SMALL, image, fromCache));
            }
        }
        else {
            if (binding.layoutLogo != null)
                binding.layoutLogo.setVisibility(View.GONE);
            binding.layoutAudioEpisode.setVisibility(View.GONE);
            binding.layoutVideoEpisode.setVisibility(View.VISIBLE);
            binding.textVideoEpisodeName.setText(podcastEpisode.name);
        }

        playerControls.updateStreamButton(podcastEpisode);

        // The explicitly resolved playlist wins, and the playlist containing the episode is the
        // fallback. Empty playlists are not shown. The built-in podcast playlist is labelled with
        // the podcast's name.
        PlaylistManager playlistManager = PlaylistManager.getInstance();
        Playlist playlist = playlistManager.get(playlistGUID);
        if (playlist == null)
            playlist = playlistManager.get(podcastEpisode);
        if (playlist != null && playlist.size() > 0) {
            if (playlist.guid.equals(Playlist.GUID_PODCAST_PLAYLIST))
                playlist.name = podcast.name;
            playerControls.updatePlaylist(playlist);
        }
    }

    /**
     * Shows the speed and pushes it to the media service. When settings are still null it falls
     * back to a speed of 1.0.
     */
    private void updatePlaybackSpeed() {
        float playbackSpeed = 1.0f;
        if (settings != null)
            playbackSpeed = settings.getPlaybackSpeed();

        // The label is the formatted speed followed by an x.
        String playbackSpeedStr = Helpers.getInstance().formatFloatNoTrailingZeros(playbackSpeed);
        binding.textPlaybackSpeed.setText(String.format("%sx",playbackSpeedStr));

        MediaPlayerService mediaPlayerService = MediaPlayerService.getInstance();
        // The running service is updated only when it is playing this very episode, so the speed
        // shown for another episode doesn't change current playback.
        if (mediaPlayerService != null && mediaPlayerService.isPlaying(podcastEpisode))
            mediaPlayerService.updatePlaybackSpeed();
    }


    /**
     * Loads the per-podcast settings and passes their skip offsets to the controls. When podcast
     * is null, settings keeps whatever value it had before.
     */
    private void updateSettings() {
        if (podcast != null) {
            SpecializedSettings podcastSettings = DataModel.getDataModel().getPodcastSettings(podcast.getId());
            settings = podcastSettings;
            if (podcastSettings != null) {
                playerControls.updateSkipOffsets(podcastSettings);
            }
        }
    }

    /**
     * Sets the label right away and starts the one-second refresh when a sleep timer is active;
     * otherwise the label is cleared.
     */
    private void updateSleepTimerFields() {
        SleepTimer sleepTimer = SleepTimer.getInstance();
        if (sleepTimer.isActive()) {
            binding.textSleepTimerMinutes.setText(
                    String.format(
                            Locale.getDefault(),
                            "%d min",
                            sleepTimer.minutesLeft()
                    ));
            startUpdateSleepTimerMinutesTimer();
        }
        else {
            binding.textSleepTimerMinutes.setText("");
            stopUpdateSleepTimerMinutesTimer();
        }
    }

    /**
     * Shows a chapter's image in place of the episode description. Chapters without an image, and
     * a null chapter, restore the description.
     */
    @Override
    public void chapterChanged(@Nullable Chapter chapter) {
        if (chapter != null && chapter.imageUrl != null && chapter.imageUrl.length() > 0) {
            FileLog.i(TAG, "ChapterImage: " + chapter.imageUrl);
            // While an image is already visible, a repeated URL or a null lastImageUrl skips the
            // reload. After onResume lastImageUrl is an empty string, so the first chapter image
            // loads.
            if (binding.chapterImage.getVisibility() == View.VISIBLE) {
                if (lastImageUrl == null || chapter.imageUrl.equals(lastImageUrl))
                    return;
            }
            lastImageUrl = chapter.imageUrl;
            DataModel dataModel = DataModel.getDataModel();
            // The image is read only when a bitmap of original size is already cached. Otherwise
            // nothing changes and the view keeps its current state.
            if (dataModel.hasBitmap(chapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL)) {
                dataModel.readImage(chapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, binding.chapterImage, podcast.getId(),
                        (image, fromCache) -> {
                            Activity activity = getActivity();
                            if (activity != null) {
                                // The read callback may arrive off the main thread, so view
                                // changes are posted to the UI thread. The description is hidden
                                // only when an image came back or was found in the cache.
                                activity.runOnUiThread(new Thread(() -> {
                                    UIHelpers.setImage(getActivity(), binding.chapterImage, chapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, image, fromCache);
                                    if (image != null || fromCache) {
                                        binding.chapterImage.setVisibility(View.VISIBLE);
                                        binding.textEpisodeDescription.setVisibility(View.GONE);
                                        FileLog.i(TAG, "ChapterImage updated");
                                    }
                                }));
                            }
                        });
            }
        }
        else {
            binding.chapterImage.setVisibility(View.GONE);
            binding.textEpisodeDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delegates to the controls, which need a live FragmentActivity, so the request is dropped
     * when the fragment is detached.
     */
    void doDownload() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            playerControls.doDownload(activity, podcastEpisode, this);
        }
    }

    void gotoSleepTimerPage() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context.getApplicationContext(), SleepTimerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Resolves the episode first, because whether a podcast was found decides if the controls are
     * built at all. Without a podcast the whole player is hidden and playerControls stays null
     * until onResume builds it.
     */
    protected void initViews () {
        if (PodcastPickerApp.DO_LOG) {   FileLog.d(TAG, "initViews()");   }
        updatePodcastEpisode();
        if (podcast == null)
            binding.layoutEpisodePlayer.setVisibility(View.GONE);
        else {
            binding.layoutEpisodePlayer.setVisibility(View.VISIBLE);
            initPlayerControls();
        }
        if (PodcastPickerApp.DO_LOG)  FileLog.d(TAG, "initViews() - done");
    }

    /**
     * Offers an options menu only when the host's class is exactly MainActivity, which excludes
     * subclasses. It also records the theme's window background color for later restoring.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "onCreate()");
        }

        Context activity = getActivity();
        if (activity != null) {
            setHasOptionsMenu(activity.getClass() == MainActivity.class);
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            defaultBackgroundColor = typedValue.data;
        }
    }

    /**
     * A streaming episode gets the episode menu, and other episodes get the compact main menu.
     * Nothing is inflated when no episode is resolved.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (podcastEpisode != null) {
            inflater.inflate(podcastEpisode.isStreaming ? R.menu.menu_episode : R.menu.menu_main_compact, menu);
        }
    }

    /**
     * The binding must exist before initViews, which writes into its views; the root of that
     * binding becomes the fragment's view.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "onCreateView()");
        }

        super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentEpisodePlayerBinding.inflate(inflater, container, false);

        initViews();
        return binding.getRoot();
    }

    /**
     * Handles the about, privacy, settings, FAQ and stop-streaming items. Unknown items, and any
     * item while detached, go to the superclass.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getActivity();
        if (context != null) {
            switch (item.getItemId()) {
                case R.id.action_about:
                    Intent intent = new Intent(context.getApplicationContext(), AboutActivity.class);
                    startActivity(intent);
                    return true;

                // The privacy item reuses the about screen and passes tab_idx 1 to pick the tab it
                // opens on.
                case R.id.action_privacy:
                    intent = new Intent(context, AboutActivity.class);
                    intent.putExtra("tab_idx", 1);
                    startActivity(intent);
                    return true;

                case R.id.action_settings:
                    intent = new Intent(context.getApplicationContext(), SettingsGlobalActivity.class);
                    startActivity(intent);
                    return true;

                // The FAQ address comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for it.
                case R.id.action_faq:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url))));
                    return true;

                case R.id.action_stop_streaming:
                    stopStreaming();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters from the player so a paused fragment gets no progress or state callbacks. The
     * download observer is removed only when onResume registered it. Episode changes are saved
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();
        PodcastPlayer.getInstance(getContext()).deleteObserver(this);
        PodcastPlayer.getInstance(getContext()).setPlayProgressHandler(null);
        if (currentDownload != null)
            PodcastDownloadManager.getInstance().deleteObserver(this);
        if (podcastEpisode != null)
            podcastEpisode.save();
        stopUpdateSleepTimerMinutesTimer();
    }

    /**
     * Rebuilds the controls if initViews skipped them, then resolves the episode again before
     * registering. The player's video view, observer and progress handler all point to this
     * fragment until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "onResume");
        }
        if (playerControls == null)
            initPlayerControls();
        if (playerControls != null)
            playerControls.onResume();

        // Resetting these lets a chapter image load again and lets a new playback start open the
        // episode activity again.
        lastImageUrl = "";
        startedEpisodeActivity = false;
        updatePodcastEpisode();
        updateSettings();
        PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(getContext());
        podcastPlayer.setVideoView(binding.videoView);
        podcastPlayer.addObserver(this);
        podcastPlayer.setPlayProgressHandler(this);

        if (podcastEpisode != null) {
            currentDownload = PodcastDownloadManager.getInstance().getPodcastDownload(podcastEpisode);
            if (currentDownload != null)
                PodcastDownloadManager.getInstance().addObserver(this);
            else if (podcastEpisode.isDownloading){
                podcastEpisode.isDownloading = false;
                if (podcastEpisode.localMediaFilePath != null)
                    podcastEpisode.mediaFileAvailable = true;
            }

            DataModel dataModel = DataModel.getDataModel();
            State state = dataModel.getState();

            // When the shown episode is the one the player is playing, the playlist being played
            // takes priority. An empty GUID falls back to the podcast's own playlist.
            if (podcastEpisode.isPlaying) {
                if (state.currentlyPlayingPodcastEpisodeID == podcastEpisode.getId()) {
                    playlistGUID = state.currentlyPlayingPlaylistGUID;
                    if (playlistGUID.isEmpty())
                        playlistGUID = Playlist.GUID_PODCAST_PLAYLIST;
                    playerControls.setPlaylistGUID(playlistGUID);
                    if (PodcastPickerApp.DO_LOG)
                        FileLog.d(TAG, "playlistGUID: " + playlistGUID);
                }
            }
            updateEpisodeInfo();
            playerControls.updatePlayProgress(podcastEpisode);
            playerControls.updatePlayState(getContext(), podcastEpisode);
        }

        updateSleepTimerFields();
        updateLayoutVisibility();
    }

    /**
     * Pauses only a downloaded episode that is playing; streaming playback is left alone here.
     */
    void pausePlayback() {
        if (podcastEpisode.mediaFileAvailable && podcastEpisode.isPlaying) {
            Context context = getContext();
            if (context != null)
                PodcastPlayer.getInstance(context).pause(context, podcastEpisode);
        }
    }

    /**
     * Playback start opens the episode activity only while the fragment is visible to the user and
     * has not opened it yet. A streaming episode also gets its options menu.
     */
    @Override
    public void playBackStarted() {
        if (lastUserVisibilityHint && !startedEpisodeActivity) {
            if (podcastEpisode.isStreaming)
                setHasOptionsMenu(true);
            Activity activity = getActivity();
            if (activity != null) {
                startedEpisodeActivity = true;
                Intent intent = new Intent(activity, EpisodeActivity.class);
                activity.startActivityForResult(intent, PodcastPickerApp.SHOW_EPISODE_ACTIVITY);
            }
        }
    }

    /**
     * Progress refreshes are skipped while the controls report active progress tracking. The play
     * button is redrawn only when updatePlayState reports a change.
     */
    @Override
    public void progressChanged() {
        if (!playerControls.isProgressTrackingActive()) {
            if (podcastEpisode == null)
                updatePodcastEpisode();
            playerControls.updatePlayProgress(podcastEpisode);
            boolean stateChanged = playerControls.updatePlayState(getContext(), podcastEpisode);
            if (stateChanged)
                playerControls.updatePlayButton(getContext(), podcastEpisode);
        }
    }

    /**
     * Acts only when visibility actually changes. In the main activity a playing episode opens the
     * episode activity once. In every other case the episode is resolved again and the views are
     * refreshed. The new hint is stored last so the next call compares against it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser != lastUserVisibilityHint) {
            if (isInMainActivity() && podcastEpisode != null && podcastEpisode.isPlaying && !startedEpisodeActivity) {
                startedEpisodeActivity = true;
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, EpisodeActivity.class);
                    activity.startActivityForResult(intent, PodcastPickerApp.SHOW_EPISODE_ACTIVITY);
                }
            } else {
                updatePodcastEpisode();
                if (podcastEpisode != null) {
                    updateEpisodeInfo();
                    playerControls.updatePlayProgress(podcastEpisode);
                }
            }
        }

        lastUserVisibilityHint = isVisibleToUser;
    }

    /**
     * Opens the current chapter's image full screen with its URL, title and podcast ID, asking
     * that activity to keep progress updated. Chapters without an image do nothing.
     */
    void showChapterImageFullScreen() {
        Chapter chapter = podcastEpisode.getCurrentChapter();
        if (chapter.imageUrl != null && chapter.imageUrl.length() > 0) {
            Intent intent = new Intent(getActivity(), ChapterImageActivity.class);
            intent.putExtra("imageUrl", chapter.imageUrl);
            intent.putExtra("title", chapter.title);
            intent.putExtra("podcastId", podcast.getId());
            intent.putExtra("mustUpdateProgress", true);
            startActivity(intent);
        }
    }

    /**
     * Dispatches on the exact runtime class of the argument, so subclasses match no branch. A
     * download updates download progress, and an episode replaces the current episode and podcast
     * and refreshes everything. A PodcastPlayer only refreshes the play button and progress. All
     * work is posted to the UI thread because notifications may come from other threads.
     */
    @Override
    public void update(Observable o, Object arg) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {

                final Context context = getContext();
                if (arg.getClass() == PodcastDownload.class) {
                    PodcastDownload download = (PodcastDownload) arg;
                    playerControls.updateDownloadProgress(activity, download, podcastEpisode, this);
                }
                else if (arg.getClass() == PodcastEpisode.class) {
                    podcastEpisode = (PodcastEpisode) arg;
                    podcast = DataModel.getDataModel().getPodcast(podcastEpisode.podcastID);
                    playerControls.setCurrentPlayerPodcast(podcast);
                    playerControls.setCurrentPlayerPodcastEpisode(podcastEpisode);
                    playerControls.updatePlayButton(context, podcastEpisode);
                    playerControls.updatePlayProgress(podcastEpisode);
                    updateEpisodeInfo();
                    updateSettings();
                    // Outside the main activity the episode activity also refreshes its pager so
                    // the pages follow the new episode.
                    if (!isInMainActivity() && activity instanceof EpisodeActivity episodeActivity)
                        episodeActivity.refreshViewPager();
                }
                else if (arg.getClass() == PodcastPlayer.class) {
                    playerControls.updatePlayButton(context, podcastEpisode);
                    playerControls.updatePlayProgress(podcastEpisode);
                }
            });
        }
    }

    /**
     * Without an episode both episode layouts are hidden, and the controls then adjust their own
     * parts for the same episode.
     */
    void updateLayoutVisibility() {
        if (podcastEpisode == null) {
            binding.layoutAudioEpisode.setVisibility(View.GONE);
            binding.layoutVideoEpisode.setVisibility(View.GONE);
        }
        playerControls.updateLayoutVisibility(getContext(), podcastEpisode);
    }

    /**
     * Ensure that the podcast episode is valid in the hosting activity
     */
    @Override
    void updatePodcastEpisode() {
        // Resolves which podcast, episode and playlist to show and updates the controls when they
        // exist. It returns without changes while the fragment is detached.
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "updatePodcastEpisode");
        }
        Context activity = getActivity();
        if (activity == null)
            return;

        DataModel dataModel = DataModel.getDataModel();
        State state = dataModel.getState();

        boolean isMainActivity = isInMainActivity();
        // The main activity follows what is currently playing, and other hosts follow what was
        // last viewed through gotoEpisodeActivity.
        long podcastID = isMainActivity ?  state.currentlyPlayingPodcastID : state.lastViewedPodcastID;
        long episodeID = isMainActivity ? state.currentlyPlayingPodcastEpisodeID : state.lastViewedPodcastEpisodeID;
        if (isMainActivity)
            playlistGUID = state.currentlyPlayingPlaylistGUID;
        else
            playlistGUID = state.lastViewedPlaylistGUID;

        // An ID of -1 means no podcast. In that case, and when the podcast is unknown,
        // podcastEpisode keeps its previous value.
        if (podcastID != -1) {
            podcast = dataModel.getPodcast(podcastID);
            if (podcast != null) {
                podcastEpisode = podcast.getPodcastEpisode(episodeID);
                if (playerControls != null) {
                    playerControls.setCurrentPlayerPodcast(podcast);
                    playerControls.setCurrentPlayerPodcastEpisode(podcastEpisode);
                }
            }
        }

        if (podcastEpisode != null) {
            boolean useDefaultPodcastPlaylist;
            // A playing episode uses the playlist being played, and any other episode uses the
            // playlist queued to play next.
            String playlistGuidToUse = podcastEpisode.isPlaying
                    ? state.currentlyPlayingPlaylistGUID
                    : state.nextPlayingPlaylistGUID;
            useDefaultPodcastPlaylist = playlistGuidToUse.equals(Playlist.GUID_PODCAST_PLAYLIST);
            if (!useDefaultPodcastPlaylist) {
                if (PodcastPickerApp.DO_LOG) {
                    FileLog.d(TAG, "not using podcast playlist");
                }
                PlaylistManager playlistManager = PlaylistManager.getInstance();
                Playlist currentPlaylistPlaylist = playlistManager.get(playlistGuidToUse);
                if (currentPlaylistPlaylist != null) {
                    // If the chosen playlist doesn't contain the episode, the playlist's current
                    // episode is shown instead. The podcast is switched along with it only when
                    // the controls exist.
                    if (!currentPlaylistPlaylist.hasEpisode(podcastEpisode)) {
                        podcastEpisode = currentPlaylistPlaylist.getCurrentEpisode();
                        if (playerControls != null) {
                            podcast = dataModel.getPodcast(podcastEpisode.podcastID);
                            playerControls.setCurrentPlayerPodcast(podcast);
                            playerControls.setCurrentPlayerPodcastEpisode(podcastEpisode);
                        }
                    }
                    if (PodcastPickerApp.DO_LOG)
                        FileLog.d(TAG, "currentPlaylistPlaylist: " + currentPlaylistPlaylist.name);
                } else {
                    if (PodcastPickerApp.DO_LOG)
                        FileLog.d(TAG, "no currentPlaylistPlaylist");
                }
                // Falls back to the podcast's own playlist when the chosen playlist is missing or
                // still lacks the episode.
                useDefaultPodcastPlaylist = currentPlaylistPlaylist == null || !currentPlaylistPlaylist.hasEpisode(podcastEpisode);
                if (PodcastPickerApp.DO_LOG)
                    FileLog.d(TAG, "using podcast playlist: " + useDefaultPodcastPlaylist);
            }
            if (useDefaultPodcastPlaylist)
                playlistGUID = podcast != null ? podcast.preparePodcastPlaylist(podcastEpisode) : null;
            else
                playlistGUID = playlistGuidToUse;
            if (PodcastPickerApp.DO_LOG) {
                FileLog.d( TAG, "updatePodcastEpisode( )");
                FileLog.d(TAG, "this.playlistGUID = " + playlistGUID);
            }
        }

        if (playerControls != null)
            playerControls.setPlaylistGUID(playlistGUID);

        // While the player is playing this episode, the player's own episode and podcast objects
        // replace the looked-up ones, so both share the same state.
        if (podcastEpisode != null) {
            PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(activity.getApplicationContext());
            if (podcastPlayer != null && podcastPlayer.isPlaying(podcastEpisode)) {
                podcastEpisode = podcastPlayer.getCurrentEpisode();
                podcast = podcastPlayer.getCurrentPodcast();
                if (playerControls != null) {
                    playerControls.setCurrentPlayerPodcast(podcast);
                    playerControls.setCurrentPlayerPodcastEpisode(podcastEpisode);
                }
                if (PodcastPickerApp.DO_LOG)
                    FileLog.d(TAG, "using episode object from player");
            }
            if (playlistGUID != null) {
                PlaylistManager playlistManager = PlaylistManager.getInstance();
                Playlist playlist = playlistManager.get(playlistGUID);
                if (playlist != null && podcastEpisode != null) {
                    // The current-episode key joins the podcast ID and the episode ID with a bar,
                    // so podcast 12, episode 345 is stored as 12|345 and saved.
                    playlist.currentEpisodeGUID = podcastEpisode.podcastID + "|" + podcastEpisode.getId();
                    playlist.save();
                }
            }
            if (podcastEpisode != null && podcastEpisode.isStreaming)
                setHasOptionsMenu(true);
        }
        if (podcastEpisode == null) {
            FileLog.i(TAG, "EpisodePlayerFragment::updatePodcastEpisode - no episode");
        }
    }
}
