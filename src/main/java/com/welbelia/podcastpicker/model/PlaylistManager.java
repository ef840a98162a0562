/*
 * Keeps one process-wide cache of Playlist objects keyed by guid and notifies observers when the
 * special playlists are rebuilt. createInstance must run before getInstance, which dereferences
 * the stored instance and, on first use, fills the cache from every persisted Playlist row. On an
 * empty table it instead creates and saves four special playlists; otherwise it reloads the
 * unplayed, downloaded and downloading lists. Other calls read and change the cache under the
 * instance lock, and remove also deletes the row.
 */
package com.welbelia.podcastpicker.model;

import android.content.Context;

import com.orm.SugarRecord;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.logging.FileLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Set;

public class PlaylistManager extends Observable {

    private static final String TAG = "PlaylistManager";
    /**
     * Set once by createInstance; later calls with another context are ignored.
     */
    private static PlaylistManager objPlaylistManager = null;

    private Context applicationContext;
    private final HashMap<String, Playlist> playlistCache = new HashMap<>();
    private boolean isInitialized = false;

    PlaylistManager(Context context) {
        this.applicationContext = context;
    }

    public static void createInstance(Context context) {
        if (null == objPlaylistManager) {
            objPlaylistManager = new PlaylistManager(context);
        }
    }

    private Playlist createSpecialPlaylist(int stringRes, String guid) {
        Playlist playlist = new Playlist(this.applicationContext.getString(stringRes), guid, true);
        playlist.save();
        return playlist;
    }

    public static PlaylistManager getInstance() {
        // The check here is unlocked; init repeats it under the lock, so concurrent first calls
        // load only once.
        if (!objPlaylistManager.isInitialized) {
            objPlaylistManager.init();
        }
        return objPlaylistManager;
    }

    private synchronized void init() {
        if (!isInitialized) {
            List<Playlist> playlists = SugarRecord.listAll(Playlist.class);
            for (Playlist playlist : playlists) {
                add(playlist);
            }
            // Only a completely empty table triggers creation of the special playlists.
            if (playlists.size() == 0) {
                // Add special playlists:
                Playlist unplayedPlaylist = this.createSpecialPlaylist(R.string.unplayed, Playlist.GUID_UNPLAYED);
                this.add(unplayedPlaylist);
                // add downloaded playlist:
                Playlist downloadedPlaylist = this.createSpecialPlaylist(R.string.downloaded, Playlist.GUID_DOWNLOADED);
                this.add(downloadedPlaylist);
                // add downloading playlist:
                Playlist downloadingPlaylist = this.createSpecialPlaylist(R.string.active_downloads, Playlist.GUID_DOWNLOADING);
                this.add(downloadingPlaylist);
                // add streaming playlist:
                Playlist streamingPlaylist = this.createSpecialPlaylist(R.string.active_downloads, Playlist.GUID_STREAMING_PLAYLIST);
                this.add(streamingPlaylist);
            } else {
                this.updateAllSpecialPlaylists();
            }
            isInitialized = true;
        }
    }

    /**
     * Playlists with an empty guid are not cached, and for a guid already present the first
     * instance stays.
     */
    public synchronized void add(Playlist playlist) {
        if (playlist.guid.length() > 0) {
            if (null == playlistCache.get(playlist.guid)) {
                playlistCache.put(playlist.guid, playlist);
            }
        }
    }

    public synchronized Playlist get(String guid) {
        return playlistCache.get(guid);
    }

    /**
     * Order is fixed: unplayed, downloaded, downloading, then user playlists by name; a missing
     * special playlist appears as a null entry.
     */
    public synchronized List<Playlist> getAll() {
        List<Playlist> playlists = new ArrayList<>();
        playlists.add(playlistCache.get(Playlist.GUID_UNPLAYED));
        playlists.add(playlistCache.get(Playlist.GUID_DOWNLOADED));
        playlists.add(playlistCache.get(Playlist.GUID_DOWNLOADING));
        playlists.addAll(getUserPlaylists());
        return playlists;
    }

    /**
     * HashMap order is unspecified, so the case-insensitive name sort fixes the order; special,
     * per-podcast and streaming playlists are excluded.
     */
    public synchronized List<Playlist> getUserPlaylists() {
        List<Playlist> playlists = new ArrayList<>();
        Set<String> guids = playlistCache.keySet();
        for (String guid : guids) {
            Playlist playlist = playlistCache.get(guid);
            if (null != playlist &&
                    !playlist.specialPlaylist &&
                    !playlist.podcastPlaylist &&
                    !playlist.guid.equals(Playlist.GUID_STREAMING_PLAYLIST)) {
                playlists.add(playlist);
            }
        }
        Collections.sort(playlists, (lhs, rhs) -> lhs.name.compareToIgnoreCase(rhs.name));
        return playlists;
    }

    /**
     * Removes both the cache entry and the database row; an empty guid does nothing.
     */
    public synchronized void remove(Playlist playlist) {
        if (playlist.guid.length() > 0) {
            playlistCache.remove(playlist.guid);
            playlist.delete();
        }
    }

    public synchronized void updateAllSpecialPlaylists() {
        updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
        updateSpecialPlaylist(Playlist.GUID_DOWNLOADED);
        updateSpecialPlaylist(Playlist.GUID_DOWNLOADING);
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers();
    }

    public synchronized void updateSpecialPlaylist(String guid) {
        Playlist playlist = this.get(guid);
        if (null == playlist) {
            FileLog.e(TAG, "this can't happen");
        }
        if (null != playlist) {
            // refresh reloads from the episode query and, when it finds episodes, already sorts
            // and saves; the sort after it does both again.
            playlist.refresh();
            playlist.sort();
        }
    }

    /**
     * Returns the first non-special playlist holding the episode, or null; with several candidates
     * the winner depends on HashMap iteration order.
     */
    public synchronized Playlist get(PodcastEpisode episode) {
        Playlist playlistResult = null;
        Set<String> guids = playlistCache.keySet();
        for (String guid : guids) {
            Playlist playlist = playlistCache.get(guid);
            if (null != playlist && !playlist.specialPlaylist) {
                if (playlist.hasEpisode(episode)) {
                    playlistResult = playlist;
                    break;
                }
            }
        }
        return playlistResult;
    }
}
