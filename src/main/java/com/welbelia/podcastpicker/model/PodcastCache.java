/*
 * Keeps one in-memory Podcast per database id in a static map, so callers that load the same
 * podcast share one object. Lookups check the map first and fall back to Sugar ORM queries. add
 * merges a newer copy's fields into an already cached object instead of replacing it, so holders
 * of the old reference see the change. invalidate empties the map, after which the next lookups
 * cache fresh objects from the database.
 */
package com.welbelia.podcastpicker.model;

import androidx.collection.LongSparseArray;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class PodcastCache {

	static private final LongSparseArray<Podcast> idCache = new LongSparseArray<>();

	public static void add(Podcast pod) {
		// The cached object is kept and only the fields listed below are copied; its id, episodes
		// and feed hash stay as they were.
		Podcast foundPodcast = idCache.get(pod.getId());
		if (foundPodcast == null) {
			idCache.put(pod.getId(), pod);
		} else {
			foundPodcast.author = pod.author;
			foundPodcast.name = pod.name;
			foundPodcast.subscribed = pod.subscribed;
			foundPodcast.feedUrl = pod.feedUrl;
			foundPodcast.lastBuildDate = pod.lastBuildDate;
			foundPodcast.shortDescription = pod.shortDescription;
			foundPodcast.description = pod.description;
			foundPodcast.summary = pod.summary;
			foundPodcast.webSite = pod.webSite;
			foundPodcast.language = pod.language;
			foundPodcast.copyright = pod.copyright;
			foundPodcast.explicit = pod.explicit;
			foundPodcast.logoUrl = pod.logoUrl;
		}
	}

	/**
	 * Returns the cached object for the podcast's id, caching the given one when there is none.
	 */
	private static Podcast find(Podcast pod) {
		Podcast foundPodcast = idCache.get(pod.getId());
		if (foundPodcast == null) {
			foundPodcast = pod;
			idCache.put(pod.getId(), pod);
		}

		return foundPodcast;
	}

	/**
	 * Rows from the database are swapped for a cached object when one exists; otherwise the first
	 * row is returned without being cached, or null when no row has this URL.
	 */
	public static Podcast findByFeedUrl(String feedUrl) {
		List<Podcast> podcasts =
				SugarRecord.find(Podcast.class, "FEED_URL = ?", feedUrl);

		// prefer the cached instance of the podcast
		for (Podcast podcast : podcasts) {
			Podcast foundPodcast = idCache.get(podcast.getId());
			if (foundPodcast != null) {
				return foundPodcast;
			}
		}
		return podcasts.size() > 0 ? podcasts.get(0) : null;
	}

	public static Podcast findById(Long id) {
		Podcast foundPodcast = idCache.get(id);
		if (foundPodcast == null) {
			// A database hit is cached so later lookups by id return the same object.
			foundPodcast = SugarRecord.findById(Podcast.class, id);
			if (foundPodcast != null)
				idCache.put(foundPodcast.getId(), foundPodcast);
		}
		return foundPodcast;
	}

	static List<Podcast> getSubscribedPodcasts() {
		// Make sure a podcast received from the DB is unique and ensured to be
		// the same object as the instance cached
		List<Podcast> subscribedPodcasts = new ArrayList<>();
		// Subscribed rows sorted by name without regard to case; each row is replaced by the
		// cached object for its id when one exists, so the returned list holds the shared
		// instances.
		List<Podcast> dbPodcasts =
				Podcast.find(Podcast.class,
						"SUBSCRIBED = ?",
						new String[]{"1"},
						null,
						"name COLLATE NOCASE",
						null);
		for (Podcast dbPodcast : dbPodcasts) {
			Podcast foundPodcast = idCache.get(dbPodcast.getId());
			if (foundPodcast == null) {
				foundPodcast = PodcastCache.find(dbPodcast);
				idCache.put(dbPodcast.getId(), dbPodcast);
				subscribedPodcasts.add(foundPodcast);
			} else {
				subscribedPodcasts.add(PodcastCache.find(foundPodcast));
			}
		}

		return subscribedPodcasts;
	}

	/**
	 * Clears every cached object; objects already handed out stay in use but are no longer
	 * returned by lookups.
	 */
	public static void invalidate() {
		// TODO: wait for all other operations on the cache to be finished
		// so the cache wont be used for just a bit
		idCache.clear();
	}

}
