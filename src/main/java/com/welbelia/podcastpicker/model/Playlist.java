/*
 * Persists a playlist row and keeps its episodes in memory as keys of the form
 * podcastID|episodeID, stored in the table as one comma-joined string. The key list loads lazily
 * on first access. Special playlists rebuild it from a PodcastEpisodeCache query chosen by guid,
 * and the others split the stored string. Loads that find episodes, add, and both sort methods run
 * doSort, which resolves keys to episodes through DataModel, reorders them by sortOrder and drops
 * keys that no longer resolve. save turns the in-memory list back into the stored string before
 * the row is written, so changes from add, remove, moveItem or setEpisodes persist only once save
 * runs.
 */
package com.welbelia.podcastpicker.model;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.orm.annotation.Table;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Table(name = "playlist")
public class Playlist extends SugarRecord {

    /**
     * Guids of the built-in playlists, which PlaylistManager also uses as cache keys; the first
     * three select the episode query in loadEpisodes.
     */
    @Ignore
    public static final String GUID_UNPLAYED = "unplayed";
    @Ignore
    public static final String GUID_DOWNLOADED = "downloaded";
    @Ignore
    public static final String GUID_DOWNLOADING = "downloading";
    @Ignore
    public static final String GUID_STREAMING_PLAYLIST = "streaming";
    @Ignore
    public static final String GUID_PODCAST_PLAYLIST = "podcast";

    /**
     * Values for sortOrder, read by doSort; only under SORT_MANUALLY do positions set by moveItem
     * survive a later sort.
     */
    @Ignore
    public static final int SORT_FEED_A_Z = 1;
    @Ignore
    public static final int SORT_FEED_Z_A = 2;
    @Ignore
    public static final int SORT_OLDEST_FIRST = 3;
    @Ignore
    public static final int SORT_NEWEST_FIRST = 4;
    @Ignore
    public static final int SORT_MANUALLY = 5;

    @Ignore
    private static final String TAG = "Playlist";

    /**
     * Fixed at construction; true makes loadEpisodes rebuild from a query instead of the stored
     * keys, and makes remove leave the episode's inPlaylist flag alone.
     */
    public final boolean specialPlaylist;
    public String name;
    public String guid;
    public int sortOrder;
    /**
     * Holds one of the podcastID|episodeID keys from the list, not a plain episode id; empty means
     * no current episode.
     */
    public String currentEpisodeGUID;
    boolean podcastPlaylist;
    /**
     * Null until first access and excluded from the table; flatEpisodeGUIDs below is its persisted
     * form.
     */
    @Ignore
    private List<String> episodes;
    /**
     * Comma-joined keys such as "3|10,3|11"; rewritten by save and blanked by clear.
     */
    private String flatEpisodeGUIDs;

    /**
     * Gives each new user playlist a random UUID guid, which will not match the fixed special
     * guids, and starts it newest first with no episodes.
     */
    public Playlist() {
        name = "";
        flatEpisodeGUIDs = "";
        guid = UUID.randomUUID().toString();
        specialPlaylist = false;
        podcastPlaylist = false;
        sortOrder = SORT_NEWEST_FIRST;
        currentEpisodeGUID = "";
    }

    /**
     * Lets PlaylistManager create special playlists under a fixed guid.
     */
    public Playlist(String name, String guid, boolean specialPlaylist) {
        this.name = name;
        flatEpisodeGUIDs = "";
        this.guid = guid;
        this.specialPlaylist = specialPlaylist;
        this.podcastPlaylist = false;
        sortOrder = SORT_NEWEST_FIRST;
        currentEpisodeGUID = "";
    }

    /**
     * Resolves every key with getEpisode(int), sorts the resolved episodes and rewrites the list
     * from them, so keys whose podcast or episode no longer exists are dropped. Under
     * SORT_MANUALLY it returns first and the list, stale keys included, stays as it is. Does not
     * save.
     */
    private void doSort() {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "Playlist::sort - " + this.name);
            FileLog.d(TAG, "guid: " + this.guid);
            FileLog.d(TAG, "sortOrder: " + this.sortOrder);
        }
        if (this.sortOrder == SORT_MANUALLY) {
            return;
        }
        // Get list of episodes:
        ArrayList<PodcastEpisode> episodeList = new ArrayList<>();
        // Nothing changes the list until the clear below, so size stays fixed across passes.
        for (int i = 0; i < getEpisodes().size(); i++) {
            PodcastEpisode podcastEpisode = this.getEpisode(i);
            if (podcastEpisode != null) {
                episodeList.add(podcastEpisode);
            }
        }
        // Sort list of episodes:
        if (episodeList.size() > 1) {
            // Collections.sort is stable, so pairs that compare as 0 keep their previous relative
            // order; an unknown sortOrder returns 0 for every pair and leaves the order unchanged.
            Collections.sort(episodeList, (ep1, ep2) -> {
                int result = 0;
                if (null == ep1) {
                    if (null != ep2) {
                        result = 1;
                    }
                } else if (null == ep2) {
                    result = -1;
                } else {
                    DataModel dataModel = DataModel.getDataModel();
                    long ep1PubDate = ep1.pubDateMilliseconds;
                    long ep2PubDate = ep2.pubDateMilliseconds;

                    switch (this.sortOrder) {
                        case Playlist.SORT_FEED_A_Z:
                            // String.compareTo is case-sensitive, so uppercase ASCII names sort
                            // before lowercase ones.
                            Podcast podcast1 = dataModel.getPodcast(ep1.podcastID);
                            Podcast podcast2 = dataModel.getPodcast(ep2.podcastID);
                            result = podcast1.name.compareTo(podcast2.name);
                            if (0 == result) {
                                if (ep1PubDate != ep2PubDate) {
                                    // smaller pub date first:
                                    result = ep1PubDate < ep2PubDate ? -1 : 1;
                                }
                            }
                            break;
                        case Playlist.SORT_FEED_Z_A:
                            Podcast podcast3 = dataModel.getPodcast(ep1.podcastID);
                            Podcast podcast4 = dataModel.getPodcast(ep2.podcastID);
                            // Operands are swapped to reverse the name order; within one podcast,
                            // ties go newest first, the opposite of A–Z.
                            result = podcast4.name.compareTo(podcast3.name);
                            if (0 == result) {
                                if (ep1PubDate != ep2PubDate) {
                                    // larger pub date first:
                                    result = ep1PubDate >= ep2PubDate ? -1 : 1;
                                }
                            }
                            break;
                        case Playlist.SORT_OLDEST_FIRST: {
                            if (ep1PubDate != ep2PubDate) {
                                // smaller pub date first:
                                result = ep1PubDate >= ep2PubDate ? 1 : -1;
                            }
                        }
                        break;
                        case Playlist.SORT_NEWEST_FIRST: {
                            // With ep1 at 100 and ep2 at 200 the result is 1, placing ep2 first;
                            // equal dates give 0.
                            if (ep1PubDate != ep2PubDate) {
                                // larger pub date first:
                                result = ep1PubDate >= ep2PubDate ? -1 : 1;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                return result;
            });
        }
        // clear also blanks flatEpisodeGUIDs; the list is rebuilt from the sorted episodes, with
        // keys regenerated from podcastID and getId().
        this.clear();
        for (PodcastEpisode episode : episodeList) {
            if (episode != null) {
                this.getEpisodes().add(episode.podcastID + "|" + episode.getId());
            }
        }
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "Playlist::sort - " + this.name + " - done");
        }
    }

    // Split up and load playlist in memory:
    private void loadEpisodes() {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "loadEpisodes for playlist: " + name);
            FileLog.d(TAG, "guid: " + guid);
        }
        // Assigned before the branches so that append, sort and save, which all go through
        // getEpisodes, see a non-null list and do not start a second load.
        episodes = new ArrayList<>();
        // A special guid without a query here, such as streaming or podcast, leaves the list empty
        // and skips the sort.
        if (specialPlaylist) {
            List<PodcastEpisode> specialPlaylistEpisodes = null;
            if (guid.equals(GUID_UNPLAYED)) {
                specialPlaylistEpisodes = PodcastEpisodeCache.findAllUnplayedPodcastEpisodes();
            } else if (guid.equals(GUID_DOWNLOADED)) {
                specialPlaylistEpisodes = PodcastEpisodeCache.findAllDownloadedPodcastEpisodes();
            } else if (guid.equals(GUID_DOWNLOADING)) {
                specialPlaylistEpisodes = PodcastEpisodeCache.findAllDownloadingPodcastEpisodes();
            }
            if (specialPlaylistEpisodes != null) {
                for (PodcastEpisode episode : specialPlaylistEpisodes) {
                    this.append(episode);
                }
                // sort also saves, so the query result replaces the stored keys of the special
                // playlist.
                this.sort();
            }
        } else if (!flatEpisodeGUIDs.isEmpty()) {
            // split keeps the order written by the last save; sort() may reorder it and saves.
            Collections.addAll(episodes, flatEpisodeGUIDs.split(","));
            sort();
        }
    }

    /**
     * Adds only if the key is absent, then sorts; append skips both the check and the sort, so
     * loadEpisodes can add a batch and sort once.
     */
    public void add(PodcastEpisode episode) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "Playlist: " + this.name);
            FileLog.d(TAG, "Adding episode: " + episode.name);
        }
        if (!hasEpisode(episode)) {
            this.getEpisodes().add(episode.podcastID + "|" + episode.getId());
            doSort();
        }
    }

    public void append(PodcastEpisode episode) {
        this.getEpisodes().add(episode.podcastID + "|" + episode.getId());
    }

    /**
     * Blanking flatEpisodeGUIDs means a later loadEpisodes on a user playlist finds nothing to
     * split.
     */
    public void clear() {
        if (episodes != null) {
            episodes.clear();
        }
        flatEpisodeGUIDs = "";
    }

    public PodcastEpisode getCurrentEpisode() {
        PodcastEpisode episode = null;
        if (null != currentEpisodeGUID && 0 < currentEpisodeGUID.length()) {
            episode = this.getEpisode(currentEpisodeGUID);
        }
        return episode;
    }

    /**
     * Linear scan; a missing key gives 0, the same as a match at the first entry. With keys
     * [a,b,c], current b gives 1 and current x gives 0.
     */
    public int getCurrentIndex() {
        int index = 0;
        boolean foundIt = false;
        for (String episodeGUID : this.getEpisodes()) {
            if (currentEpisodeGUID.equals(episodeGUID)) {
                foundIt = true;
                break;
            }
            ++index;
        }
        if (!foundIt) {
            index = 0;
        }
        return index;
    }

    /**
     * Positions at or past the end give null, as do keys whose podcast or episode cannot be found.
     */
    public PodcastEpisode getEpisode(int pos) {
        if (null == episodes) {
            loadEpisodes();
        }
        PodcastEpisode episode = null;
        if (episodes.size() > pos) {
            episode = getEpisode(this.episodes.get(pos));
        }
        return episode;
    }

    public List<String> getEpisodes() {
        if (null == episodes) {
            loadEpisodes();
        }
        return episodes;
    }

    public List<PodcastEpisode> getPodcastEpisodes() {
        ArrayList<PodcastEpisode> episodeList = new ArrayList<>();
        for (int i = 0; i < getEpisodes().size(); i++) {
            PodcastEpisode podcastEpisode = this.getEpisode(i);
            if (podcastEpisode != null) {
                episodeList.add(podcastEpisode);
            }
        }
        return episodeList;
    }

    /**
     * Compares keys built as in add, so two episode objects with the same podcastID and id count
     * as one entry; null gives false.
     */
    public boolean hasEpisode(PodcastEpisode episode) {
        boolean result = false;
        if (null != episode) {
            String episodeKey = episode.podcastID + "|" + episode.getId();
            for (String playlistEpisodeGUID : this.getEpisodes()) {
                if (playlistEpisodeGUID.equals(episodeKey)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Adjacent swaps shift the entries in between one step toward the vacated slot: moving 0 to 2
     * in [A,B,C,D] gives [B,A,C,D], then [B,C,A,D]. Neither saves nor changes sortOrder, so the
     * next doSort outside SORT_MANUALLY reorders the list again.
     */
    public void moveItem(int fromPosition, int toPosition) {

        List<String> list = this.getEpisodes();

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(list, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(list, i, i - 1);
            }
        }
    }

    /**
     * Because clear blanks flatEpisodeGUIDs first, a user playlist reloads empty; only special
     * playlists come back filled, from their query.
     */
    void refresh() {
        this.clear();
        this.loadEpisodes();
    }

    /**
     * A resolvable entry goes through remove(PodcastEpisode), an unresolvable one within range is
     * removed directly, and an out-of-range position changes nothing.
     */
    public void remove(int position) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "Playlist: " + this.name);
            FileLog.d(TAG, "Removing episode at index: " + position);
        }
        PodcastEpisode episode = getEpisode(position);
        if (episode != null) {
            this.remove(episode);
        } else if (position < getEpisodes().size()) {
            // The key no longer resolves to an episode; the stale entry is dropped by position.
            getEpisodes().remove(position);
        }
    }

    /**
     * Returns false when the key is absent. Only playlists that are neither special nor
     * per-podcast clear and save the episode's inPlaylist flag; the playlist itself is not saved
     * here.
     */
    public boolean remove(PodcastEpisode episode) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "Playlist: " + this.name);
            FileLog.d(TAG, "Removing episode: " + episode.name);
        }
        boolean success = false;
        if (hasEpisode(episode)) {
            String episodeKey = episode.podcastID + "|" + episode.getId();
            // List.remove(Object) drops only the first matching key.
            this.getEpisodes().remove(episodeKey);
            if (!this.specialPlaylist && !this.podcastPlaylist) {
                episode.inPlaylist = false;
                episode.save();
            }
            success = true;
        }
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "success: " + success);
        }
        return success;
    }

    /**
     * Flattens the key list into flatEpisodeGUIDs, e.g. ["3|10","3|11"] becomes "3|10,3|11", then
     * lets SugarRecord write the row. getEpisodes may load first, and for a special playlist that
     * load sorts and calls save again, which the reentrant lock allows.
     */
    @Override
    public synchronized long save() {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "Playlist::save - " + this.name);
            FileLog.d(TAG, "guid: " + this.guid);
        }
        List<String> localEpisodes = getEpisodes();
        if (null != localEpisodes) {
            flatEpisodeGUIDs = "";
            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (String episodeGUID : localEpisodes) {
                if (first) {
                    sb.append(episodeGUID);
                    first = false;
                } else {
                    sb.append(",");
                    sb.append(episodeGUID);
                }
            }
            flatEpisodeGUIDs = sb.toString();
        } else {
            flatEpisodeGUIDs = "";
        }
        return super.save();
    }

    /**
     * Replaces the list reference without sorting; persisted only when save runs.
     */
    public void setEpisodes(List<String> newEpisodes) {
        episodes = newEpisodes;
    }

    public int size() {
        return getEpisodes().size();
    }

    /**
     * Reorders by the current sortOrder and persists.
     */
    void sort() {
        doSort();
        this.save();
    }

    /**
     * Steps the current key back one entry and needs a non-empty list. An unknown current key
     * gives index 0, so it also lands on the last entry; with three entries and current at 0,
     * newIndex is -1 and becomes 2.
     */
    void updateCurrentEpisode() {
        int newIndex = getCurrentIndex() - 1;
        if (newIndex < 0) {
            // wrap around to the last entry:
            newIndex = this.size() - 1;
        }
        currentEpisodeGUID = this.getEpisodes().get(newIndex);
    }

    /**
     * The new order and the reordered list are persisted in one save.
     */
    public void sort(int sortOrder) {
        this.sortOrder = sortOrder;
        doSort();
        save();
    }

    /**
     * The pipe is escaped because split takes a regular expression. Both halves must parse as
     * longs or parseLong throws NumberFormatException; an unknown podcast id gives null.
     */
    private PodcastEpisode getEpisode(String episodeID) {
        PodcastEpisode podcastEpisode = null;
        if (null != episodeID) {
            String[] parts = episodeID.split("\\|");
            DataModel dataModel = DataModel.getDataModel();
            Podcast podcast = dataModel.getPodcast(Long.parseLong(parts[0]));
            if (podcast != null) {
                podcastEpisode = podcast.getPodcastEpisode(Long.parseLong(parts[1]));
            }
        }
        return podcastEpisode;
    }
}
