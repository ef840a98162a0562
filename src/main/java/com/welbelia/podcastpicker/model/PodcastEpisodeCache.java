/*
 * Keeps one PodcastEpisode instance per database id in a process-wide LongSparseArray, so every
 * caller that fetches the same id gets the same object and sees the same in-memory state. The
 * query methods fetch only ids with SugarRecord.findIds and resolve each through findById, which
 * loads and caches an episode on a miss. invalidate drops every entry; removeAllEpisodes evicts a
 * podcast's episodes and deletes their rows.
 */
package com.welbelia.podcastpicker.model;

import androidx.collection.LongSparseArray;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PodcastEpisodeCache {
    /**
     * The synchronized methods lock on the class; add, invalidate and remove take no lock.
     */
    private static final LongSparseArray<PodcastEpisode> idCache = new LongSparseArray<>();

    public static void add(PodcastEpisode podcastEpisode)
    {
        // Keeps an already cached instance rather than replacing it. A record with a null id fails
        // when the id is unboxed to the long key.
        if (idCache.get(podcastEpisode.getId()) == null) {
            idCache.put(podcastEpisode.getId(), podcastEpisode);
        }
    }

    private static PodcastEpisode find(PodcastEpisode episode)
    {
        // Returns the cached instance if there is one; otherwise registers the given episode and
        // returns it.
        PodcastEpisode existing = idCache.get(episode.getId());
        if (existing == null) {
            idCache.put(episode.getId(), episode);
        }
        else {
            episode = existing;
        }

        return episode;
    }

    public static List<PodcastEpisode> findAllDownloadedPodcastEpisodes()
    {
        // Booleans are stored as 1 and 0, hence the "1" argument.
        return findAllPodcastEpisodes("MEDIA_FILE_AVAILABLE = ?", String.valueOf(1));
    }

    static List<PodcastEpisode> findAllDownloadingPodcastEpisodes()
    {
        return findAllPodcastEpisodes("IS_DOWNLOADING = ?", String.valueOf(1));
    }

    static synchronized List<PodcastEpisode> findAllPlayedMediaPodcastEpisodes(Long podcastID)
    {
        List<PodcastEpisode> episodes = new ArrayList<>();
        // Episodes of one podcast that are played and still have a downloaded file.
        List<Long> ids = SugarRecord.findIds(PodcastEpisode.class, "PODCAST_ID = ? AND PLAYED = ? AND MEDIA_FILE_AVAILABLE = ?",
                new String[]{String.valueOf(podcastID), String.valueOf(1), String.valueOf(1)}, null, null, null);
        for (Long id : ids) {
            PodcastEpisode episode = findById(id);
            episodes.add(episode);
        }

        return episodes;
    }

    static synchronized List<PodcastEpisode> findAllPodcastEpisodes(Long podcastID)
    {
        List<PodcastEpisode> episodes = new ArrayList<>();
        List<Long> ids = SugarRecord.findIds(PodcastEpisode.class, "PODCAST_ID = ?", new String[]{String.valueOf(podcastID)}, null, null, null);
        for (Long id : ids) {
            PodcastEpisode episode = findById(id);
            episodes.add(episode);
        }

        return episodes;
    }

    static List<PodcastEpisode> findAllUnplayedPodcastEpisodes()
    {
        // Every unplayed episode is fetched first; those without a downloaded file are then kept
        // only if their podcast exists and is subscribed. Removing an episode from this list does
        // not evict it from the cache.
        List<PodcastEpisode> unplayedList = findAllPodcastEpisodes("PLAYED = ?", String.valueOf(0));
        Iterator<PodcastEpisode> iterator = unplayedList.iterator();
        while (iterator.hasNext()) {
            PodcastEpisode episode = iterator.next();
            if (!episode.mediaFileAvailable) {
                Podcast podcast = DataModel.getDataModel().getPodcast(episode.podcastID);
                if (podcast == null || !podcast.subscribed) {
                    iterator.remove();
                }
            }
        }
        return unplayedList;
    }

    static synchronized PodcastEpisode findById(Long id)
    {
        PodcastEpisode episode = idCache.get(id);
        if (episode == null) {
            // A miss goes to the database, and a null result isn't cached, so repeated lookups of
            // a missing id keep querying.
            episode = SugarRecord.findById(PodcastEpisode.class, id);
            if (episode != null) {
                idCache.put(episode.getId(), episode);
            }
        }
        return episode;
    }

    public static void invalidate()
    {
        // Later lookups create fresh instances, while references already handed out stay with
        // callers but are no longer shared.
        idCache.clear();
    }

    private static void remove(PodcastEpisode episode)
    {
        idCache.remove(episode.getId());
    }

    static synchronized void removeAllEpisodes(Long podcastID)
    {
        DataModel dataModel = DataModel.getDataModel();
        // Each episode leaves the playlist and the cache before the bulk delete removes the rows.
        for (PodcastEpisode episode : findAllPodcastEpisodes(podcastID)) {
            if (episode.inPlaylist) {
                dataModel.removeFromPlaylist(episode);
            }
            remove(episode);
        }

        SugarRecord.deleteAll(PodcastEpisode.class, "PODCAST_ID = ?", String.valueOf(podcastID));
    }

    static synchronized List<PodcastEpisode> findAllPodcastEpisodes(String whereClause, String... whereArgs)
    {
        List<PodcastEpisode> episodes = new ArrayList<>();
        // Results keep the order that findIds returns.
        List<Long> ids = SugarRecord.findIds(PodcastEpisode.class, whereClause, whereArgs);
        for (Long id : ids) {
            PodcastEpisode episode = findById(id);
            episodes.add(episode);
        }

        return episodes;
    }
}
