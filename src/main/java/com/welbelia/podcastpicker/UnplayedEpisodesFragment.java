/*
 * Lists the episodes in the "unplayed" playlist that are not played, have a media file and are in
 * no playlist, and moves a tapped episode into the target playlist. The host must call setPlaylist
 * before any click is handled. The list is built in onCreateView and shared by reference with the
 * adapter, so removals made here are what the adapter shows. When the last episode has been moved,
 * the hosting activity finishes.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welbelia.podcastpicker.adapter.EpisodeListItemSelectorAdapter;
import com.welbelia.podcastpicker.databinding.FragmentUnplayedEpisodesBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import java.util.ArrayList;
import java.util.List;

public class UnplayedEpisodesFragment extends FeedUpdateAwareFragment implements IListClickHandler {
    private final static String TAG = "UnplayedEpisodesFrgmt";

    private FragmentUnplayedEpisodesBinding binding;
    private Playlist playlist;

    private EpisodeListItemSelectorAdapter adapter;
    private ArrayList<PodcastEpisode> episodes;

    @Override
    public void handleClick(final int position) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "clicked on row: " + position);
        }
        // Ignores positions outside the list, such as -1 or a stale index past the end.
        if ((position >= 0) && (position < episodes.size())) {
            PodcastEpisode episode = episodes.get(position);

            // Both the playlist and the episode's inPlaylist flag are saved, so the next build of
            // the list in initViews filters the episode out.
            playlist.add(episode);
            playlist.save();

            episode.inPlaylist = true;
            episode.save();

            // Removes the episode from the same list the adapter holds, then notifies only that
            // row, so the rows below shift up without a full rebind.
            episodes.remove(episode);
            adapter.notifyItemRemoved(position);

            // Closes the screen once nothing is left to add; getActivity returns null if the
            // fragment is already detached.
            if (episodes.size() == 0) {
                final Activity act = getActivity();
                if (act != null) {
                    act.finish();
                }
            }
        }
    }

    /**
     * Until this is called, playlist is null, and a click would fail at playlist.add.
     */
    public void setPlaylist(final String playlistGuid) {
        playlist = PlaylistManager.getInstance().get(playlistGuid);
    }

    protected void initViews() {
        Playlist unplayedPlaylist = PlaylistManager.getInstance().get("unplayed");

        episodes = new ArrayList<>();

        for (int i = 0; i < unplayedPlaylist.size(); i++) {
            PodcastEpisode episode = unplayedPlaylist.getEpisode(i);
            if (!episode.played && episode.mediaFileAvailable && !episode.inPlaylist) {
                episodes.add(unplayedPlaylist.getEpisode(i));
            }
        }

        // Ids are added in the same order as episodes, index for index.
        List<Long> episodeKeys = new ArrayList<>();

        for (final PodcastEpisode e : episodes) {
            episodeKeys.add(e.getId());
        }

        // Set layout manager with adapter
        binding.episodeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new EpisodeListItemSelectorAdapter(getActivity(), this);
        adapter.episodes = episodes;
        adapter.episodeKeys = episodeKeys;
        binding.episodeRecyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        binding = FragmentUnplayedEpisodesBinding.inflate(inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is created in onCreateView, which runs before onResume, so it is non-null
        // here.
        adapter.notifyDataSetChanged();
    }
}
