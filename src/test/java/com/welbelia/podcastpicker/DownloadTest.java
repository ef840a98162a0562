/*
 * Drives the app through Robolectric to check episode downloads: a feed refresh that fetches new
 * media only above a free-space threshold, a download started from the episode screen, the
 * refusals for no network, mobile data or low space, a repeated request, and a failed download.
 * Each test serves a feed, subscribes, and then opens screens in a user's order, with each
 * activity built from the intent the previous one started. The system DownloadManager is the
 * Robolectric shadow, so tests count its queued requests and complete or fail them by hand before
 * reading the database. The episode screen's controller is kept in a field so the @After method
 * can tear it down.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.FeedUpdateService;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J11 automatic download of new episodes, J12 downloading an episode and its notification, and the download checks. */
public class DownloadTest extends AppTestBase {

    /**
     * Fixed media content served for every episode; assertKept compares the stored file with it
     * byte for byte, so the download path must copy the content unchanged.
     */
    private static final byte[] MEDIA = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};

    /**
     * Builds one feed item as title, GUID, media URL and publication date; the media is served at
     * /<guid>.mp3, and a larger day is a newer episode, e.g. day 4 makes Lilies newer than Tulips
     * on day 3.
     */
    private static String[] item(String title, String guid, int day) {
        return new String[]{title, guid, serve("/" + guid + ".mp3", MEDIA), "Mon, " + day + " Jan 2023 10:00:00 +0000"};
    }

    private ActivityController<EpisodeActivity> episodeScreen;

    /** The user leaves the episode screen (it stops following the downloads). */
    @After
    public void leaveEpisodeScreen() {
        if (episodeScreen != null) {
            episodeScreen.pause().stop().destroy();
        }
    }

    /** Opens the only podcast from tab 0 and the episode in that row of its list (J8). */
    private EpisodeActivity openEpisode(int row) {
        // Row 0 of the podcast list must exist, and so must the given row of the episode list;
        // each getNextStartedActivity call takes the intent the click just fired.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) main.findViewById(R.id.podcastRecyclerView)).getChildAt(0).performClick();
        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((RecyclerView) podcast.findViewById(R.id.episode_recycler_view)).getChildAt(row).performClick();
        // The controller rather than the activity is kept, so the @After method can drive pause,
        // stop and destroy.
        episodeScreen = Robolectric.buildActivity(EpisodeActivity.class, shadowOf(podcast).getNextStartedActivity()).setup();
        return episodeScreen.get();
    }

    private ShadowDownloadManager downloads() {
        // The shadow records every enqueued request, which the tests count and whose URIs they
        // compare with episode media URLs.
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static PodcastEpisode episode(String name) {
        // Queries the database on each call, so it sees what was last saved; it returns null while
        // the feed update has not stored the episode yet, which the first test's await polls for.
        List<PodcastEpisode> found = PodcastEpisode.find(PodcastEpisode.class, "NAME = ?", name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A kept download means the flag is set, the path lies under the configured storage path, and
     * the file holds exactly MEDIA.
     */
    private static void assertKept(PodcastEpisode episode) throws Exception {
        assertTrue(episode.mediaFileAvailable);
        assertTrue(episode.localMediaFilePath.startsWith(PodcastPickerApp.globalSettings.getStoragePath()));
        assertArrayEquals(MEDIA, Files.readAllBytes(new File(episode.localMediaFilePath).toPath()));
    }

    @Test
    public void updateDownloadsTheNewestNewEpisodeWhenSpaceAllows() throws Exception {
        String url = serve("/garden.xml", rss("Garden Hour", "Ann Green", item("Roses", "g-1", 2)));
        subscribeByFeedUrl(url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // below the minimum free space (500 MB) the new episode is listed but not fetched
        freeSpaceMb(300);
        // Re-serving /garden.xml replaces the feed content, so the next refresh finds Tulips as a
        // new episode.
        serve("/garden.xml", rss("Garden Hour", "Ann Green", item("Roses", "g-1", 2), item("Tulips", "g-2", 3)));
        main.findViewById(R.id.refresh_button).performClick();
        // Waits until the update has finished and stored Tulips, so the zero-request check below
        // cannot pass just because the update is still running.
        await(() -> FeedUpdateService.pendingFeedUpdates == 0 && episode("Tulips") != null);
        assertEquals(0, downloads().getRequestCount());

        // With enough space the next refresh adds Lilies and queues exactly one request, for the
        // newest new episode only.
        freeSpaceMb(4000);
        serve("/garden.xml", rss("Garden Hour", "Ann Green", item("Roses", "g-1", 2), item("Tulips", "g-2", 3),
                item("Lilies", "g-3", 4)));
        main.findViewById(R.id.refresh_button).performClick();
        await(() -> downloads().getRequestCount() == 1);
        PodcastEpisode lilies = episode("Lilies");
        assertEquals(lilies.mediaUrl, shadowOf(downloads().getRequest(0)).getUri().toString());

        // completeDownloads finishes the queued request and returns how many it finished; the app
        // then takes the file, hence the await before checking it.
        assertEquals(1, completeDownloads());
        await(() -> episode("Lilies").mediaFileAvailable);
        assertKept(episode("Lilies"));
        // Tulips, skipped for lack of space earlier, is not fetched by the later refresh.
        assertFalse(episode("Tulips").mediaFileAvailable);
    }

    @Test
    public void episodeMenuDownloadKeepsTheFileAndNotifies() throws Exception {
        subscribeByFeedUrl(serve("/sea.xml", rss("Sea Stories", "Cap Ahab", item("Whales", "s-1", 2), item("Storms", "s-2", 3))));
        // Row 1 is Whales: the list puts the newest first, so Storms on day 3 is row 0.
        EpisodeActivity screen = openEpisode(1);
        shadowOf(screen).clickMenuItem(R.id.action_download);

        // The menu action enqueues at once, so the request is counted without waiting.
        assertEquals(1, downloads().getRequestCount());
        assertEquals(episode("Whales").mediaUrl, shadowOf(downloads().getRequest(0)).getUri().toString());
        assertEquals(1, completeDownloads());
        await(() -> episode("Whales").mediaFileAvailable);
        assertKept(episode("Whales"));
        assertEquals(List.of("Whales"), PlaylistManager.getInstance().get(Playlist.GUID_DOWNLOADED).getPodcastEpisodes()
                .stream().map(e -> e.name).collect(java.util.stream.Collectors.toList()));

        // The download notice is read under id 102; its title, text and tap intent are checked.
        Notification note = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
        assertEquals(app().getString(R.string.new_episodes), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Whales", note.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(PlaylistActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.welbelia.SHOW_NEW_LIST", tap.getAction());
        assertEquals(Playlist.GUID_UNPLAYED, tap.getStringExtra("playlist_guid"));
    }

    @Test
    public void downloadNeedsNetworkWifiAndSpaceAndIgnoresADuplicate() {
        subscribeByFeedUrl(serve("/sky.xml", rss("Sky Talk", "Bo Ray", item("Moon", "k-1", 2))));
        EpisodeActivity screen = openEpisode(0);

        // network(null) means no active connection; each refusal shows a dialog, and assertDialog
        // resets the shadow so the next check reads a new one.
        network(null);
        screen.findViewById(R.id.button_download).performClick();
        assertDialog(R.string.offline, app().getString(R.string.offline_msg));
        network(ConnectivityManager.TYPE_MOBILE);
        screen.findViewById(R.id.button_download).performClick();
        assertDialog(R.string.not_on_wifi, app().getString(R.string.not_on_wifi_msg));
        network(ConnectivityManager.TYPE_WIFI);
        freeSpaceMb(300);
        screen.findViewById(R.id.button_download).performClick();
        // 300 MB is below the 500 MB minimum, and the message quotes the measured figure.
        assertDialog(R.string.not_enough_space, "Only 300 MB of free space left.");
        assertEquals(0, downloads().getRequestCount());

        freeSpaceMb(4000);
        screen.findViewById(R.id.button_download).performClick();
        // a second tap comes after the download's progress has been read once, as a person's would
        settle();
        shadowOf(screen).clickMenuItem(R.id.action_download);
        // The repeated request through the menu leaves the count at one while the first download
        // is still running.
        assertEquals(1, downloads().getRequestCount());
        assertTrue(episode("Moon").isDownloading);
    }

    @Test
    public void failedDownloadIsNoLongerStoredAsDownloading() {
        subscribeByFeedUrl(serve("/rain.xml", rss("Rain Talk", "Bo Ray", item("Drizzle", "r-1", 2))));
        EpisodeActivity screen = openEpisode(0);
        screen.findViewById(R.id.button_download).performClick();
        assertTrue(episode("Drizzle").isDownloading);

        // the system download manager gives up on the download
        DownloadManager.Request request = downloads().getRequest(0);
        // Marks the first request failed and sends the completion broadcast by hand with download
        // id 0, matching getRequest(0).
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Lets the app handle the broadcast before the database is read.
        settle();
        // what the database holds for the next start of the app
        assertFalse(episode("Drizzle").isDownloading);
        assertFalse(episode("Drizzle").mediaFileAvailable);
    }

    /**
     * Checks the latest dialog's title and message, then resets the shadow so an earlier dialog
     * cannot satisfy a later call.
     */
    private static void assertDialog(int title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        ShadowAlertDialog.reset();
    }
}
