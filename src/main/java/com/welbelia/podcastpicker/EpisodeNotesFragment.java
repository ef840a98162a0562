/*
 * Shows details of the last viewed episode: its name, description in a web view, duration, size
 * and publish date, plus a logo that falls back to the podcast's logo. The episode and podcast are
 * resolved from the shared State when the view is created and refreshed in onResume and
 * reloadEpisodeInfo. They are replaced when a PodcastPlayer notification carries a PodcastEpisode.
 * The fragment observes the player only between onResume and onPause, and after such a replacement
 * outside the main activity it asks EpisodeActivity to refresh its pager.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbelia.podcastpicker.databinding.FragmentEpisodeNotesBinding;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.State;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class EpisodeNotesFragment extends EpisodeBaseFragment implements Observer {
    private FragmentEpisodeNotesBinding binding;
    private final DateFormat mDateFormat;

    public EpisodeNotesFragment() {
        // The formatter is built once per fragment, using short date and time styles in the
        // default locale.
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    private void updateEpisodeInfo() {
        binding.textEpisodeName.setText(podcastEpisode.name);
        final Activity activity = getActivity();
        if (activity != null) {
            Helpers helpers = Helpers.getInstance();
            helpers.loadWebView(activity,
                    binding.textEpisodeNotes,
                    podcastEpisode.getDescription());
            // A duration of zero or less shows as a dash.
            binding.textEpisodeLength.setText(podcastEpisode.duration > 0 ? helpers.formatTimePeriod(podcastEpisode.duration) : "-");
            binding.textEpisodeSize.setText(helpers.formatBytes(podcastEpisode.length));
            // A publish date of 0 ms is treated as unset and also shows as a dash.
            String publishDate = podcastEpisode.pubDateMilliseconds != 0 ? mDateFormat.format(new Date(podcastEpisode.pubDateMilliseconds)) : "-";
            binding.textPublishDate.setText(publishDate);
            // If the episode logo is not set, fall back to the podcast logo.
            String logoUrl = null;
            if (podcastEpisode.logoUrl != null && podcastEpisode.logoUrl.length() > 0)
                logoUrl = podcastEpisode.logoUrl;
            else if (podcast.logoUrl != null && podcast.logoUrl.length() > 0)
                logoUrl = podcast.logoUrl;
            if (logoUrl != null) {
                final String imageUrl = logoUrl;
                // The logo is read at small size under the podcast's ID and set through a callback
                // that also reports whether the image came from the cache.
                DataModel.getDataModel().readImage(imageUrl,ImageCache.IMAGE_SIZE_SMALL, binding.imageEpisodeLogo, podcast.getId(),
                        (image, fromCache) -> UIHelpers.setImage(activity, binding.imageEpisodeLogo, imageUrl, ImageCache.IMAGE_SIZE_SMALL, image, fromCache));
            }
        }
    }

    protected void initViews() {
        DataModel dataModel = DataModel.getDataModel();
        State state = dataModel.getState();
        // -1 marks that no podcast has been viewed, in which case podcast and podcastEpisode stay
        // unchanged.
        if (state.lastViewedPodcastID != -1) {
            // Obtain the last viewed podcast episode from the model.
            podcast = dataModel.getPodcast(state.lastViewedPodcastID);
            if (podcast != null)
                podcastEpisode = podcast.getPodcastEpisode(state.lastViewedPodcastEpisodeID);
        }
        updateEpisodeInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //noinspection DataFlowIssue
        super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentEpisodeNotesBinding.inflate(inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        PodcastPlayer.getInstance(this.getContext()).deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The episode is refreshed before the views are filled, and observing starts only after
        // they show it.
        updatePodcastEpisode();
        updateEpisodeInfo();
        PodcastPlayer.getInstance(this.getContext()).addObserver(this);
    }

    @Override
    protected void reloadEpisodeInfo() {
        super.reloadEpisodeInfo();
        updateEpisodeInfo();
    }

    /**
     * The observed variable from the player has changed.
     */
    @Override
    public void update(Observable o, Object arg) {
        final Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> {
                // If a notification was posted with information for a certain podcast episode, we can use this to update the view from the data-model.
                if (arg.getClass() == PodcastEpisode.class) {
                    PodcastEpisode episode = (PodcastEpisode)arg;
                    podcast = DataModel.getDataModel().getPodcast(episode.podcastID);
                    podcastEpisode = episode;
                    // After redrawing, a host other than the main activity is cast to
                    // EpisodeActivity and asked to refresh its pager, since a new episode can
                    // change the tab layout.
                    updateEpisodeInfo();
                    // Since the episodeViewPager lives in the EpisodeActivity, we need to notify it,
                    // if we are running in the EpisodeActivity
                    if (!isInMainActivity())
                        ((EpisodeActivity)activity).refreshViewPager();
                }
            });
    }
}
