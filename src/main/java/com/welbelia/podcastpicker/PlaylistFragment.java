/*
 * Shows one playlist's episodes in a RecyclerView and lets the user open an episode, remove it,
 * mark it played, download it, reorder the list by dragging and act on several episodes at once.
 * The ordered id list episodeKeys and the id-to-episode map episodeMap are rebuilt by
 * updateEpisodeKeys after changes and feed both the adapter and the selection key provider. The
 * adapter's CellActionState sets the mode: None and ShowingContextMenu allow context menus,
 * Sorting allows drag reordering, and Selecting uses a SelectionTracker that exists only while
 * selection mode is on. Download progress arrives through the Observer callback between onResume
 * and onPause, and totals are summed off the UI thread and then posted back to it. A playlist must
 * be supplied through setPlaylist or the saved guid before onCreateView runs initViews, because
 * initViews and updateEpisodeKeys read it directly.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.welbelia.podcastpicker.adapter.EpisodeListItemKeyProvider;
import com.welbelia.podcastpicker.adapter.EpisodeListItemLookup;
import com.welbelia.podcastpicker.adapter.PlaylistEpisodeListItemSelectorAdapter;
import com.welbelia.podcastpicker.databinding.FragmentPlaylistBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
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
 * As an Observer it is handed PodcastDownload objects by the download manager, which update casts
 * and matches by episode id.
 */
public class PlaylistFragment extends FeedUpdateAwareFragment implements Observer {
    private final static String TAG = "PlaylistFragment";

    // Kept selected so that the selection mode stays active
    private final Long ghostKey = 0L;
    /**
     * Non-null only in selection mode: built when the select menu item turns the mode on and set
     * back to null by endSelectionMode.
     */
    private SelectionTracker selectionTracker;
    private PlaylistEpisodeListItemSelectorAdapter adapter;

    private Playlist playlist;

    /**
     * Blocks row clicks in handleClick and decides whether the select menu item turns selection
     * mode on or off.
     */
    private boolean selectionModeActive = false;

    private PodcastDownloadManager podcastDownloadManager;

    /**
     * updateEpisodeKeys adds or overwrites entries here but never removes them, so the map can
     * still hold episodes that have left the playlist; doEpisodeAction only looks up keys that are
     * currently selected.
     */
    private final LongSparseArray<PodcastEpisode> episodeMap = new LongSparseArray<>();
    /**
     * The same list object goes to the key provider and to the adapter, and it is cleared and
     * refilled in place rather than replaced.
     */
    private final List<Long> episodeKeys = new ArrayList<>();
    private static final String STATE_PLAYLIST_GUID = "playlist_guid";
    /**
     * Saved under STATE_PLAYLIST_GUID so onCreate can find the playlist again, and passed as the
     * "playlist_guid" extra to the add and rename screens.
     */
    private String playlist_guid;

    private FragmentPlaylistBinding binding;
    /**
     * Written on a background thread by refreshTotals and read on the UI thread by updateTotals.
     */
    private long totalStorageValue;
    private long totalTimeValue;

    /**
     * Runs the given action on each selected episode, then resets the selection. For example, with
     * the selection {0, 17, 42} and both 17 and 42 in episodeMap, the action runs twice, and the
     * selection ends as {0} with the keys rebuilt.
     */
    private void doEpisodeAction(OnEpisodeActionSelected onEpisodeActionSelected) {
        for (Long key : (Iterable<Long>) selectionTracker.getSelection()) {
            // Items without attached data object still have
            // to be selected, but we skip them in the iteration
            if (!key.equals(ghostKey)) {
                PodcastEpisode episode = episodeMap.get(key);
                if (episode != null) {
                    onEpisodeActionSelected.doEpisodeAction(episode, key);
                }
            }
        }
        // Clearing drops every key, so the ghost key is selected again right away to keep
        // selection mode active for the next action.
        selectionTracker.clearSelection();
        selectionTracker.select(ghostKey);
        updateEpisodeKeys();
    }

    /**
     * Queues the download only when Helpers.canDownload allows it. The output file gets a random
     * UUID name plus the episode's media extension, so two downloads of one episode never share a
     * file name.
     */
    private void downloadEpisode(PodcastEpisode episode) {
        if (Helpers.getInstance().canDownload(getActivity(), episode)) {
            String outputFileName = UUID.randomUUID().toString() + "." + episode.getMediaFileExtension();

            PodcastDownload download = new PodcastDownload(
                    episode.name,
                    episode.mediaUrl,
                    "podcast_episodes",
                    outputFileName,
                    episode.getId(),
                    episode.podcastID,
                    queuedDownload -> {
                        // This callback handed to PodcastDownload clears played, flags the episode
                        // as downloading, saves it and refreshes the special playlist keyed
                        // "downloading".
                        episode.played = false;
                        episode.isDownloading = true;
                        episode.save();
                        PlaylistManager.getInstance().updateSpecialPlaylist("downloading");
                    }, false);

            // Registers as observer before the download starts, so its progress reaches update()
            // even if this call comes from the context menu.
            podcastDownloadManager.addObserver(this);
            podcastDownloadManager.download(episode, download);
        }
    }

    /**
     * Undoes what the select menu item set up. The add button comes back only for non-special
     * playlists, row context menus are registered again, and the tracker is dropped from both the
     * adapter and this fragment.
     */
    private void endSelectionMode() {
        binding.markActionBarLayout.markActionBar.setVisibility(View.GONE);
        if (!playlist.specialPlaylist) {
            binding.addButton.show();
        }

        selectionModeActive = false;
        selectionTracker.clearSelection();
        adapter.setCellActionState(PlaylistEpisodeListItemSelectorAdapter.CellActionState.None);
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            currentActivity.registerForContextMenu(binding.playlistEpisodesRecyclerView);
        }

        // The adapter loses its tracker before the field is nulled, and the full redraw then draws
        // rows without selection state.
        adapter.setSelectionTracker(null);
        selectionTracker = null;
        adapter.notifyDataSetChanged();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Does nothing in selection mode. Otherwise it records the episode's podcast id, its own id
     * and this playlist's guid in the shared State, saves that state and only then starts
     * EpisodeActivity.
     */
    public void handleClick(int position) {
        if (!selectionModeActive) {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "clicked on row: " + position);
            PodcastEpisode episode = playlist.getEpisode(position);
            State state = DataModel.getDataModel().getState();
            state.lastViewedPodcastID = episode.podcastID;
            state.lastViewedPodcastEpisodeID = episode.getId();
            state.lastViewedPlaylistGUID = playlist.guid;
            state.nextPlayingPlaylistGUID = playlist.guid;
            state.save();
            startActivity(new Intent(getActivity(), EpisodeActivity.class));
        }
    }

    /**
     * Called from onCreateView each time the view is built, so every listener and the touch helper
     * attach to the new binding's views.
     */
    protected void initViews() {
        podcastDownloadManager = PodcastDownloadManager.getInstance();
        binding.playlistEpisodesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PlaylistEpisodeListItemSelectorAdapter(this);
        binding.playlistEpisodesRecyclerView.setAdapter(adapter);

        // Disable change animations
        RecyclerView.ItemAnimator animator = binding.playlistEpisodesRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Builds the key list now that the adapter exists, so setEpisodeKeys reaches it.
        updateEpisodeKeys();

        if (playlist.specialPlaylist) {
            binding.addButton.hide();
        } else {
            binding.addButton.setImageResource(R.drawable.ic_add_white_24dp);
            // Opens UnplayedEpisodesActivity with this playlist's guid, so the chosen episodes can
            // be added to it.
            binding.addButton.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), UnplayedEpisodesActivity.class);
                intent.putExtra("playlist_guid", playlist_guid);
                startActivity(intent);
            });
        }

        // The done button of manual sorting leaves Sorting by going back to ShowingContextMenu.
        binding.doneButton.setOnClickListener(view -> setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.ShowingContextMenu));
        binding.markActionBarLayout.selectionDoneButton.setOnClickListener(view -> endSelectionMode());
        // For each selected episode this sets played, clears inPlaylist, saves it and removes it
        // from the data model's playlist; the special playlists are refreshed once after the loop,
        // not per episode.
        binding.markActionBarLayout.markPlayedButton.setOnClickListener(view -> {
            doEpisodeAction((episode, key) -> {
                episode.played = true;
                episode.inPlaylist = false;
                episode.save();
                DataModel.getDataModel().removeFromPlaylist(episode);
            });
            PlaylistManager.getInstance().updateAllSpecialPlaylists();
            adapter.notifyDataSetChanged();
        });

        // Each selected episode goes through downloadEpisode, whose callback updates the
        // "downloading" playlist itself.
        binding.markActionBarLayout.downloadButton.setOnClickListener(view -> {
            doEpisodeAction((episode, key) -> downloadEpisode(episode));
        });

        // Same as marking played, except that the episode's media file is deleted first.
        binding.markActionBarLayout.removeButton.setOnClickListener(view -> {
            doEpisodeAction((episode, key) -> {
                episode.removeMediaFile();
                episode.played = true;
                episode.inPlaylist = false;
                episode.save();
                DataModel.getDataModel().removeFromPlaylist(episode);
            });
            PlaylistManager.getInstance().updateAllSpecialPlaylists();
            adapter.notifyDataSetChanged();
        });

        binding.markActionBarLayout.helpButton.setOnClickListener(view -> {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                HelpMultiSelectDialogFragment fragment = new HelpMultiSelectDialogFragment();
                fragment.show(fm, "fragment_edit_name");
            }
        });

        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            currentActivity.registerForContextMenu(binding.playlistEpisodesRecyclerView);
        }

        // getMovementFlags is overridden, so the directions passed to the SimpleCallback
        // constructor do not decide which moves are allowed.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.DOWN | ItemTouchHelper.UP) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onMove");
                // ItemTouchHelper calls this for each step of a drag, so moving row 3 to row 1
                // arrives as 3→2 and then 2→1. The model is reordered at each step but only saved
                // in clearView.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                playlist.moveItem(fromPosition, toPosition);

                adapter.notifyItemChanged(fromPosition);
                adapter.notifyItemChanged(toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }


            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int flags = 0;
                // Only Sorting allows vertical drags. Swiping is off in every state, and Selecting
                // has no case here, so it keeps flags at 0.
                switch(adapter.getCellActionState()) {
                    case None:
                    case ShowingContextMenu:
                        flags = ItemTouchHelper.Callback.makeMovementFlags(0, 0);
                        break;
                    case Sorting:
                        flags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP|ItemTouchHelper.DOWN, 0);
                        break;
                }
                return flags;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // Runs when a drag ends, so the new order is saved once per drag rather than once
                // per step.
                playlist.save();
            }
        });
        touchHelper.attachToRecyclerView(binding.playlistEpisodesRecyclerView);
    }

    /**
     * Restores the selection only when a tracker already exists at this point; the tracker is
     * otherwise created only when selection mode is turned on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the selection state
        if (savedInstanceState != null && selectionTracker != null) {
            selectionTracker.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Acts on the row the adapter recorded for the open context menu. When the fragment's
     * user-visible hint is not set it returns false, so dispatch can go on to other fragments.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = adapter.getPosition();
        boolean handled = false;
        if (getUserVisibleHint()) {
            PodcastEpisode episode = playlist.getEpisode(position);
            if (episode != null) {
                int itemId = menuItem.getItemId();
                // Marks the episode played and deletes its media only in the "downloaded"
                // playlist. An episode still in a playlist is removed through the data model; any
                // other episode is saved directly.
                if (itemId == R.id.action_remove) {
                    episode.played = true;
                    if (playlist.guid.equals("downloaded")) {
                        episode.removeMediaFile();
                    }
                    if (episode.inPlaylist) {
                        DataModel.getDataModel().removeFromPlaylist(episode);
                    } else {
                        episode.save();
                    }

                    playlist.remove(episode);
                    playlist.save();

                    refreshTotals();
                    updateEpisodeKeys();
                    PlaylistManager.getInstance().updateAllSpecialPlaylists();
                    adapter.notifyDataSetChanged();

                    handled = true;
                } else if (itemId == R.id.action_mark_as_played) {
                    episode.played = true;
                    boolean positionChanged = false;
                    // The episode leaves this playlist unless this is the special "downloaded"
                    // playlist. A regular or other special playlist removes it, while "downloaded"
                    // keeps it.
                    if (!playlist.specialPlaylist || !playlist.guid.equals("downloaded")) {
                        // The downloaded playlist keeps the episode
                        playlist.remove(episode);
                        playlist.save();
                        positionChanged = true;
                    }
                    if (episode.inPlaylist) {
                        DataModel.getDataModel().removeFromPlaylist(episode);
                    }
                    // Saves when the episode stayed, which is the "downloaded" case, or when the
                    // playlist is special. A regular playlist that removed the episode does not
                    // save it here.
                    if (!positionChanged || playlist.specialPlaylist) {
                        episode.save();
                    }
                    // Asks the episode's podcast, if the data model finds it, to
                    // removePlayedMedia.
                    Podcast podcast = DataModel.getDataModel().getPodcast(episode.podcastID);
                    if (podcast != null) {
                        podcast.removePlayedMedia();
                    }

                    refreshTotals();
                    updateEpisodeKeys();
                    PlaylistManager.getInstance().updateAllSpecialPlaylists();
                    adapter.notifyDataSetChanged();

                    handled = true;
                } else if (itemId == R.id.action_download) {
                    downloadEpisode(episode);
                }
            }
        }
        return handled;
    }

    /**
     * After recreation the guid and playlist come back from the saved state; on a fresh creation
     * setPlaylist must already have been called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            playlist_guid = savedInstanceState.getString(STATE_PLAYLIST_GUID);
            playlist = PlaylistManager.getInstance().get(playlist_guid);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_playlist, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before initViews, which reads every view from it.
        binding = FragmentPlaylistBinding.inflate(inflater, container, false);
        initViews();

        return binding.getRoot();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // -1 means no sort. Each sort item sets an order, which is applied once after the mode
        // change below.
        int sortOrder = -1;
        boolean consumed = true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_select) {
            if (selectionModeActive) {
                endSelectionMode();
            } else {
                binding.markActionBarLayout.markActionBar.setVisibility(View.VISIBLE);
                binding.addButton.hide();
                selectionModeActive = true;
                adapter.setCellActionState(PlaylistEpisodeListItemSelectorAdapter.CellActionState.Selecting);
                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    currentActivity.unregisterForContextMenu(binding.playlistEpisodesRecyclerView);
                }
                // A new tracker is built each time the mode is turned on, over the current
                // episodeKeys.
                selectionTracker = setupSelectionTracker();
                adapter.setSelectionTracker(selectionTracker);
                selectionTracker.select(ghostKey);
                adapter.notifyDataSetChanged();
            }
        } else if (itemId == R.id.action_sort_oldest_first) {
            sortOrder = Playlist.SORT_OLDEST_FIRST;
            consumed = setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.ShowingContextMenu);
        } else if (itemId == R.id.action_sort_newest_first) {
            sortOrder = Playlist.SORT_NEWEST_FIRST;
            consumed = setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.ShowingContextMenu);
        } else if (itemId == R.id.action_sort_podcast_a_z) {
            sortOrder = Playlist.SORT_FEED_A_Z;
            consumed = setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.ShowingContextMenu);
        } else if (itemId == R.id.action_sort_podcast_z_a) {
            sortOrder = Playlist.SORT_FEED_Z_A;
            consumed = setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.ShowingContextMenu);
        } else if (itemId == R.id.action_sort_manually) {
            // Manual sorting toggles. Choosing it while in Sorting returns to ShowingContextMenu
            // with no sort. Otherwise it enters Sorting and applies SORT_MANUALLY.
            if (adapter.getCellActionState() == PlaylistEpisodeListItemSelectorAdapter.CellActionState.Sorting) {
                consumed = setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.ShowingContextMenu);
            } else {
                consumed = setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState.Sorting);
                sortOrder = Playlist.SORT_MANUALLY;
            }
        } else if (itemId == R.id.action_mark_all_played) {
            // Each episode is marked played, taken out of playlists and saved; the playlist is
            // then emptied in one step rather than episode by episode.
            for (PodcastEpisode episode : playlist.getPodcastEpisodes()) {
                episode.played = true;
                episode.inPlaylist = false;
                episode.save();
            }
            playlist.clear();
            playlist.save();

            refreshTotals();
            updateEpisodeKeys();
            PlaylistManager.getInstance().updateAllSpecialPlaylists();
            adapter.notifyDataSetChanged();
        } else if (itemId == R.id.action_rename) {
            Intent intent = new Intent(getActivity(), EditPlaylistActivity.class);
            intent.putExtra("playlist_guid", playlist_guid);
            startActivity(intent);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        // Sorts and saves the playlist, then redraws every row, because any position may have
        // changed.
        if (sortOrder != -1) {
            playlist.sort(sortOrder);
            playlist.save();
            adapter.notifyDataSetChanged();
        }

        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the addObserver in onResume, so no progress updates arrive while the fragment
        // is paused.
        podcastDownloadManager.deleteObserver(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        int[] sortOrderIds = new int[] {
                R.id.action_sort_oldest_first,
                R.id.action_sort_newest_first,
                R.id.action_sort_podcast_a_z,
                R.id.action_sort_podcast_z_a
        };

        // Checks the sort item that matches the playlist's order. SORT_MANUALLY passes -1, which
        // unchecks all four, and an order not listed here leaves the items as they were.
        switch(playlist.sortOrder) {
            case Playlist.SORT_MANUALLY: // manual order
                setChecked(menu, sortOrderIds, -1);
                break;
            case Playlist.SORT_OLDEST_FIRST:
                setChecked(menu, sortOrderIds, R.id.action_sort_oldest_first);
                break;
            case Playlist.SORT_NEWEST_FIRST:
                setChecked(menu, sortOrderIds, R.id.action_sort_newest_first);
                break;
            case Playlist.SORT_FEED_A_Z:
                setChecked(menu, sortOrderIds, R.id.action_sort_podcast_a_z);
                break;
            case Playlist.SORT_FEED_Z_A:
                setChecked(menu, sortOrderIds, R.id.action_sort_podcast_z_a);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        podcastDownloadManager.addObserver(this);
        refreshTotals();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The tracker's state is saved only while selection mode is on, because only then does a
        // tracker exist.
        state.putString(STATE_PLAYLIST_GUID, playlist_guid);
        if (selectionTracker != null) {
            selectionTracker.onSaveInstanceState(state);
        }
    }

    /**
     * Sums length into storage and duration into time on AsyncTask's executor, then posts the
     * result through updateTotals. The totals are reset first so repeated calls do not add up; for
     * example, lengths 1000 and 2500 give 3500, which is then formatted by formatBytes.
     */
    public void refreshTotals() {
        AsyncTask.execute(() -> {
            totalStorageValue = 0L;
            totalTimeValue = 0L;
            for (PodcastEpisode episode : playlist.getPodcastEpisodes()) {
                totalStorageValue += episode.length;
                totalTimeValue += episode.duration;
            }
            updateTotals();
        });
    }

    /**
     * Checks each listed item only when its id equals checkedId; -1 matches none of them.
     */
    private void setChecked(Menu menu, int[] itemIds, int checkedId) {
        for (int itemId : itemIds) {
            MenuItem menuItem = menu.findItem(itemId);
            menuItem.setChecked(itemId == checkedId);
        }
    }

    /**
     * Always returns true. Sorting shows the done bar, hides the totals and unregisters row
     * context menus; any other state does the reverse.
     */
    private boolean setSortMode(PlaylistEpisodeListItemSelectorAdapter.CellActionState cellActionState) {
        adapter.setCellActionState(cellActionState);

        boolean sortingMode = (cellActionState == PlaylistEpisodeListItemSelectorAdapter.CellActionState.Sorting);
        if (sortingMode) {
            binding.manualSortDoneLayout.setVisibility(View.VISIBLE);
            binding.totalLayout.setVisibility(View.GONE);
        } else {
            binding.manualSortDoneLayout.setVisibility(View.GONE);
            binding.totalLayout.setVisibility(View.VISIBLE);
        }

        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            if (sortingMode) {
                currentActivity.unregisterForContextMenu(binding.playlistEpisodesRecyclerView);
            } else {
                currentActivity.registerForContextMenu(binding.playlistEpisodesRecyclerView);
            }
        }

        return true;
    }

    /**
     * Uses cached key scope over episodeKeys, and long storage lets the selected ids be written to
     * and read from a Bundle.
     */
    private SelectionTracker setupSelectionTracker() {
        return new SelectionTracker.Builder(
                "episode_list_selection-id",
                binding.playlistEpisodesRecyclerView,
                new EpisodeListItemKeyProvider<>(ItemKeyProvider.SCOPE_CACHED, episodeKeys), // cached key scope
                new EpisodeListItemLookup<>(binding.playlistEpisodesRecyclerView),
                StorageStrategy.createLongStorage()
        ).build();
    }

    /**
     * Null episodes are skipped, so the key list can be shorter than playlist.size(). The adapter
     * check covers setPlaylist running before initViews creates the adapter.
     */
    private void updateEpisodeKeys() {
        episodeKeys.clear();
        for(int i = 0; i < playlist.size(); i++) {
            PodcastEpisode episode = playlist.getEpisode(i);
            if (episode != null) {
                episodeKeys.add(episode.getId());
                episodeMap.put(episode.getId(), episode);
            }
        }
        if (adapter != null) {
            adapter.setEpisodeKeys(episodeKeys);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Finds the playlist position of the download's episode and copies its progress. With
        // three episodes and a match at index 1, row 1 is redrawn. With no match the position ends
        // at 3, which fails the size check, so the whole list is redrawn.
        PodcastDownload download = (PodcastDownload) data;
        boolean found = false;
        int position = 0;
        for (PodcastEpisode episode : playlist.getPodcastEpisodes()) {
            if (episode.getId().longValue() == download.podcastEpisodeID) {
                episode.downloadProgress = download.progress;
                found = true;
                break;
            }
            position++;
        }
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            // Copies into effectively final locals for the lambda. The UI work is posted with
            // runOnUiThread because update runs on whichever thread notifies it.
            boolean finalFound = found;
            int finalPosition = position;
            currentActivity.runOnUiThread(() -> {
                // The size check is repeated on the UI thread because the playlist can shrink
                // before the posted runnable runs.
                if (finalFound && finalPosition < playlist.size()) {
                    adapter.notifyItemChanged(finalPosition);
                } else {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void updateTotals() {
        // Skipped when the fragment is detached, so totals computed after detach are not shown.
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> {
                binding.totalStorage.setText(Helpers.getInstance().formatBytes(totalStorageValue));
                binding.totalTime.setText(Helpers.getInstance().formatTimePeriod(totalTimeValue));
            });
        }
    }

    /**
     * Takes the guid from the playlist itself and rebuilds the keys at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.playlist_guid = playlist.guid;
        updateEpisodeKeys();
    }

    /**
     * Looks the playlist up by guid in PlaylistManager, then rebuilds the keys the same way as the
     * other overload.
     */
    public void setPlaylist(String playlist_guid) {
        this.playlist = PlaylistManager.getInstance().get(playlist_guid);
        this.playlist_guid = playlist_guid;
        updateEpisodeKeys();
    }

    /**
     * Callback for doEpisodeAction; key is the selection key under which the episode was found in
     * episodeMap.
     */
    interface OnEpisodeActionSelected {
        void doEpisodeAction(PodcastEpisode episode, Long key);
    }

}
