/*
 * Shared base for the episode pages: it holds the podcast and episode that a page shows and keeps
 * them across recreation. onSaveInstanceState stores their IDs, and onCreateView looks them up
 * again through PodcastCache, returning no view itself. updatePodcastEpisode instead reloads both
 * from the DataModel State's last-viewed IDs and swaps in the player's live objects when that
 * episode is playing.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.State;

/*
    Fragment base class for Episode fragment
 */
public class EpisodeBaseFragment extends Fragment {

    /**
     * Bundle keys for the saved podcast and episode IDs.
     */
    private static final String STATE_KEY_PODCAST_ID = "PodcastId";
    private static final String STATE_KEY_PODCAST_EPISODE_ID = "EpisodeId";
    private static final String TAG = "EpisodeBaseFragment";

    /**
     * Package-visible, so fragments in this package read and set them directly.
     */
    Podcast podcast;
    PodcastEpisode podcastEpisode;


    EpisodeBaseFragment() {
    }


    boolean isInMainActivity()
    {
        return getActivity() instanceof MainActivity;

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restoring happens only when no podcast is already set, so fields assigned before
            // recreation are kept.
            if (podcast == null) {
                // -1 means the key was not saved, because onSaveInstanceState skips null fields.
                long podcastId = savedInstanceState.getLong(STATE_KEY_PODCAST_ID, -1);
                if (podcastId != -1) {
                    podcast = PodcastCache.findById(podcastId);
                }
                long podcastEpisodeId = savedInstanceState.getLong(STATE_KEY_PODCAST_EPISODE_ID, -1);
                // The episode is looked up only if its podcast was found.
                if (podcast != null && podcastEpisodeId != -1)
                    podcastEpisode = podcast.getPodcastEpisode(podcastEpisodeId);
            }

        }
        return null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each ID is written only when its object exists, which matches the -1 defaults read on
        // restore.
        if (podcast != null) {
            outState.putLong(STATE_KEY_PODCAST_ID, podcast.getId());
        }
        if (podcastEpisode != null) {
            outState.putLong(STATE_KEY_PODCAST_EPISODE_ID, podcastEpisode.getId());
        }
    }


    // ****************************************************************************************
    void reloadEpisodeInfo ()
    {
        // Alias that simply reloads from State.
        updatePodcastEpisode();
    }


    // *********************************************************************************************
    void updatePodcastEpisode()
    {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "updatePodcastEpisode");
        }
        DataModel dataModel = DataModel.getDataModel();
        State state = dataModel.getState();
        long currentPodcastEpisodeID = state.lastViewedPodcastEpisodeID;
        long currentPodcastID = state.lastViewedPodcastID;

        // With no last-viewed podcast (-1), both fields keep their current values.
        if (currentPodcastID != -1)
        {
            podcast = dataModel.getPodcast(currentPodcastID);
            if (podcast != null)
            {
                podcastEpisode = podcast.getPodcastEpisode(currentPodcastEpisodeID);
                PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(getContext());
                // A playing episode is replaced by the player's current objects, so this page
                // shows the same instance the player updates.
                if (podcastPlayer.isPlaying(podcastEpisode))
                {
                    // use latest object from player
                    podcastEpisode = podcastPlayer.getCurrentEpisode();
                    podcast = podcastPlayer.getCurrentPodcast();
                    if (PodcastPickerApp.DO_LOG)
                    {
                        FileLog.d(TAG, "using episode object from player");
                    }
                }
            }
        }
    }
}
