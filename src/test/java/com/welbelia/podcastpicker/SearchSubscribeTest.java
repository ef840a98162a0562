/*
 * Tests searching a podcast directory and subscribing to a result, and the feed URL tab's handling
 * of empty and malformed input. The first test writes a one-entry catalogue JSON into a temporary
 * folder and starts a DirectoryServer on it. The entry points at an RSS feed the test serves. The
 * test then searches on AddPodcastActivity, opens the result's PodcastActivity and subscribes from
 * there. Results and errors arrive after the click returns, so the checks wait with await. The
 * second test does the same kind of waiting for the error dialog on the feed URL tab.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.Podcast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import directorystub.DirectoryServer;

/** J2 searching the directory and subscribing to a result; J3's error path (empty and malformed feed URLs). */
public class SearchSubscribeTest extends AppTestBase {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets the term before clicking, so the click searches for it.
     */
    private static void search(AddPodcastActivity add, String term) {
        ((EditText) add.findViewById(R.id.search_string)).setText(term);
        add.findViewById(R.id.search_button).performClick();
    }

    @Test
    public void searchShowsResultsAndSubscribesFromTheOverview() throws Exception {
        String feed = serve("/history.xml", rss("History Hour", "Ada Fenwick",
                new String[]{"Rome", "h-1", serve("/h1.mp3", "mp3"), "Mon, 2 Jan 2023 10:00:00 +0000"}));
        File catalogue = folder.newFile("catalogue.json");
        Files.writeString(catalogue.toPath(), "{\"podcasts\": [{\"name\": \"History Hour\", \"author\": \"Ada Fenwick\", "
                + "\"feed\": \"" + feed + "\", \"artwork\": \"\"}]}");
        DirectoryServer directory = DirectoryServer.start(catalogue);
        try {
            // tab_idx 0 opens the tab with the search field; the other test passes 1 for the feed
            // URL field.
            AddPodcastActivity add = Robolectric.buildActivity(AddPodcastActivity.class,
                    new Intent().putExtra("tab_idx", 0)).setup().get();
            View noResults = add.findViewById(R.id.no_results_text);
            RecyclerView list = add.findViewById(R.id.search_results_recyclerView);

            // "knitting" matches no catalogue entry, so the no-results text shows and the list is
            // empty.
            search(add, "knitting");
            await(() -> noResults.getVisibility() == View.VISIBLE);
            assertEquals(0, list.getAdapter().getItemCount());

            search(add, "history");
            await(() -> list.getChildCount() == 1);
            assertEquals(View.GONE, noResults.getVisibility());
            View row = list.getChildAt(0);
            assertEquals("History Hour", ((TextView) row.findViewById(R.id.text_podcast_name)).getText().toString());
            assertEquals("Ada Fenwick", ((TextView) row.findViewById(R.id.text_podcast_author)).getText().toString());
            // The subscribed marker is blank while the podcast is not yet subscribed.
            assertEquals("", ((TextView) row.findViewById(R.id.text_podcast_subscribed)).getText().toString());

            row.performClick();
            // A one-element array, so the lambda polled by await can store the intent it finds.
            Intent[] opened = new Intent[1];
            await(() -> (opened[0] = shadowOf(add).getNextStartedActivity()) != null);
            assertEquals(PodcastActivity.class.getName(), opened[0].getComponent().getClassName());
            PodcastActivity overview = Robolectric.buildActivity(PodcastActivity.class, opened[0]).setup().get();
            assertEquals("Ada Fenwick", ((TextView) overview.findViewById(R.id.text_podcast_author)).getText().toString());
            // Opening the overview subscribes to nothing yet.
            assertTrue(Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1").isEmpty());

            overview.findViewById(R.id.button_subscribe).performClick();
            assertTrue(overview.isFinishing());
            List<Podcast> subscribed = Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1");
            assertEquals(1, subscribed.size());
            // The subscription uses the feed URL from the catalogue entry.
            assertEquals(feed, subscribed.get(0).feedUrl);

            // the same result found again is marked as subscribed
            search(add, "history");
            await(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0)
                    .findViewById(R.id.text_podcast_subscribed)).getText().toString().equals(add.getString(R.string.subscribed)));
        } finally {
            // In finally, so the directory server stops even when an assertion fails.
            directory.stop();
        }
    }

    @Test
    public void emptyFeedUrlIsIgnoredAndMalformedOneShowsTheErrorDialog() {
        AddPodcastActivity add = Robolectric.buildActivity(AddPodcastActivity.class,
                new Intent().putExtra("tab_idx", 1)).setup().get();
        // With the field empty, the click shows no dialog and the screen stays open.
        add.findViewById(R.id.addButton).performClick();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.feedUrlText)).setText("feeds.example/podcast");
        add.findViewById(R.id.addButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.error_reading_feed_title), shadowOf(dialog).getTitle().toString());
        // The message quotes the URL as entered.
        assertEquals(add.getString(R.string.error_reading_feed, "feeds.example/podcast"), shadowOf(dialog).getMessage().toString());
        assertFalse(add.isFinishing());
        assertTrue(Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1").isEmpty());
    }
}
