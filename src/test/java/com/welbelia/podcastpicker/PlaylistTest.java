/*
 * Drives the app's playlist screens and playlist model under Robolectric. The `downloaded` helper
 * subscribes to podcasts and downloads their episodes, and the shared `day` counter gives every
 * episode a later publish date than the one made before it, so newest-first orders are known in
 * advance. Each test opens screens with `open` or `next`, then acts through clicks,
 * `contextAction`, `drag` or menu items. It checks what the RecyclerView shows with `rows`, and
 * what is kept with `stored` (database) or `listed` (PlaylistManager). `next` must follow right
 * after the action that started the screen, because it takes the last started intent.
 */
package com.welbelia.podcastpicker;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.SpecializedSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** J26 playlists and the playlist rules they rest on; J32 start-up maintenance of the downloads. */
public class PlaylistTest extends AppTestBase {
    /**
     * Bumped once per episode in downloaded and used as the day of January in its publish date, so
     * a test's first episode is dated the 1st, the next the 2nd, and so on; JUnit makes a fresh
     * instance per test, so each test starts at zero.
     */
    private int day;

    /** Screens left open observe the download manager, which outlives the test. */
    @Test
    public void createFillSortReorderRenameAndDeleteAPlaylist() throws Exception {
        // Apfel gets day 1 and Zed day 2, so Zed is the newer one and comes first in newest-first
        // orders below.
        downloaded("Apple Hour", "Apfel");
        downloaded("Zebra Talk", "Zed");
        // Granted before MainActivity is set up, so its setup finds the permission already
        // granted.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Kept open after the test; per the comment above, screens like this observe the download
        // manager, which outlives the test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        RecyclerView lists = main.findViewById(R.id.playlistRecyclerView);
        // The three special lists come first, so the playlist created below becomes the fourth
        // row, index 3.
        assertEquals(asList("Unplayed", "Downloaded", "Active downloads"), rows(lists, R.id.text_playlist_name));

        // create: the tab's FAB, a name, add
        ((View) lists.getParent()).findViewById(R.id.add_button).performClick();
        // next checks that the FAB started AddPlaylistActivity and builds it from that very
        // intent.
        AddPlaylistActivity add = next(main, AddPlaylistActivity.class);
        ((EditText) add.findViewById(R.id.playlist_name_string)).setText("Commute");
        add.findViewById(R.id.save_button).performClick();
        assertTrue(add.isFinishing());
        // Looked up by name in the stored playlists; this guid is the key for every open and
        // stored call below.
        String guid = Playlist.find(Playlist.class, "NAME = ?", "Commute").get(0).guid;

        // add both downloaded episodes from the playlist's FAB
        PlaylistActivity list = open(guid);
        list.findViewById(R.id.add_button).performClick();
        UnplayedEpisodesActivity pick = next(list, UnplayedEpisodesActivity.class);
        settle();
        RecyclerView candidates = pick.findViewById(R.id.episode_recycler_view);
        // Only the two downloaded episodes are offered.
        assertEquals(2, candidates.getChildCount());
        // The first pick is expected to drop that episode from the chooser, so after settle the
        // other one moves up to index 0 and is picked the same way.
        candidates.getChildAt(0).performClick();
        settle();
        candidates.getChildAt(0).performClick();
        // Picking the last candidate closes the chooser.
        assertTrue(pick.isFinishing());

        // A fresh screen, so it loads the playlist with the two episodes just added.
        list = open(guid);
        RecyclerView episodes = list.findViewById(R.id.playlistEpisodesRecyclerView);
        // By podcast title A to Z: Apple Hour's Apfel before Zebra Talk's Zed.
        shadowOf(list).clickMenuItem(R.id.action_sort_podcast_a_z);
        settle();
        assertEquals(asList("Apfel", "Zed"), rows(episodes, R.id.text_episode_name));
        shadowOf(list).clickMenuItem(R.id.action_sort_newest_first);
        settle();
        assertEquals(asList("Zed", "Apfel"), rows(episodes, R.id.text_episode_name));
        // The sort is saved, not only shown.
        assertEquals(asList("Zed", "Apfel"), names(stored(guid)));

        // reorder: sort manually, drag the first row below the second
        shadowOf(list).clickMenuItem(R.id.action_sort_manually);
        settle();
        // Dragging only reorders in manual mode, which the menu click above turns on; Zed (row 0)
        // is moved below Apfel.
        drag(episodes, episodes.getChildAt(0), episodes.getChildAt(1));
        assertEquals(asList("Apfel", "Zed"), rows(episodes, R.id.text_episode_name));
        assertEquals(asList("Apfel", "Zed"), names(stored(guid)));

        // rename from the tab's context menu
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        lists = main.findViewById(R.id.playlistRecyclerView);
        // Row 3 is the user list after the three special ones; its count shows both episodes.
        assertEquals("2", ((TextView) lists.getChildAt(3).findViewById(R.id.text_playlist_item_count)).getText().toString());
        lists.getChildAt(3).performLongClick();
        // The long press opens the context menu for that row; the chosen item is then delivered
        // directly as a RoboMenuItem.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_edit_name));
        EditPlaylistActivity edit = next(main, EditPlaylistActivity.class);
        EditText name = edit.findViewById(R.id.playlist_name_string);
        assertEquals("Commute", name.getText().toString());
        name.setText("Morning");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals("Morning", stored(guid).name);

        // deleting the special "Unplayed" list is ignored; deleting the user's list frees its episodes
        lists.getChildAt(0).performLongClick();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_delete));
        // Row 0 is Unplayed, and it is still stored after the delete.
        assertEquals(1, Playlist.find(Playlist.class, "GUID = ?", Playlist.GUID_UNPLAYED).size());
        lists.getChildAt(3).performLongClick();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_delete));
        settle();
        assertTrue(Playlist.find(Playlist.class, "GUID = ?", guid).isEmpty());
        // Only the three special lists are left in the tab.
        assertEquals(3, lists.getAdapter().getItemCount());
        // No episode is flagged as in a playlist any more.
        assertTrue(PodcastEpisode.find(PodcastEpisode.class, "IN_PLAYLIST = ?", "1").isEmpty());
    }

    @Test
    public void specialListsFollowDownloadsPlayedMarksAndRemoval() throws Exception {
        // Roses is dated day 1 and Tulips day 2, so both special lists show Tulips first.
        List<PodcastEpisode> episodes = downloaded("Garden Hour", "Roses", "Tulips");
        File roses = new File(episodes.get(0).localMediaFilePath);
        File tulips = new File(episodes.get(1).localMediaFilePath);
        assertEquals(asList("Tulips", "Roses"), listed(Playlist.GUID_UNPLAYED));
        assertEquals(asList("Tulips", "Roses"), listed(Playlist.GUID_DOWNLOADED));

        // marked played in "Unplayed": it leaves that list, its media stays (one played episode is kept)
        PlaylistActivity unplayed = open(Playlist.GUID_UNPLAYED);
        // Row 1 is Roses, the older one.
        contextAction(unplayed, 1, R.id.action_mark_as_played);
        assertEquals(asList("Tulips"), listed(Playlist.GUID_UNPLAYED));
        assertEquals(asList("Tulips", "Roses"), listed(Playlist.GUID_DOWNLOADED));
        assertTrue(roses.exists());
        // a second played one: the older's media goes
        contextAction(unplayed, 0, R.id.action_mark_as_played);
        assertTrue(listed(Playlist.GUID_UNPLAYED).isEmpty());
        assertEquals(asList("Tulips"), listed(Playlist.GUID_DOWNLOADED));
        assertFalse(roses.exists());

        // removed from "Downloaded": its file is deleted
        contextAction(open(Playlist.GUID_DOWNLOADED), 0, R.id.action_remove);
        assertTrue(listed(Playlist.GUID_DOWNLOADED).isEmpty());
        assertFalse(tulips.exists());
    }

    /** On a tall screen more rows show than the recycled pool holds: selecting re-creates some of them. */
    @Test
    @Config(qualifiers = "h1400dp")
    public void selectingAfterTheLastRowWasMarkedPlayedShowsTheRest() throws Exception {
        // Seven episodes, A oldest on the first day and G newest, so the Unplayed screen lists G
        // down to A.
        downloaded("Garden Hour", "A", "B", "C", "D", "E", "F", "G");
        PlaylistActivity unplayed = open(Playlist.GUID_UNPLAYED);
        RecyclerView episodes = unplayed.findViewById(R.id.playlistEpisodesRecyclerView);
        assertEquals(asList("G", "F", "E", "D", "C", "B", "A"), rows(episodes, R.id.text_episode_name));
        // Row 6 is A, the last row.
        contextAction(unplayed, 6, R.id.action_mark_as_played);
        shadowOf(unplayed).clickMenuItem(R.id.action_select);
        settle();
        // All six remaining rows must show, not only the ones that stayed on screen.
        assertEquals(asList("G", "F", "E", "D", "C", "B"), rows(episodes, R.id.text_episode_name));
    }

    @Test
    public void markAllPlayedEmptiesTheListForGood() throws Exception {
        List<PodcastEpisode> episodes = downloaded("Garden Hour", "Roses", "Tulips");
        // Queue holds only Roses, the older episode.
        Playlist queue = userList("Queue", episodes.get(0));

        // Marks Roses, the list's only episode, as played.
        shadowOf(open(queue.guid)).clickMenuItem(R.id.action_mark_all_played);
        settle();
        assertTrue(names(stored(queue.guid)).isEmpty());
        // Roses also left Unplayed; Tulips, not in the queue, stays.
        assertEquals(asList("Tulips"), listed(Playlist.GUID_UNPLAYED));
    }

    @Test
    public void newEpisodesNotificationShowsItsListOnAnOpenPlaylistScreen() throws Exception {
        List<PodcastEpisode> episodes = downloaded("Garden Hour", "Roses", "Tulips");
        Playlist queue = userList("Queue", episodes.get(0));
        // The controller is kept so the lifecycle of this same screen can be driven below.
        ActivityController<PlaylistActivity> screen = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent().putExtra("playlist_guid", queue.guid)).setup();
        settle();

        // the device pauses the screen, hands it the notification's intent and resumes it
        screen.pause().newIntent(new Intent("com.welbelia.SHOW_NEW_LIST").putExtra("playlist_guid", Playlist.GUID_UNPLAYED))
                .resume();
        settle();
        assertEquals(app().getString(R.string.unplayed), screen.get().getTitle().toString());
        assertEquals(asList("Tulips", "Roses"),
                rows(screen.get().findViewById(R.id.playlistEpisodesRecyclerView), R.id.text_episode_name));
    }

    @Test
    public void userPlaylistsListWhileAnotherThreadAddsAndRemovesOne() throws Exception {
        // Twenty lasting lists, so each getUserPlaylists call has a real list to walk while the
        // other thread changes the collection.
        PlaylistManager manager = PlaylistManager.getInstance();
        for (int i = 0; i < 20; i++) {
            Playlist kept = new Playlist();
            kept.name = "List " + i;
            manager.add(kept);
        }
        AtomicBoolean done = new AtomicBoolean();
        // Adds and removes a spare list over and over until the main loop is done.
        Thread changer = new Thread(() -> {
            while (!done.get()) {
                Playlist spare = new Playlist();
                manager.add(spare);
                manager.remove(spare);
            }
        });
        changer.start();
        // The test passes when none of the 20,000 calls throws while the lists change underneath.
        try {
            for (int i = 0; i < 20_000; i++) {
                manager.getUserPlaylists();
            }
        } finally {
            // In finally, so the thread is stopped and joined even when a call throws, and no
            // thread keeps running into later tests.
            done.set(true);
            changer.join();
        }
    }

    @Test
    public void sortOrdersBreakTiesByPublishDate() throws Exception {
        // day keeps counting across both calls: Z-old is day 1, A-mid day 2 and A-new day 3.
        List<PodcastEpisode> episodes = downloaded("Zebra Talk", "Z-old");
        episodes.addAll(downloaded("Apple Hour", "A-mid", "A-new"));
        Playlist mix = new Playlist();
        // Added oldest first, yet the list holds them newest first.
        episodes.forEach(mix::add);
        assertEquals(asList("A-new", "A-mid", "Z-old"), names(mix));
        // Apple Hour's two episodes come first; within that podcast the tie is broken oldest
        // first, giving A-mid and then A-new.
        mix.sort(Playlist.SORT_FEED_A_Z);
        assertEquals(asList("A-mid", "A-new", "Z-old"), names(mix));
        // Zebra Talk comes first; within Apple Hour the tie order is reversed too, giving A-new
        // and then A-mid.
        mix.sort(Playlist.SORT_FEED_Z_A);
        assertEquals(asList("Z-old", "A-new", "A-mid"), names(mix));
        mix.sort(Playlist.SORT_OLDEST_FIRST);
        // Read from the database, so sorting also saves the list: day 1, 2, 3 gives Z-old, A-mid,
        // A-new.
        assertEquals(asList("Z-old", "A-mid", "A-new"), names(stored(mix.guid)));
    }

    @Test
    public void finishedEpisodeLeavesThePlaylistUnlessItsPodcastKeepsPlayedOnes() throws Exception {
        // Kept is day 1 and Dropped day 2, so Dropped is newer and takes the first row.
        PodcastEpisode kept = downloaded("Keep Show", "Kept").get(0);
        PodcastEpisode dropped = downloaded("Drop Show", "Dropped").get(0);
        // the per-podcast settings screen's choice, as it hands it to the podcast's settings
        SharedPreferences prefs = app().getSharedPreferences("keep-show", 0);
        // false tells Keep Show's settings to leave played episodes in their playlists; Drop Show
        // keeps its default.
        prefs.edit().putBoolean("remove_played_from_playlist", false).commit();
        DataModel.getDataModel().getPodcastSettings(kept.podcastID).updateFromPreferences(prefs, "remove_played_from_playlist");
        Playlist queue = new Playlist();
        queue.name = "Queue";
        queue.add(kept);
        queue.add(dropped);
        // Saved and then registered with the manager like userList does, but the episodes'
        // inPlaylist flags are not set.
        queue.save();
        PlaylistManager.getInstance().add(queue);
        for (PodcastEpisode episode : asList(kept, dropped)) {
            // Each media file is registered as 60,000 ms long, so playback can reach its end in
            // looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(new File(episode.localMediaFilePath))),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }

        // tap "Dropped" (newest, first row), play it; at its end "Kept" plays next, to its end
        PlaylistActivity list = open(queue.guid);
        ((RecyclerView) list.findViewById(R.id.playlistEpisodesRecyclerView)).getChildAt(0).performClick();
        EpisodeActivity player = next(list, EpisodeActivity.class);
        player.findViewById(R.id.button_play).performClick();
        // Each 61-second idle covers one 60-second episode: first Dropped, then Kept, which plays
        // next.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertTrue(PodcastEpisode.findById(PodcastEpisode.class, dropped.getId()).played);
        assertTrue(PodcastEpisode.findById(PodcastEpisode.class, kept.getId()).played);
        // Both episodes are played, but only Dropped left the queue.
        assertEquals(asList("Kept"), names(stored(queue.guid)));
    }

    @Test
    public void autoPlayStopsWhenEveryOtherEpisodeOfASpecialListIsPlayed() throws Exception {
        // Roses is day 1, Tulips day 2 and Lilies day 3.
        List<PodcastEpisode> episodes = downloaded("Garden Hour", "Roses", "Tulips", "Lilies");
        SpecializedSettings settings = DataModel.getDataModel().getPodcastSettings(episodes.get(0).podcastID);
        // Keeping five episodes means marking episodes played deletes no media, so all three stay
        // in Downloaded.
        settings.setKeepEpisodes(5);
        settings.save();
        PlaylistActivity unplayed = open(Playlist.GUID_UNPLAYED);
        // Row 0 of Unplayed is the newest, Lilies; after it leaves, Tulips is row 0. Roses is left
        // as the only unplayed episode.
        contextAction(unplayed, 0, R.id.action_mark_as_played);
        contextAction(unplayed, 0, R.id.action_mark_as_played);
        assertEquals(asList("Lilies", "Tulips", "Roses"), listed(Playlist.GUID_DOWNLOADED));
        // Roses lasts 5,000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(new File(episodes.get(0).localMediaFilePath))),
                new ShadowMediaPlayer.MediaInfo(5_000, 0));

        // "Roses", the one unplayed episode of "Downloaded", plays to its end: nothing is left to play on
        PlaylistActivity list = open(Playlist.GUID_DOWNLOADED);
        ((RecyclerView) list.findViewById(R.id.playlistEpisodesRecyclerView)).getChildAt(2).performClick();
        next(list, EpisodeActivity.class).findViewById(R.id.button_play).performClick();
        // Six seconds covers Roses' five.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertTrue(PodcastEpisode.findById(PodcastEpisode.class, episodes.get(0).getId()).played);
        // The other episodes of the list are all played, so nothing plays on.
        assertFalse(MediaPlayerService.getInstance().isPlaying());
    }

    @Test
    public void startUpDeletesFilesThatBelongToNoDownloadedEpisode() throws Exception {
        PodcastEpisode episode = downloaded("Garden Hour", "Roses").get(0);
        // A file in the storage folder that no episode's record points to.
        File orphan = new File(PodcastPickerApp.globalSettings.getStoragePath(), "left-over.mp3");
        Files.write(orphan.toPath(), new byte[]{1});
        // the app's next start
        ((PodcastPickerApp) app()).onCreate();
        // The deletion is waited for, since the test does not treat it as immediate; the
        // downloaded episode's own file must survive.
        await(() -> !orphan.exists());
        assertTrue(new File(PodcastEpisode.findById(PodcastEpisode.class, episode.getId()).localMediaFilePath).exists());
    }

    /**
     * Subscribes to a podcast of these episodes, each published a day after the one made before, then downloads each
     * as the episode screen does; returns them oldest first.
     */
    private List<PodcastEpisode> downloaded(String title, String... names) throws Exception {
        // Each item holds a title and a guid (both the name), the served media URL, and a publish
        // date; the pre-increment makes the first day 1.
        String[][] items = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            items[i] = new String[]{names[i], names[i], serve("/" + names[i] + ".mp3", new byte[]{1}),
                    "Mon, " + ++day + " Jan 2023 10:00:00 +0000"};
        }
        Podcast podcast = new Podcast();
        // The feed is served under a path taken from the title's hash, while the podcast is filled
        // by parsing the same RSS directly.
        podcast.feedUrl = serve("/" + title.hashCode() + ".xml", rss(title, "Host", items));
        podcast.updateFromFeed(rss(title, "Host", items), false);
        DataModel.getDataModel().subscribeToPodcast(podcast);
        List<PodcastEpisode> episodes = new ArrayList<>(podcast.getPodcastEpisodes());
        // Sorted by publish date, so the caller gets a known oldest-first order.
        episodes.sort(Comparator.comparingLong(e -> e.pubDateMilliseconds));
        for (PodcastEpisode episode : episodes) {
            // The file is named by the episode's id, so names cannot clash between podcasts.
            PodcastDownloadManager.getInstance().download(episode, new PodcastDownload(episode.name, episode.mediaUrl,
                    "podcast_episodes", episode.getId() + ".mp3", episode.getId(), episode.podcastID, null, false));
        }
        // Called once, after every episode of this podcast has been queued.
        completeDownloads();
        return episodes;
    }

    /** A user playlist of these episodes, as adding them from an episode's menu leaves it. */
    private static Playlist userList(String name, PodcastEpisode... episodes) {
        Playlist list = new Playlist();
        list.name = name;
        for (PodcastEpisode episode : episodes) {
            list.add(episode);
            // Flags and saves each episode as in a playlist, as the episode menu's add does.
            episode.inPlaylist = true;
            episode.save();
        }
        list.save();
        PlaylistManager.getInstance().add(list);
        return list;
    }

    private PlaylistActivity open(String guid) {
        // The screen finds its list through the "playlist_guid" extra.
        PlaylistActivity list = Robolectric.buildActivity(PlaylistActivity.class, new Intent().putExtra("playlist_guid", guid)).setup().get();
        settle();
        return list;
    }

    /** Long-presses a row of the playlist screen and picks an item of its context menu. */
    private static void contextAction(PlaylistActivity list, int row, int itemId) {
        ((RecyclerView) list.findViewById(R.id.playlistEpisodesRecyclerView)).getChildAt(row).performLongClick();
        // The long press opens the row's context menu, which the chosen item then acts on.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId));
        settle();
    }

    /** Opens the screen the last action started, checked to be of this class. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the intent the last action started; if none was started it is null and the test
        // fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Playlist stored(String guid) {
        return Playlist.find(Playlist.class, "GUID = ?", guid).get(0);
    }

    /** The episodes of a list as the app holds it. */
    private static List<String> listed(String guid) {
        // Reads the list held in memory by PlaylistManager, while stored reads the database
        // record.
        return names(PlaylistManager.getInstance().get(guid));
    }

    private static List<String> names(Playlist playlist) {
        return playlist.getPodcastEpisodes().stream().map(e -> e.name).collect(Collectors.toList());
    }

    /** The texts of one view of each row the list shows, top to bottom. */
    private static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Counts only the children the RecyclerView has attached, so rows scrolled off screen are
        // not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** A finger's long press on one row, moved down past another, then lifted. */
    private static void drag(RecyclerView list, View from, View to) {
        // x is half the row's width; y is the row's vertical middle in the list's coordinates.
        float x = from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held longer than the long-press timeout, so the list treats the touch as a long press
        // and starts the drag.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Five pixels past the target's bottom. For example, a row at top 0 with height 100 gives
        // y = 50; a target bottom of 200 gives end = 205, so moves are sent at 50, 60, … 200.
        float end = to.getBottom() + 5;
        for (float step = y; step <= end; step += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, step, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The finger is lifted at end, below the target row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        settle();
    }
}
