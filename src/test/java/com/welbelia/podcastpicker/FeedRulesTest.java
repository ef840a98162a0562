/*
 * Checks feed parsing and merging directly on Podcast objects without the network, plus how the
 * episode page caps its list. Feeds are built as strings and parsed with updateFromFeed, whose
 * second argument decides whether an unchanged feed is parsed again. The first test follows one
 * podcast through a subscription, an update that renames one episode and adds another, and
 * repeated unchanged updates; the second sets the maximum-episodes setting before subscribing and
 * reads the rows PodcastActivity lays out.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The feed rules under J2/J3/J5/J9: merging updates by GUID, played marks, the unchanged-feed skip, the episode cap. */
public class FeedRulesTest extends AppTestBase {

    private static String[] item(String title, String guid, int day) {
        // Weekday names run only from Sun to Wed, so day must be 1 to 4, or the lookup throws; day
        // 2 maps to Mon.
        String weekday = new String[]{"Sun", "Mon", "Tue", "Wed"}[day - 1];
        // The media URLs are never fetched; these tests only parse feeds.
        return new String[]{title, guid, "http://feeds.example/" + guid + ".mp3", weekday + ", " + day + " Jan 2023 10:00:00 +0000"};
    }

    private static Podcast subscribed(String feedXml) {
        Podcast podcast = new Podcast();
        podcast.feedUrl = "http://feeds.example/rules.xml";
        // Parsed with force before subscribing, so the podcast has its name and episodes when
        // stored.
        podcast.updateFromFeed(feedXml, true);
        DataModel.getDataModel().subscribeToPodcast(podcast);
        return podcast;
    }

    @Test
    public void updatesMergeEpisodesByGuidAndOnlyNewOnesAreUnplayed() {
        String first = rss("Rules", "Rita", item("Episode 1", "g-1", 2),
                new String[]{"Announcement", "g-x", null, "Mon, 2 Jan 2023 11:00:00 +0000"});
        Podcast podcast = subscribed(first);
        List<PodcastEpisode> episodes = podcast.getPodcastEpisodes();
        assertEquals(1, episodes.size());             // an item without media is not an episode
        assertTrue(episodes.get(0).played);           // a fresh subscription starts with everything played
        assertEquals(0, podcast.getUnplayedCount());

        // same GUID with a new title: updated in place; a new GUID: added, unplayed
        podcast.updateFromFeed(rss("Rules", "Rita", item("Episode 1 (remastered)", "g-1", 2),
                item("Episode 2", "g-2", 3)), false);
        episodes = podcast.getPodcastEpisodes();
        assertEquals(2, episodes.size());
        // Newest first: Episode 2, dated day 3, is at index 0.
        assertEquals("Episode 2", episodes.get(0).name);
        assertFalse(episodes.get(0).played);
        assertEquals("Episode 1 (remastered)", episodes.get(1).name);
        assertTrue(episodes.get(1).played);
        assertEquals(1, podcast.getUnplayedCount());

        // an unchanged feed is not parsed again unless forced
        String second = rss("Rules", "Rita", item("Episode 2", "g-2", 3));
        // This call parses second, which differs from the previous feed; the next call with the
        // same text is skipped, which the local rename reveals.
        podcast.updateFromFeed(second, false);
        podcast.name = "Renamed here";
        podcast.updateFromFeed(second, false);
        assertEquals("Renamed here", podcast.name);
        // Forcing re-parses the same text and restores the feed's title.
        podcast.updateFromFeed(second, true);
        assertEquals("Rules", podcast.name);
    }

    @Test
    public void episodesPageShowsOnlyTheNewestUpToTheCap() {
        // Cap of 2 with three items given out of date order: the page must show Newest (day 4) and
        // Middle (day 3) and drop Oldest.
        PodcastPickerApp.globalSettings.setMaximumEpisodes(2);
        subscribed(rss("Capped", "Carl", item("Oldest", "c-1", 2), item("Newest", "c-3", 4), item("Middle", "c-2", 3)));

        PodcastActivity activity = Robolectric.buildActivity(PodcastActivity.class,
                new Intent().putExtra("podcast_idx", 0)).setup().get();
        RecyclerView list = activity.findViewById(R.id.episode_recycler_view);
        await(() -> list.getChildCount() == 2);
        // The adapter count is checked as well, so the cap limits the data and not just the
        // visible rows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Newest", ((TextView) list.getChildAt(0).findViewById(R.id.text_episode_name)).getText().toString());
        assertEquals("Middle", ((TextView) list.getChildAt(1).findViewById(R.id.text_episode_name)).getText().toString());
    }
}
