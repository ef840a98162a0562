/*
 * Shows one podcast's episodes in a RecyclerView and applies playlist, played-state, download and
 * media-removal actions to a single row from its context menu, or to many rows in a selection mode
 * driven by a SelectionTracker. updateEpisodes loads the capped episode list and fills the shared
 * key list, which the adapter and the key provider read by reference, so row positions and
 * selection keys stay aligned. A feed-update listener spins the refresh button and reloads the
 * list when this podcast's feed finishes updating. While the fragment is resumed it observes the
 * download manager, and each progress report redraws the matching row.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.MutableSelection;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.welbelia.podcastpicker.adapter.EpisodeListItemKeyProvider;
import com.welbelia.podcastpicker.adapter.EpisodeListItemLookup;
import com.welbelia.podcastpicker.adapter.EpisodeListItemSelectorAdapter;
import com.welbelia.podcastpicker.databinding.FragmentEpisodesBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedUpdateService;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.IFeedUpdateListener;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Context menu and option menu callbacks, row clicks from the adapter (handleClick) and download
 * notifications (update) all funnel into the same adapter, whose episodes and episodeKeys fields
 * are replaced by updateEpisodes.
 */
public class EpisodesFragment extends FeedUpdateAwareFragment implements Observer, IListClickHandler {

    private static final String TAG = "EpisodesFragment";
    private FragmentEpisodesBinding binding;
    private EpisodeListItemSelectorAdapter adapter;
    private Podcast podcast;
    private PodcastDownloadManager podcastDownloadManager;

    // Selection related members
    private final Long ghostKey = 0L;
    /**
     * Maps episode id to episode so selected keys can be turned back into episodes; updateEpisodes
     * only puts entries, never removes them.
     */
    private final LongSparseArray<PodcastEpisode> episodeMap = new LongSparseArray<>();
    /**
     * Episode ids in list order, so a key's index is its adapter position; this same list object
     * is handed to the key provider and the adapter, and is refilled in place rather than
     * replaced.
     */
    private final List<Long> episodeKeys = new ArrayList<>();
    /**
     * Exists only while selection mode is on; null otherwise, so doEpisodeAction and selection
     * restore depend on the mode being active.
     */
    private SelectionTracker<Long> selectionTracker;
    private boolean selectionModeActive = false;
    private static final String STATE_KEY_PODCAST_ID = "PodcastId";

    public EpisodesFragment() {
        // Callbacks may arrive off the main thread, so each view change is posted with
        // runOnUiThread, and nothing runs once the fragment is detached (getActivity() is null).
        feedUpdateListener = new IFeedUpdateListener() {
            @Override
            public void onFeedUpdated( long feedId) {
                Activity activity = getActivity();
                if ( activity != null)
                    activity.runOnUiThread( () -> {
                        // Updates for other feeds leave the list alone, but the refresh animation
                        // below is stopped for any finished feed.
                        if ( feedId == podcast.getId()) {
                            DataModel dataModel = DataModel.getDataModel();
                            // Invalidating first makes the following getPodcast return freshly
                            // loaded data instead of the copy held before the update.
                            dataModel.invalidate();
                            podcast = DataModel.getDataModel().getPodcast( feedId);
                            // Reloads with the per-podcast episode cap and refills the selection
                            // keys, so the list length matches the settings and keys match rows.
                            updateEpisodes();
                            adapter.notifyDataSetChanged();
                        }
                        binding.refreshButton.clearAnimation();
                    });
            }

            @Override
            public void onFeedUpdateStarted( long feedID) {
                Activity activity = getActivity();
                if ( activity != null)
                    activity.runOnUiThread( () -> {
                        // The rotation repeats without end until onFeedUpdated clears it.
                        Animation animation = AnimationUtils.loadAnimation( getActivity(), R.anim.rotate_refresh);
                        animation.setRepeatCount( Animation.INFINITE);
                        binding.refreshButton.startAnimation( animation);
                    });
            }

            @Override
            public void onFeedUpdateProcessing( long feedID) {
                Activity activity = getActivity();
                if ( activity != null)
                    activity.runOnUiThread( () -> {
                    });
            }

            @Override
            public void onAllFeedsUpdated() {

            }
        };
    }

    /**
     * Offers every user playlist by name and, on a pick, adds the episode, marks it unplayed and
     * in a playlist, and saves both sides.
     */
    private void handleAddToPlaylist(PodcastEpisode episode, int position) {

        ArrayList<CharSequence> items = new ArrayList<>();
        final List<Playlist> userPlaylists = PlaylistManager.getInstance().getUserPlaylists();
        for ( Playlist p: userPlaylists) {
            items.add( p.name);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
        builder.setTitle( R.string.add_to_playlist_msg)
                .setItems( items.toArray(new CharSequence[0]), (dialog, which) -> {
                    // The clicked index `which` is matched by counting only playlists not flagged
                    // special; for example which = 1 selects the second non-special playlist in
                    // list order.
                    int idx = 0;
                    for (Playlist p : userPlaylists) {
                        if (p.specialPlaylist)
                            continue;
                        if (idx != which) {
                            ++idx;
                            continue;
                        }
                        p.add(episode);
                        p.save();
                        episode.played = false;
                        episode.inPlaylist = true;
                        episode.save();
                        // The follow-up "always add" question needs a context, so it is skipped if
                        // the fragment has been detached by the time the dialog is answered.
                        Context ctx = getContext();
                        if ( ctx != null)
                            Helpers.getInstance().askToAlwaysAdd( ctx, p, episode);
                        break;
                    }
                    adapter.notifyItemChanged( position);
                });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // User cancelled the dialog - nothing to do
        });
        builder.create().show();
    }

    /**
     * Reloads the list before redrawing so the adapter sees the episode's new playlist state at
     * that position.
     */
    private void handleRemoveFromPlaylist(PodcastEpisode episode, int position) {
        DataModel.getDataModel().removeFromPlaylist( episode);
        episode.inPlaylist = false;
        episode.save();
        updateEpisodes();
        adapter.notifyItemChanged( position);
    }

    /**
     * Helper to run actions on the currently selected episodes
     */
    interface OnEpisodeActionSelected {
        void doEpisodeAction( PodcastEpisode podcastEpisode);
    }

    /**
     * Copies the selection first because the loop ends by clearing and reselecting, which would
     * otherwise change the set being walked.
     */
    private void doEpisodeAction( OnEpisodeActionSelected action) {
        MutableSelection<Long> selected = new MutableSelection<>();
        selectionTracker.copySelection( selected);
        for ( Long key: selected) {
            if ( key.equals( ghostKey))
                continue;
            PodcastEpisode episode = episodeMap.get( key);
            if ( episode != null) {
                action.doEpisodeAction( episode);
                // Positions come from episodeKeys before updateEpisodes refills it at the end, so
                // they match the rows currently shown.
                adapter.notifyItemChanged( episodeKeys.indexOf( key));
            }
        }
        selectionTracker.clearSelection();
        selectionTracker.select( ghostKey);
        updateEpisodes();
    }

    /**
     * Nothing happens unless Helpers allows the download; the file gets a random name with the
     * episode's extension, e.g. "<random-uuid>.mp3".
     */
    private void downloadEpisode( PodcastEpisode episode) {
         Helpers helpers = Helpers.getInstance();
        if ( helpers.canDownload( getActivity(), episode)) {
            String mediaFileName = UUID.randomUUID().toString() + '.' + episode.getMediaFileExtension();
            PodcastDownload download = new PodcastDownload( episode.name, episode.mediaUrl, "podcast_episodes", mediaFileName, episode.getId(), episode.podcastID,
                    podcastDownload -> {
                        episode.played = false;
                        episode.isDownloading = true;
                        episode.save();
                        PlaylistManager.getInstance().updateSpecialPlaylist("downloading");
                    }, false);
            // Registers for progress here too, so update() receives reports for this download.
            podcastDownloadManager.addObserver( this);
            podcastDownloadManager.download( episode, download);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initViews needs the binding, so inflation must come first.
        binding = FragmentEpisodesBinding.inflate( inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    /**
     * Wires the list, the refresh button and the selection-bar buttons; everything is skipped when
     * no activity is attached, which leaves adapter and podcast null.
     */
    protected void initViews() {
        setHasOptionsMenu( true);
        Activity activity = getActivity();
        if (activity != null) {
            podcastDownloadManager = PodcastDownloadManager.getInstance();
            // The hosting activity must be a PodcastActivity; it supplies the podcast to show.
            podcast = ((PodcastActivity) activity).getCurrentPodcast();
            binding.episodeRecyclerView.setLayoutManager( new LinearLayoutManager( activity));
            adapter = new EpisodeListItemSelectorAdapter( activity, this);
            binding.episodeRecyclerView.setAdapter( adapter);

            // disable the change animation of the list items
            RecyclerView.ItemAnimator itemAnimator = binding.episodeRecyclerView.getItemAnimator();
            // Turning off change animations lets the frequent notifyItemChanged calls from
            // download progress redraw rows in place without a cross-fade.
            if ( itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations( false);
            }
            // Must run after the adapter is created, because updateEpisodes writes the adapter's
            // episodes and keys.
            updateEpisodes();
            registerForContextMenu( binding.episodeRecyclerView);
            binding.refreshButton.setImageResource( R.drawable.ic_refresh_black_24dp);
            binding.refreshButton.setOnClickListener( view -> {
                // Starts the feed update service for this podcast; the feedUpdateListener reacts
                // to its progress.
                FeedUpdateService.startActionUpdateFeed( activity, podcast.getId());
            });
            binding.markActionBarLayout.selectionDoneButton.setOnClickListener( view -> endSelectionMode());
            binding.markActionBarLayout.markPlayedButton.setOnClickListener( view -> {
                // Each selected episode is marked played, taken out of playlists and saved;
                // special playlists are rebuilt once after the whole batch.
                doEpisodeAction( (e) -> {
                    e.played = true;
                    e.inPlaylist = false;
                    e.save();
                    DataModel.getDataModel().removeFromPlaylist( e);
                });
                PlaylistManager.getInstance().updateAllSpecialPlaylists();
            });
            binding.markActionBarLayout.downloadButton.setOnClickListener( view -> {
                doEpisodeAction( this::downloadEpisode);
            });
            binding.markActionBarLayout.removeButton.setOnClickListener( view -> {
                // Like mark-played, but deletes each selected episode's media file instead of
                // changing its played flag.
                doEpisodeAction((e) -> {
                    e.removeMediaFile();
                    e.inPlaylist = false;
                    e.save();
                    DataModel.getDataModel().removeFromPlaylist( e);
                });
                PlaylistManager.getInstance().updateAllSpecialPlaylists();
            });
            binding.markActionBarLayout.helpButton.setOnClickListener( view -> {
                HelpMultiSelectDialogFragment dialog = new HelpMultiSelectDialogFragment();
                dialog.show( getParentFragmentManager(), "fragment_edit_name");
            });
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState( outState);
        // The tracker exists only in selection mode, so the selection is saved only then; the
        // podcast id lets onActivityCreated recover the podcast.
        if ( selectionTracker != null)
            selectionTracker.onSaveInstanceState( outState);
        if ( podcast != null)
            outState.putLong( STATE_KEY_PODCAST_ID, podcast.getId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState);
        // Restoring the selection needs a tracker that already exists; the saved podcast id is
        // used only when initViews could not obtain a podcast, and -1 means none was saved.
        if ( savedInstanceState != null) {
            if ( selectionTracker != null)
                selectionTracker.onRestoreInstanceState( savedInstanceState);
            if (podcast == null) {
                long podcastId = savedInstanceState.getLong( STATE_KEY_PODCAST_ID, -1);
                if ( podcastId != -1)
                    podcast = PodcastCache.findById( podcastId);
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item) {

        // The row position the adapter reports indexes the podcast's full, uncapped episode list.
        int itemPosition = adapter.getPosition();
        PodcastEpisode episode = podcast.getPodcastEpisodes().get( itemPosition);
        // Set by the branches that change played state, so the row is saved, redrawn and the
        // "unplayed" playlist refreshed once at the end.
        boolean updateList = false;
        int itemId = item.getItemId();
        if ( itemId == R.id.action_add_to_playlist) {
            handleAddToPlaylist( episode, itemPosition);
        }
        else if ( itemId == R.id.action_remove_from_playlist) {
            handleRemoveFromPlaylist( episode, itemPosition);
        }
        else if ( itemId == R.id.action_mark_as_played) {
            episode.played = true;
            episode.inPlaylist = false;
            episode.save();
            podcast.removePlayedMedia();
            DataModel.getDataModel().removeFromPlaylist( episode);
            updateList = true;
        }
        else if ( itemId == R.id.action_mark_as_unplayed) {
            episode.played = false;
            episode.save();
            updateList = true;
        }
        else if ( itemId == R.id.action_download) {
            downloadEpisode( episode);
        }
        else if ( itemId == R.id.action_remove_media_file) {
            // If removing the media file throws, the error is logged and updateList stays false,
            // so the row is neither saved again nor redrawn.
            try {
                episode.played = true;
                episode.removeMediaFile();
                episode.save();
                updateList = true;
                DataModel.getDataModel().removeFromPlaylist( episode);
                PlaylistManager pm = PlaylistManager.getInstance();
                pm.updateSpecialPlaylist( "unplayed");
                pm.updateSpecialPlaylist( "downloaded");
            } catch (Exception e) {
                FileLog.e( TAG, e.getMessage());
            }
        }
        else {
            // Items not handled here go to the superclass, which decides the return value.
            return super.onContextItemSelected( item);
        }
        if ( updateList) {
            episode.save();
            adapter.notifyItemChanged( itemPosition);
            PlaylistManager.getInstance().updateSpecialPlaylist( "unplayed");
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Download progress was not observed while paused, so all rows are redrawn to show the
        // current state.
        podcastDownloadManager.setAlertContext( getActivity());
        podcastDownloadManager.addObserver( this);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dropping the alert context and the observer keeps the manager from showing alerts or
        // sending updates to a paused fragment.
        podcastDownloadManager.setAlertContext( null);
        podcastDownloadManager.deleteObserver( this);
    }

    private SelectionTracker<Long> setupSelectionTracker() {
        // Keys come from the shared episodeKeys list with cached scope, and long storage lets the
        // selection be written into the saved-state Bundle.
        return new SelectionTracker.Builder<>(
                "episode_list_selection-id",
                binding.episodeRecyclerView,
                new EpisodeListItemKeyProvider<>( ItemKeyProvider.SCOPE_CACHED, episodeKeys),
                new EpisodeListItemLookup<>( binding.episodeRecyclerView),
                StorageStrategy.createLongStorage())
                .build();
    }

    /**
     * The selection is cleared before the tracker is detached from the adapter and dropped; a new
     * tracker is built the next time selection mode starts.
     */
    private void endSelectionMode() {
        binding.markActionBarLayout.markActionBar.setVisibility( View.GONE);
        binding.refreshButton.show();
        selectionModeActive = false;
        selectionTracker.clearSelection();
        adapter.setSelectionModeActive( false);
        adapter.notifyDataSetChanged();
        adapter.setSelectionTracker( null);
        selectionTracker = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // Builds a fresh tracker on each entry and selects the ghost key after the adapter is
        // told, so the bar's actions have a live selection.
        if ( item.getItemId() == R.id.action_select) {
            binding.markActionBarLayout.markActionBar.setVisibility( View.VISIBLE);
            binding.refreshButton.hide();
            selectionModeActive = true;
            selectionTracker = setupSelectionTracker();
            adapter.setSelectionTracker( selectionTracker);
            adapter.setSelectionModeActive( true);
            adapter.notifyDataSetChanged();
            selectionTracker.select( ghostKey);
            return true;
        }
        else
            return super.onOptionsItemSelected( item);
    }

    @Override
    public void handleClick( int pos) {
        // In selection mode taps only change the selection, so they never open an episode.
        if ( selectionModeActive)
            return;
        if ( PodcastPickerApp.DO_LOG) {
            Log.d(TAG, "clicked on row: " + pos);
        }
        List<PodcastEpisode> podcastEpisodes = podcast.getPodcastEpisodes();
        if ( pos >= 0 && pos < podcastEpisodes.size()) {
            // Records the podcast and episode as the last viewed item, clears the playlist GUID
            // and sets "podcast" as the next playing source, saving before EpisodeActivity starts.
            State state = DataModel.getDataModel().getState();
            state.lastViewedPlaylistGUID = "";
            state.lastViewedPodcastID = podcast.getId();
            state.lastViewedPodcastEpisodeID = podcastEpisodes.get( pos).getId();
            state.nextPlayingPlaylistGUID = "podcast";
            state.save();
            Intent episodeActivityIntent = new Intent( getActivity(), EpisodeActivity.class);
            startActivity( episodeActivityIntent);
        }
        else {
            // A position outside the list is logged with the list size instead of being opened.
            FileLog.e( TAG, "Failed to handle click on episode: pos = " + pos + "  episodes.size( ) = " + podcastEpisodes.size());
        }
    }

    /**
     * Called by the download manager with a PodcastDownload; image downloads are ignored and
     * episode downloads copy their progress into the cached episode.
     */
    @Override
    public void update(Observable observable, Object data) {
        PodcastDownload download = (PodcastDownload) data;
        if ( download.isImageDownload)
            return;
        PodcastEpisode episode = DataModel.getDataModel().getPodcastEpisode( download.podcastEpisodeID);
        if ( episode != null) {
            episode.downloadProgress = download.progress;
        }
        // -1 means the episode is not in the adapter's list, so no row is redrawn.
        int itemPosition = adapter.getPosition( download.podcastEpisodeID);
        if ( itemPosition != -1) {
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread( () -> {
                    adapter.notifyItemChanged( itemPosition);
                });
        }
    }

    /**
     * Does nothing without a podcast; otherwise fetches episodes using the per-podcast maximum and
     * rebuilds the keys in the same order, so key index equals row position.
     */
    private void updateEpisodes() {
        if ( podcast != null) {
            int max_entries = DataModel.getDataModel().getPodcastSettings( podcast.getId()).getMaximumEpisodes();
            List<PodcastEpisode> podcastEpisodes = podcast.getPodcastEpisodes( max_entries);
            episodeKeys.clear();
            for ( PodcastEpisode e : podcastEpisodes) {
                episodeKeys.add( e.getId());
                episodeMap.put( e.getId(), e);
            }
            adapter.episodes = podcastEpisodes;
            adapter.episodeKeys = episodeKeys;
        }
    }

    /**
     * Redraws every row without reloading the episode list or its keys.
     */
    void refresh() {
        adapter.notifyDataSetChanged();
    }
}
