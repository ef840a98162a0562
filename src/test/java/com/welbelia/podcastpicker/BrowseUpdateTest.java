/*
 * Tests browsing podcasts, episodes and notes, manual and scheduled feed updates, and
 * unsubscribing, each test starting from feeds served by AppTestBase and subscribed through
 * subscribeByFeedUrl. A feed is changed by serving new XML at the same path, since serve()
 * replaces the body, and a refresh or job must then pick the change up. The helpers read text
 * views by id, the view of a fragment by type, and the latest alert dialog. Results that arrive in
 * the background are waited for with await on screen text, database counts or
 * FeedUpdateService.pendingFeedUpdates.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedUpdateCheckJobService;
import com.welbelia.podcastpicker.model.FeedUpdateService;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J8 browsing podcasts, episodes and notes, J9 updating feeds by hand, J10 the background update and boot, J15 unsubscribing. */
public class BrowseUpdateTest extends AppTestBase {

    /**
     * Optional.get() throws if no fragment of that type is attached, which fails the test at the
     * lookup.
     */
    private static View fragmentView(FragmentActivity activity, Class<? extends Fragment> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Title and message are compared with the resource strings, so the check does not depend on
     * the wording.
     */
    private void assertDialog(int title, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(app().getString(message), shadowOf(dialog).getMessage().toString());
        // Resetting means a later getLatestAlertDialog() returns null unless a new dialog appears.
        // The refresh test relies on this after going back online.
        ShadowAlertDialog.reset();
    }

    /** A feed item published on that day of January 2023 with an mp3 enclosure. */
    private static String[] item(String title, String guid, int day) {
        // Each guid gets its own media path, and day becomes the day of the month in pubDate, so a
        // higher day is a newer episode.
        return new String[]{title, guid, serve("/" + guid + ".mp3", new byte[]{1, 2, 3}), "Mon, " + day + " Jan 2023 10:00:00 +0000"};
    }

    @Test
    public void podcastRowOpensEpisodesNewestFirstAndEpisodeNotes() {
        // Every enclosure length becomes 25000000 bytes, shown as 25 MB in the notes. The third
        // item has no enclosure.
        String url = serve("/sky.xml", rss("Sky Talk", "Bo Ray", item("Moon", "m-1", 2), item("Sun", "s-2", 3),
                new String[]{"Without media", "w-3", null, "Wed, 4 Jan 2023 10:00:00 +0000"}).replace("length=\"1000\"", "length=\"25000000\""));
        subscribeByFeedUrl(url);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView podcasts = main.findViewById(R.id.podcastRecyclerView);
        View row = podcasts.getChildAt(0);
        assertEquals("Sky Talk", text(row, R.id.text_podcast_name));
        assertEquals("Bo Ray", text(row, R.id.text_podcast_author));
        row.performClick();

        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView episodes = podcast.findViewById(R.id.episode_recycler_view);
        // newest first; an item without an enclosure is no episode
        assertEquals(2, episodes.getAdapter().getItemCount());
        assertEquals("Sun", text(episodes.getChildAt(0), R.id.text_episode_name));
        assertEquals("Moon", text(episodes.getChildAt(1), R.id.text_episode_name));
        // Row 1 is Moon, the older episode, whose notes are checked below.
        episodes.getChildAt(1).performClick();

        Intent open = shadowOf(podcast).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), open.getComponent().getClassName());
        EpisodeActivity episode = Robolectric.buildActivity(EpisodeActivity.class, open).setup().get();
        ((ViewPager) episode.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        View notes = fragmentView(episode, EpisodeNotesFragment.class);
        assertEquals("Moon", text(notes, R.id.text_episode_name));
        assertTrue(text(notes, R.id.text_publish_date).startsWith("1/2/23"));
        assertEquals("25 MB", text(notes, R.id.text_episode_size));
        // The feed gives no duration, so the length shows "-".
        assertEquals("-", text(notes, R.id.text_episode_length));
    }

    @Test
    public void refreshButtonAddsNewEpisodeAndShowsLastUpdateButNeedsNetwork() {
        String url = serve("/news.xml", rss("Town News", "Al Bee", item("Monday", "n-1", 2)));
        subscribeByFeedUrl(url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.getWindow().getDecorView();
        View refresh = tab.findViewById(R.id.refresh_button);

        // With no network, and then with only a mobile connection, refresh shows a dialog instead
        // of updating, and lastFeedsUpdate stays 0.
        network(null);
        refresh.performClick();
        assertDialog(R.string.offline, R.string.offline_msg);
        network(ConnectivityManager.TYPE_MOBILE);
        refresh.performClick();
        assertDialog(R.string.not_on_wifi, R.string.not_on_wifi_msg);
        assertEquals(0, DataModel.getDataModel().getState().lastFeedsUpdate);

        network(ConnectivityManager.TYPE_WIFI);
        // Serving again at the same path replaces the feed, now with a second item, Tuesday.
        serve("/news.xml", rss("Town News", "Al Bee", item("Monday", "n-1", 2), item("Tuesday", "n-2", 3)));
        refresh.performClick();
        await(() -> text(tab, R.id.text_last_update).startsWith("Last update"));
        // No dialog is left from the offline checks, because assertDialog reset them.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the row's unplayed count, and the new episode is saved unplayed
        await(() -> text(tab, R.id.text_unplayed).equals("1"));
        // Monday was present at subscription and is not unplayed, so the only unplayed episode is
        // the one the refresh added.
        List<PodcastEpisode> fresh = PodcastEpisode.find(PodcastEpisode.class, "PLAYED = ?", "0");
        assertEquals(1, fresh.size());
        assertEquals("Tuesday", fresh.get(0).name);
        long last = DataModel.getDataModel().getState().lastFeedsUpdate;
        assertTrue(last > 0);
        // The expected label is built with the same DateUtils flags from the stored time, so it
        // matches in any locale.
        assertEquals("Last update: " + DateUtils.formatDateTime(app(), last, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME), text(tab, R.id.text_last_update));
    }

    @Test
    public void refreshOfAnEpisodeWithNewNotesKeepsOneSetOfItsFeedChapters() {
        // Adds the Podlove chapters namespace and two chapters inside the item, which is kept the
        // same in the refreshed feed.
        String feed = rss("Town News", "Al Bee", item("Monday", "n-1", 2))
                .replace("<rss ", "<rss xmlns:psc=\"http://podlove.org/simple-chapters\" ")
                .replace("</item>", "<psc:chapters version=\"1.2\"><psc:chapter start=\"00:00:00\" title=\"Intro\"/>"
                        + "<psc:chapter start=\"00:01:05\" title=\"Outro\"/></psc:chapters></item>");
        subscribeByFeedUrl(serve("/news.xml", feed));
        long id = PodcastEpisode.find(PodcastEpisode.class, "NAME = ?", "Monday").get(0).getId();
        assertEquals(2, Chapter.count(Chapter.class, "PODCAST_EPISODE_ID = ?", String.valueOf(id)));

        // same two chapters, changed notes
        serve("/news.xml", feed.replace("Notes of Monday", "New notes of Monday"));
        // Only the notes differ, so the refresh re-reads an existing episode rather than adding
        // one.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.refresh_button).performClick();
        // The new description shows the episode has been re-parsed, and the chapter count is
        // checked only after that.
        await(() -> PodcastEpisode.findById(PodcastEpisode.class, id).description.equals("New notes of Monday"));
        // Still 2, not 4: re-parsing replaced the episode's chapters instead of adding a second
        // set.
        assertEquals(2, Chapter.count(Chapter.class, "PODCAST_EPISODE_ID = ?", String.valueOf(id)));
    }

    @Test
    public void bootSchedulesTheJobAndTheDueJobUpdatesFeedsWhenOnline() {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 0 is already pending when the test starts and needs an unmetered network.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(FeedUpdateCheckJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        // After every job is cancelled, the boot broadcast alone must schedule job 0 again.
        scheduler.cancelAll();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(FeedUpdateCheckJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());

        String url = serve("/night.xml", rss("Night Owl", "Cy Dee", item("First", "o-1", 2)));
        Podcast podcast = subscribeByFeedUrl(url);
        serve("/night.xml", rss("Night Owl", "Cy Dee", item("First", "o-1", 2), item("Second", "o-2", 3)));
        // The job service is created directly, and onStartJob is called with null parameters.
        FeedUpdateCheckJobService service = Robolectric.buildService(FeedUpdateCheckJobService.class).create().get();
        network(null);
        // Offline, the job reports no work, and the new episode is not fetched.
        assertFalse(service.onStartJob(null));
        settle();
        assertEquals(0, podcast.getUnplayedCount());

        network(ConnectivityManager.TYPE_WIFI);
        // Online, it returns true while the update runs in the background.
        assertTrue(service.onStartJob(null));
        // The update counts as finished once no feed update is pending and the new episode shows
        // as unplayed.
        await(() -> FeedUpdateService.pendingFeedUpdates == 0 && podcast.getUnplayedCount() == 1);
        assertEquals("Second", PodcastEpisode.find(PodcastEpisode.class, "PLAYED = ?", "0").get(0).name);
        assertTrue(DataModel.getDataModel().getState().lastFeedsUpdate > 0);
        // just updated: not due again before the interval (120 min) has passed
        assertFalse(service.onStartJob(null));
    }

    @Test
    public void unsubscribeFromTheLongPressMenuRemovesOnlyThatPodcast() {
        subscribeByFeedUrl(serve("/a.xml", rss("Alpha Cast", "Ann", item("A1", "a-1", 2))));
        Podcast beta = subscribeByFeedUrl(serve("/b.xml", rss("Beta Cast", "Ben", item("B1", "b-1", 2), item("B2", "b-2", 3))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView podcasts = main.findViewById(R.id.podcastRecyclerView);
        assertEquals("Beta Cast", text(podcasts.getChildAt(1), R.id.text_podcast_name));

        // The long press selects the row. The RoboMenuItem carries only the item id, so the
        // activity must know which podcast the menu was opened for.
        podcasts.getChildAt(1).performLongClick();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_unsubscribe));
        settle();

        assertEquals(1, podcasts.getAdapter().getItemCount());
        assertEquals("Alpha Cast", text(podcasts.getChildAt(0), R.id.text_podcast_name));
        // Beta had two episodes and Alpha one, so one podcast and one episode remain, none of them
        // Beta's.
        assertEquals(1, Podcast.count(Podcast.class, null, null));
        assertEquals(0, PodcastEpisode.count(PodcastEpisode.class, "PODCAST_ID = ?", String.valueOf(beta.getId())));
        assertEquals(1, PodcastEpisode.count(PodcastEpisode.class, null, null));
    }

    @Test
    public void unsubscribeFromThePodcastScreenEmptiesTheUnplayedList() throws Exception {
        subscribeByFeedUrl(serve("/a.xml", rss("Alpha Cast", "Ann", item("A1", "a-1", 2))));
        serve("/a.xml", rss("Alpha Cast", "Ann", item("A1", "a-1", 2), item("A2", "a-2", 3)));
        // The refresh adds A2, the new episode that is downloaded next.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.refresh_button).performClick();
        // The playlist is fetched once, and the same object is checked after the download and
        // after the unsubscribe.
        Playlist unplayed = PlaylistManager.getInstance().get(Playlist.GUID_UNPLAYED);
        await(() -> FeedUpdateService.pendingFeedUpdates == 0 && PodcastEpisode.count(PodcastEpisode.class, null, null) == 2);
        // the new episode is downloaded (new episodes: the latest)
        assertEquals(1, completeDownloads());
        await(() -> unplayed.size() == 1);
        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", 0)).setup().get();
        // The counts are checked straight after the menu click, without waiting.
        shadowOf(podcast).clickMenuItem(R.id.action_unsubscribe);
        assertEquals(0, Podcast.count(Podcast.class, null, null));
        assertEquals(0, unplayed.size());
    }
}
