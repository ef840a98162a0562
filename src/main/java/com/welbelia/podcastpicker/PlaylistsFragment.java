/*
 * Shows all playlists in a RecyclerView and opens a playlist screen when a row is tapped. A
 * long-press context menu offers rename and delete, and an options menu leads to about, privacy,
 * settings and FAQ. onCreateView inflates the binding and calls initViews, which creates the
 * adapter and fills it from PlaylistManager.getAll(). onResume reloads that list and registers the
 * fragment as an Observer of PlaylistManager and PodcastDownloadManager, and onPause removes it.
 * Observer callbacks are moved to the UI thread before the adapter is refreshed. The adapter's
 * stored long-press position ties a context menu choice to its playlist.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welbelia.podcastpicker.databinding.FragmentPlaylistsBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.privacymanager.PrivacyManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlaylistsFragment extends Fragment implements Observer {

    private static final String TAG = "PlaylistsFragment";
    private FragmentPlaylistsBinding binding;
    private PlaylistListItemSelectorAdapter adapter;
    private PodcastDownloadManager podcastDownloadManager;

    public PlaylistsFragment() {
    }

    /**
     * Called from a row's click with its adapter position; the playlist GUID goes to
     * PlaylistActivity as the "playlist_guid" extra. Nothing happens while the fragment is
     * detached (null activity).
     */
    void handleClick(int position) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "clicked on row: " + position);
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null) {
            Intent intent = new Intent(parent, PlaylistActivity.class);
            intent.putExtra("playlist_guid", adapter.getSelectedPlaylistGUID(position));
            startActivity(intent);
        }
    }

    protected void initViews() {
        // Kept in a field so onResume and onPause add and remove this fragment on the same
        // manager.
        podcastDownloadManager = PodcastDownloadManager.getInstance();

        binding.playlistRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PlaylistListItemSelectorAdapter(this);
        adapter.setPlaylists(PlaylistManager.getInstance().getAll());
        binding.playlistRecyclerView.setAdapter(adapter);

        binding.addButton.setImageResource(R.drawable.ic_add_white_24dp);
        binding.addButton.setOnClickListener(view -> {
            Intent addPlaylistIntent =
                    new Intent(getActivity(), AddPlaylistActivity.class);
            startActivity(addPlaylistIntent);
        });
        Activity parent = getActivity();

        if (parent != null) {
            // Register context menu for the RecyclerView
            parent.registerForContextMenu(binding.playlistRecyclerView);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        boolean handled = false;

        // Context item selections are offered to fragments in turn. Only a fragment marked visible
        // acts; otherwise false is returned so another handler can take the item.
        if (getUserVisibleHint()) {
            // Decode which item was selected
            String playlistGUID = adapter.getSelectedPlaylistGUID(adapter.getPosition());

            int itemId = item.getItemId();
            if (itemId == R.id.action_edit_name) {
                Intent editPlaylistIntent =
                        new Intent(getActivity(), EditPlaylistActivity.class);
                editPlaylistIntent.putExtra("playlist_guid", playlistGUID);
                startActivity(editPlaylistIntent);
                handled = true;

            } else if (itemId == R.id.action_delete) {
                Playlist playlist = PlaylistManager.getInstance().get(playlistGUID);
                // Special playlists are never deleted here, but the item still counts as handled.
                if (playlist != null && !playlist.specialPlaylist) {
                    List<PodcastEpisode> episodesOfPlaylist = playlist.getPodcastEpisodes();
                    // Each episode of the playlist is unflagged and saved before the playlist
                    // itself is removed.
                    for (PodcastEpisode episode : episodesOfPlaylist) {
                        episode.inPlaylist = false;
                        episode.save();
                    }
                    PlaylistManager.getInstance().remove(playlist);
                    DataModel.getDataModel().invalidate();
                    // The adapter gets the new list before notifyItemRemoved, so its item count
                    // already reflects the removal when the row at the long-pressed position is
                    // animated out.
                    adapter.setPlaylists(PlaylistManager.getInstance().getAll());
                    adapter.notifyItemRemoved(adapter.getPosition());
                }
                handled = true;
            } else {
                return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main_compact, menu);
        MenuItem actionPrivacy = menu.findItem(R.id.action_privacy);

        if (actionPrivacy != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The privacy item's title is replaced by the one PrivacyManager provides, only
                // while the fragment is attached.
                actionPrivacy.setTitle(PrivacyManager.getInstance().getPrivacyPolicyTitle(activity));
            }
        }
    }

    @Override
    public @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        binding = FragmentPlaylistsBinding.inflate(inflater, container, false);
        initViews();

        return binding.getRoot();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Context context = getActivity();
        // While detached, no item is handled here and every selection goes to the superclass.
        if (context != null) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_about) {
                Intent aboutIntent = new Intent(context.getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            } else if (itemId == R.id.action_privacy) {
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                // AboutActivity is opened with tab_idx set to 1, the privacy tab.
                aboutIntent.putExtra("tab_idx", 1);
                startActivity(aboutIntent);
                return true;
            } else if (itemId == R.id.action_settings) {
                Intent settingsIntent = new Intent(context.getApplicationContext(), SettingsGlobalActivity.class);
                startActivity(settingsIntent);
                return true;
            } else if (itemId == R.id.action_faq) {
                // The FAQ address comes from a string resource and opens in whichever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(getString(R.string.faq_url));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so a paused fragment receives no change
        // notifications.
        PlaylistManager.getInstance().deleteObserver(this);
        podcastDownloadManager.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        PlaylistManager.getInstance().addObserver(this);
        podcastDownloadManager.addObserver(this);

        // Changes made while paused went unobserved, so the list is reloaded in full.
        adapter.setPlaylists(PlaylistManager.getInstance().getAll());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        Activity activity = getActivity();

        if (activity != null) {
            // Adapter notifications must run on the main thread, and observers can be called from
            // other threads.
            activity.runOnUiThread(() -> {
                if (data == null) {
                    update();
                } else {
                    int podcastStatus = ((PodcastDownload) data).status;
                    if (podcastStatus == DownloadManager.STATUS_FAILED ||
                            podcastStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        update();
                    }
                }
            });
        }
    }

    /**
     * Replaces the adapter's list with a fresh copy from PlaylistManager and redraws every row.
     */
    public void update() {
        FileLog.i(TAG, "Updating playlist entries");
        adapter.setPlaylists(PlaylistManager.getInstance().getAll());
        adapter.notifyDataSetChanged();
    }
}
