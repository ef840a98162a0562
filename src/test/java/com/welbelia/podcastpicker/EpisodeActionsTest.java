/*
 * Exercises what a user does to episodes after subscribing: marking played and unplayed from the
 * episode screen, downloading and removing media from a row's long-press menu, acting on several
 * rows in selection mode, and marking all played. Each test serves a generated feed, opens
 * MainActivity and then PodcastActivity from its started intent, and finishes downloads by hand
 * before checking the database and the playlists. The keep-episodes setting decides how many media
 * files survive marking played: 0 deletes the file at once, 2 keeps the two newest. Selection taps
 * are sent as touch events after a frame is run, so the rows are laid out where the touch lands.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** J13 marking played/unplayed and deleting media, J14 selecting several episodes, and the keep-episodes clean-up. */
public class EpisodeActionsTest extends AppTestBase {

    /** Subscribes through the feed-URL tab (J3) to a feed of episodes E2, E3, ... published on 2, 3, ... January. */
    private void subscribe(int episodes) {
        subscribeByFeedUrl(feed(episodes));
    }

    /** Serves the feed with that many episodes; returns its URL. */
    private static String feed(int episodes) {
        // Episode i is named E(i+2) and dated day i+2, so with 3 episodes E4 is newest and sits in
        // row 0 of the newest-first list, and E2 in row 2.
        String[][] list = new String[episodes][];
        for (int i = 0; i < episodes; i++) {
            // Every call re-serves /feed.xml, so calling feed again with a larger count changes
            // what the next refresh reads.
            list[i] = new String[]{"E" + (i + 2), "e-" + i, serve("/e" + i + ".mp3", new byte[]{1, 2, 3}),
                    "Mon, " + (i + 2) + " Jan 2023 10:00:00 +0000"};
        }
        return serve("/feed.xml", rss("Daily Bits", "Di Ode", list));
    }

    private PodcastActivity openPodcast() {
        // POST_NOTIFICATIONS is granted before any screen opens, so the app runs with
        // notifications allowed.
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) main.findViewById(R.id.podcastRecyclerView)).getChildAt(0).performClick();
        return Robolectric.buildActivity(PodcastActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static PodcastEpisode episode(String name) {
        // Unlike the helper in DownloadTest this throws when the name is not stored, so use it
        // only for episodes already saved.
        return PodcastEpisode.find(PodcastEpisode.class, "NAME = ?", name).get(0);
    }

    private static List<String> playlist(String guid) {
        // Episode names in playlist order, for comparing with List.of.
        return PlaylistManager.getInstance().get(guid).getPodcastEpisodes().stream().map(e -> e.name).collect(Collectors.toList());
    }

    /** Does the system DownloadManager's part and waits until the app has taken the files. */
    private void finishDownloads(String... names) throws Exception {
        // The number of finished downloads must equal the number of names; then each named episode
        // is awaited in turn.
        assertEquals(names.length, completeDownloads());
        for (String name : names) {
            await(() -> episode(name).mediaFileAvailable);
        }
    }

    /** The next frame is drawn (the list lays out its changed rows). */
    private static void frame() {
        // Advances the main looper's clock by 50 ms and runs every task due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A finger tap on a row of the list. */
    private static void tap(RecyclerView list, int row) {
        // Runs a frame first, so the row's position reflects any change before its centre is
        // computed.
        frame();
        View v = list.getChildAt(row);
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sent to the list rather than clicked on the row, so the list's own touch handling sees
        // the gesture; down and up share the row centre, the up 50 ms later.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void markPlayedDeletesTheMediaAndUnplayedBringsTheEpisodeBack() throws Exception {
        subscribe(2);
        PodcastActivity podcast = openPodcast();
        RecyclerView list = podcast.findViewById(R.id.episode_recycler_view);
        list.getChildAt(1).performClick();
        ActivityController<EpisodeActivity> controller = Robolectric.buildActivity(EpisodeActivity.class,
                shadowOf(podcast).getNextStartedActivity()).setup();
        EpisodeActivity screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.action_download);
        finishDownloads("E2");
        String file = episode("E2").localMediaFilePath;
        // E2 is listed unplayed once downloaded, while E3, never downloaded, is not.
        assertEquals(List.of("E2"), playlist(Playlist.GUID_UNPLAYED));

        // With keep-episodes 0 no played file is kept, so marking played removes the file from
        // disk as well as clearing the flag.
        PodcastPickerApp.globalSettings.setKeepEpisodes(0);
        shadowOf(screen).clickMenuItem(R.id.action_mark_as_played);
        assertTrue(episode("E2").played);
        assertFalse(episode("E2").mediaFileAvailable);
        assertFalse(new File(file).exists());
        assertEquals(List.of(), playlist(Playlist.GUID_UNPLAYED));

        // Marking unplayed restores the playlist entry but not the deleted file.
        shadowOf(screen).clickMenuItem(R.id.action_mark_as_unplayed);
        assertFalse(episode("E2").played);
        assertEquals(List.of("E2"), playlist(Playlist.GUID_UNPLAYED));
        // The episode screen is torn down before the long-press steps act on the podcast list.
        controller.pause().stop().destroy();

        // the media file of E3, removed from its list's menu after the file went missing behind the app's back
        list.getChildAt(0).performLongClick();
        // The long press opens the row's context menu, and this call delivers the chosen item to
        // the activity as a user's choice would.
        podcast.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_download));
        finishDownloads("E3");
        // Deleting the file directly leaves the database still claiming it, so the removal below
        // has to handle a file that is no longer there.
        assertTrue(new File(episode("E3").localMediaFilePath).delete());
        list.getChildAt(0).performLongClick();
        podcast.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_remove_media_file));
        assertFalse(episode("E3").mediaFileAvailable);
        // Removing the media also marks E3 played and drops it from the downloaded list.
        assertTrue(episode("E3").played);
        assertEquals(List.of(), playlist(Playlist.GUID_DOWNLOADED));
    }

    @Test
    public void selectedEpisodesAreDownloadedAndMarkedPlayed() throws Exception {
        subscribe(3);
        PodcastActivity podcast = openPodcast();
        RecyclerView list = podcast.findViewById(R.id.episode_recycler_view);
        shadowOf(podcast).clickMenuItem(R.id.action_select);
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.mark_action_bar_layout).getVisibility());

        // Rows 0 and 2 are E4 and E2, which finishDownloads names below.
        tap(list, 0);
        tap(list, 2);
        podcast.findViewById(R.id.download_button).performClick();
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Two requests, one per selected row; E3 in row 1 is not fetched.
        assertEquals(2, shadowOf(dm).getRequestCount());
        finishDownloads("E4", "E2");
        // Downloading selected episodes does not mark them played.
        assertFalse(episode("E4").played);
        assertFalse(episode("E3").mediaFileAvailable);

        // nothing selected: nothing changes
        podcast.findViewById(R.id.mark_played_button).performClick();
        // E4 is still unplayed, so the download left no rows selected; they are tapped again
        // below.
        assertFalse(episode("E4").played);

        tap(list, 0);
        tap(list, 2);
        podcast.findViewById(R.id.mark_played_button).performClick();
        assertTrue(episode("E4").played);
        assertTrue(episode("E2").played);
        assertEquals(List.of(), playlist(Playlist.GUID_UNPLAYED));

        podcast.findViewById(R.id.selection_done_button).performClick();
        assertEquals(View.GONE, podcast.findViewById(R.id.mark_action_bar_layout).getVisibility());
        frame();
        // Out of selection mode, a plain click opens the episode screen again instead of toggling
        // a selection.
        list.getChildAt(1).performClick();
        assertEquals(EpisodeActivity.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectionAfterTheFeedUpdatedActsOnTheTappedEpisode() {
        subscribe(2);
        PodcastActivity podcast = openPodcast();
        RecyclerView list = podcast.findViewById(R.id.episode_recycler_view);
        // Re-serves the feed with three episodes, so the refresh adds E4 at the top and shifts the
        // older rows down.
        feed(3);
        podcast.findViewById(R.id.refresh_button).performClick();
        await(() -> list.getAdapter().getItemCount() == 3);
        // Lets the list lay out the new row before it is tapped.
        frame();
        assertFalse(episode("E4").played);

        shadowOf(podcast).clickMenuItem(R.id.action_select);
        // Row 0 now shows E4; marking must hit that episode, not the one that filled row 0 before
        // the update.
        tap(list, 0);
        podcast.findViewById(R.id.mark_played_button).performClick();
        assertTrue(episode("E4").played);
    }

    @Test
    public void markAllPlayedKeepsOnlyTheNewestMediaFiles() throws Exception {
        subscribe(3);
        PodcastActivity podcast = openPodcast();
        RecyclerView list = podcast.findViewById(R.id.episode_recycler_view);
        // A long-press download on each row queues all three episodes.
        for (int row = 0; row < 3; row++) {
            list.getChildAt(row).performLongClick();
            podcast.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_download));
        }
        finishDownloads("E2", "E3", "E4");
        String oldest = episode("E2").localMediaFilePath;

        // Keep 2: of three downloaded files only the two newest, E3 and E4, survive
        // mark-all-played, and E2's file is deleted.
        PodcastPickerApp.globalSettings.setKeepEpisodes(2);
        shadowOf(podcast).clickMenuItem(R.id.action_mark_all_played);
        assertFalse(episode("E2").mediaFileAvailable);
        assertFalse(new File(oldest).exists());
        assertTrue(new File(episode("E3").localMediaFilePath).exists());
        assertTrue(new File(episode("E4").localMediaFilePath).exists());
        assertEquals(List.of(), playlist(Playlist.GUID_UNPLAYED));
    }
}
