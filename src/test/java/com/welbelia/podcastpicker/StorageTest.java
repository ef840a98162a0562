/*
 * Checks that a subscription written to podcasts.db survives closing and reopening the Sugar ORM
 * context. It subscribes to a served feed of two episodes, shuts the database down with the app's
 * in-memory caches and data model dropped, and starts it again. It then finds the podcast through
 * a query on the SUBSCRIBED column and deletes it along with its episodes.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.orm.SugarContext;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastEpisodeCache;

import org.junit.Test;

/** The app's records in podcasts.db: found by the app's own queries, counted and deleted, also after the database was closed and opened again. */
public class StorageTest extends AppTestBase {

    @Test
    public void subscriptionIsKeptWhenTheDatabaseIsOpenedAgain() {
        // The second episode carries the later pubDate, so the ordering check below expects "New"
        // at index 0.
        String[] older = {"Old", "s-1", serve("/1.mp3", new byte[]{1}), "Mon, 2 Jan 2023 10:00:00 +0000"};
        String[] newer = {"New", "s-2", serve("/2.mp3", new byte[]{1}), "Tue, 3 Jan 2023 10:00:00 +0000"};
        long id = subscribeByFeedUrl(serve("/kept.xml", rss("Kept", "Kim", older, newer))).getId();

        // Order matters: the context is closed and all three in-memory stores are cleared before
        // init, so the finds below can only read what was stored.
        SugarContext.terminate();
        PodcastCache.invalidate();
        PodcastEpisodeCache.invalidate();
        DataModel.getDataModel().invalidate();
        SugarContext.init(app());

        Podcast kept = Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1").get(0);
        assertEquals(id, (long) kept.getId());
        assertEquals("Kept", kept.name);
        assertEquals("New", kept.getPodcastEpisodes().get(0).name);
        assertEquals(2, kept.getPodcastEpisodes().size());
        // a fresh subscription has every episode played
        assertEquals(0, kept.getUnplayedCount());

        // Episodes go first, then the podcast; both are then checked as gone, by PODCAST_ID and by
        // id.
        kept.removeAllEpisodes();
        kept.delete();
        assertEquals(0, PodcastEpisode.count(PodcastEpisode.class, "PODCAST_ID = ?", String.valueOf(id)));
        assertNull(Podcast.findById(Podcast.class, id));
    }
}
