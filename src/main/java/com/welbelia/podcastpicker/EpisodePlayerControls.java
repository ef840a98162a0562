package com.welbelia.podcastpicker;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.welbelia.podcastpicker.databinding.PlayerBinding;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.SpecializedSettings;
import com.welbelia.podcastpicker.model.State;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Controller of the player layout in EpisodePlayerFragment: play/pause, go to start and end, skip
 * back and forward, the seek bar with position and duration, the current chapter, the playlist
 * line, and for an episode without a media file the download, stream and cancel controls with the
 * download progress. Positions and durations are in seconds.
 */
class EpisodePlayerControls {
    private final PlayerBinding binding;
    private final EpisodePlayerFragment fragment;
    private Podcast currentPodcast;
    private PodcastEpisode currentEpisode;
    private String playlistGUID;
    private int skipBackOffset;
    private int skipForwardOffset;
    // True while the user drags the seek bar; the fragment then skips its progress updates.
    private boolean progressTrackingActive = false;
    private boolean lastPlayState = false;
    private Chapter lastChapter;
    private boolean chapterReported = false;

    EpisodePlayerControls(PlayerBinding binding, EpisodePlayerFragment fragment) {
        this.binding = binding;
        this.fragment = fragment;
    }

    void initViews(Activity activity, Podcast podcast, PodcastEpisode episode, EpisodePlayerFragment fragment) {
        currentPodcast = podcast;
        currentEpisode = episode;

        // The transport buttons show glyphs of the symbol font, as the player notification does.
        Typeface symbolFont = DataModel.getDataModel().getSymbolFont();
        for (Button button : new Button[] {binding.buttonGotoStart, binding.buttonSkipBack, binding.buttonPlay, binding.buttonSkipForward, binding.buttonGotoEnd})
            button.setTypeface(symbolFont);

        binding.buttonPlay.setOnClickListener(view -> togglePlayback(view.getContext()));
        View.OnClickListener seekListener = view -> {
            if (currentEpisode == null)
                return;
            PodcastPlayer player = PodcastPlayer.getInstance(view.getContext());
            if (view == binding.buttonGotoStart)
                player.gotoStart(currentEpisode);
            else if (view == binding.buttonGotoEnd)
                player.gotoEnd(currentEpisode);
            else if (view == binding.buttonSkipBack)
                player.skipOffset(currentEpisode, -skipBackOffset);
            else
                player.skipOffset(currentEpisode, skipForwardOffset);
            seekDone();
        };
        binding.buttonGotoStart.setOnClickListener(seekListener);
        binding.buttonGotoEnd.setOnClickListener(seekListener);
        binding.buttonSkipBack.setOnClickListener(seekListener);
        binding.buttonSkipForward.setOnClickListener(seekListener);

        binding.seekBarPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    binding.textCurrentPosition.setText(Helpers.getInstance().formatTimePeriod(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressTrackingActive = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTrackingActive = false;
                if (currentEpisode != null) {
                    PodcastPlayer.getInstance(seekBar.getContext()).gotoOffset(currentEpisode, seekBar.getProgress());
                    seekDone();
                }
            }
        });

        // The download path is the fragment's, which comes back to doDownload below.
        binding.buttonDownload.setOnClickListener(view -> this.fragment.doDownload());
        binding.buttonStream.setOnClickListener(view -> startStreaming());
        binding.buttonCancel.setOnClickListener(view -> cancelDownload(view.getContext()));

        updatePlayButton(activity, episode);
        updateLayoutVisibility(activity, episode);
    }

    private void seekDone() {
        // The position is stored right away, as a tap on a chapter does.
        currentEpisode.save();
        updatePlayProgress(currentEpisode);
    }

    private void togglePlayback(Context context) {
        if (currentEpisode == null)
            return;
        PodcastPlayer player = PodcastPlayer.getInstance(context);
        if (player.isPlaying(currentEpisode)) {
            player.pause(context, currentEpisode);
        } else {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                doStartPlayback(activity, currentPodcast, currentEpisode);
                reportPlaybackStarted();
            }
        }
    }

    private void reportPlaybackStarted() {
        // In the main activity a started episode moves on to the episode activity.
        if (fragment.isInMainActivity())
            fragment.playBackStarted();
    }

    private void startStreaming() {
        Activity activity = fragment.getActivity();
        if (currentEpisode == null || activity == null)
            return;
        currentEpisode.isStreaming = true;
        currentEpisode.save();
        // The fragment's menu offers stop streaming for a streaming episode.
        fragment.setHasOptionsMenu(true);
        updateStreamButton(currentEpisode);
        updateLayoutVisibility(activity, currentEpisode);
        doStartPlayback(activity, currentPodcast, currentEpisode);
        reportPlaybackStarted();
    }

    private void cancelDownload(Context context) {
        if (currentEpisode == null)
            return;
        PodcastDownloadManager downloadManager = PodcastDownloadManager.getInstance();
        PodcastDownload download = downloadManager.getPodcastDownload(currentEpisode);
        currentEpisode.isDownloading = false;
        currentEpisode.save();
        downloadManager.cancelDownload(download, context.getApplicationContext());
        PlaylistManager.getInstance().updateSpecialPlaylist(Playlist.GUID_DOWNLOADING);
        updateLayoutVisibility(context, currentEpisode);
    }

    /**
     * Plays the episode from the controls' playlist, or from the podcast's own playlist when there
     * is none. PodcastPlayer plays the playlist's current episode, so the episode is made current
     * and the playlist is recorded as the playing one first.
     */
    void doStartPlayback(Activity activity, Podcast podcast, PodcastEpisode episode) {
        if (activity == null || episode == null)
            return;
        PlaylistManager playlistManager = PlaylistManager.getInstance();
        String guid = playlistGUID;
        if ((guid == null || playlistManager.get(guid) == null) && podcast != null)
            guid = podcast.preparePodcastPlaylist(episode);
        Playlist playlist = guid != null ? playlistManager.get(guid) : null;
        if (playlist == null)
            return;
        playlist.currentEpisodeGUID = episode.podcastID + "|" + episode.getId();
        playlist.save();
        State state = DataModel.getDataModel().getState();
        state.currentlyPlayingPlaylistGUID = guid;
        state.save();
        PodcastPlayer.getInstance(activity).play(activity, guid);
    }

    /**
     * Queues the episode's media file for download, as the episode lists do, with the fragment
     * observing the progress.
     */
    void doDownload(FragmentActivity activity, PodcastEpisode episode, EpisodePlayerFragment fragment) {
        if (episode == null || !Helpers.getInstance().canDownload(activity, episode))
            return;
        String fileName = UUID.randomUUID().toString() + "." + episode.getMediaFileExtension();
        PodcastDownload download = new PodcastDownload(episode.name, episode.mediaUrl, "podcast_episodes", fileName,
                episode.getId(), episode.podcastID, queued -> {
                    episode.played = false;
                    episode.isDownloading = true;
                    episode.save();
                    PlaylistManager.getInstance().updateSpecialPlaylist(Playlist.GUID_DOWNLOADING);
                }, false);
        PodcastDownloadManager downloadManager = PodcastDownloadManager.getInstance();
        downloadManager.addObserver(fragment);
        downloadManager.download(episode, download);
        updateLayoutVisibility(activity, episode);
    }

    /**
     * Shows the progress of the episode's media download; once it is finished, failed or
     * cancelled the fragment stops observing and the layout switches back.
     */
    void updateDownloadProgress(Activity activity, PodcastDownload download, PodcastEpisode episode, EpisodePlayerFragment fragment) {
        if (episode == null || download.isImageDownload || download.podcastEpisodeID != episode.getId())
            return;
        if (download.cancelled || download.status == DownloadManager.STATUS_SUCCESSFUL || download.status == DownloadManager.STATUS_FAILED) {
            PodcastDownloadManager.getInstance().deleteObserver(fragment);
            fragment.updateLayoutVisibility();
        } else {
            int percent = (int) download.progress;
            binding.downloadProgressBar.setProgress(percent);
            binding.textProgressValue.setText(String.format(Locale.getDefault(), "%d%%", percent));
            updateLayoutVisibility(activity, episode);
        }
    }

    /**
     * Player controls for a local or streaming episode, the download progress while its media is
     * downloading, otherwise the download and stream choice.
     */
    void updateLayoutVisibility(Context context, PodcastEpisode episode) {
        boolean playable = episode != null && (episode.mediaFileAvailable || episode.isStreaming);
        boolean downloading = episode != null && !playable && episode.isDownloading;
        binding.layoutPlayerControls.setVisibility(playable ? View.VISIBLE : View.GONE);
        binding.layoutDownloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        binding.layoutDownloadStream.setVisibility(episode != null && !playable && !downloading ? View.VISIBLE : View.GONE);
    }

    void updatePlayProgress(PodcastEpisode episode) {
        if (episode == null)
            return;
        Helpers helpers = Helpers.getInstance();
        binding.seekBarPlayProgress.setMax(episode.duration);
        if (!progressTrackingActive) {
            binding.seekBarPlayProgress.setProgress(episode.currentPosition);
            binding.textCurrentPosition.setText(helpers.formatTimePeriod(episode.currentPosition));
        }
        binding.textDuration.setText(helpers.formatTimePeriod(episode.duration));

        List<Chapter> chapters = episode.getChapters();
        Chapter chapter = chapters != null && !chapters.isEmpty() ? episode.getCurrentChapter() : null;
        binding.textChapter.setText(chapter != null ? chapter.title : "");
        binding.textChapter.setVisibility(chapter != null ? View.VISIBLE : View.GONE);
        // The fragment shows the chapter image, so it hears of each change of chapter.
        if (!chapterReported || chapter != lastChapter) {
            chapterReported = true;
            lastChapter = chapter;
            fragment.chapterChanged(chapter);
        }
    }

    /**
     * Returns true when the episode's playing state differs from the one last seen.
     */
    boolean updatePlayState(Context context, PodcastEpisode episode) {
        boolean playing = episode != null && PodcastPlayer.getInstance(context).isPlaying(episode);
        boolean changed = playing != lastPlayState;
        lastPlayState = playing;
        return changed;
    }

    void updatePlayButton(Context context, PodcastEpisode episode) {
        lastPlayState = episode != null && PodcastPlayer.getInstance(context).isPlaying(episode);
        binding.buttonPlay.setText(lastPlayState ? R.string.icon_pause : R.string.icon_play);
    }

    void updateStreamButton(PodcastEpisode episode) {
        boolean canStream = !episode.isStreaming && episode.mediaUrl != null && !episode.mediaUrl.isEmpty();
        binding.buttonStream.setVisibility(canStream ? View.VISIBLE : View.GONE);
    }

    void updatePlaylist(Playlist playlist) {
        // e.g. "Downloaded (3/12)"
        binding.textPlaylist.setText(String.format(Locale.getDefault(), "%s (%d/%d)", playlist.name, playlist.getCurrentIndex() + 1, playlist.size()));
    }

    /**
     * The skip buttons show their offsets next to the glyphs, as the player notification does.
     */
    void updateSkipOffsets(SpecializedSettings settings) {
        skipBackOffset = settings.getSkipBackOffset();
        skipForwardOffset = settings.getSkipForwardOffset();
        binding.buttonSkipBack.setText(String.format(Locale.getDefault(), "%d\uf04a", skipBackOffset));
        binding.buttonSkipForward.setText(String.format(Locale.getDefault(), "\uf04e%d", skipForwardOffset));
    }

    void onResume() {
        // After a pause the current chapter is reported again, so its image is shown again.
        chapterReported = false;
        updatePlayButton(binding.getRoot().getContext(), currentEpisode);
    }

    boolean isProgressTrackingActive() {
        return progressTrackingActive;
    }

    void setPlaylistGUID(String playlistGUID) {
        this.playlistGUID = playlistGUID;
    }

    void setCurrentPlayerPodcast(Podcast podcast) {
        currentPodcast = podcast;
    }

    void setCurrentPlayerPodcastEpisode(PodcastEpisode episode) {
        currentEpisode = episode;
    }
}
