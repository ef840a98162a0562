/*
 * Opens an episode whose feed carries Podlove chapters (Launch at 0 with an image, Orbit at 1:00
 * without one, Landing at 2:30 with one) and checks that the chapter list and chapter images pages
 * act on taps only after Pro is bought. openEpisodeWithChapters must run first, because it sets
 * the episode controller that page and upgradeFrom use to find fragment views and started
 * activities. Playback uses the player shadow configured for the class and a ShadowMediaPlayer
 * entry that gives the served file 300000 ms, and positions are read from the single PodcastPlayer
 * instance.
 */
package com.welbelia.podcastpicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.SpecializedSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** J23 the chapter list and jumping to a chapter, J24 chapter images; both Pro only. */
@Config(shadows = PlayerTestBase.DevicePlayer.class)
public class ChaptersProTest extends AppTestBase {

    /**
     * Set by openEpisodeWithChapters; null until that runs.
     */
    private ActivityController<EpisodeActivity> episode;

    /** Subscribes to a feed whose one episode has Podlove chapters (two with images) and opens that episode. */
    private ViewPager openEpisodeWithChapters() throws Exception {
        // A real PNG, so the image rows can end up with a non-null drawable.
        byte[] png = Files.readAllBytes(Paths.get("stubs/directory/cafe-science.png"));
        // 1000 zero bytes; the tests that play it register a 300000 ms duration for this URL.
        String media = serve("/orbit.mp3", new byte[1000]);
        String chapters = "<psc:chapters version=\"1.2\">"
                + "<psc:chapter start=\"00:00:00\" title=\"Launch\" image=\"" + serve("/launch.png", png) + "\"/>"
                + "<psc:chapter start=\"00:01:00\" title=\"Orbit\"/>"
                + "<psc:chapter start=\"00:02:30\" title=\"Landing\" image=\"" + serve("/landing.png", png) + "\"/>"
                + "</psc:chapters></item>";
        String feed = serve("/space.xml", rss("Deep Space", "Sam Star",
                new String[]{"Orbit", "o-1", media, "Mon, 2 Jan 2023 10:00:00 +0000"})
                .replace("<rss ", "<rss xmlns:psc=\"http://podlove.org/simple-chapters\" ")
                .replace("</item>", chapters));
        subscribeByFeedUrl(feed);

        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class,
                new Intent().putExtra("podcast_idx", 0)).setup().get();
        settle();
        ViewGroup rows = podcast.findViewById(R.id.episode_recycler_view);
        // The feed has one episode, so the first laid-out row is it.
        rows.getChildAt(0).performClick();
        episode = Robolectric.buildActivity(EpisodeActivity.class, shadowOf(podcast).getNextStartedActivity()).setup();
        settle();
        return episode.get().findViewById(R.id.pager);
    }

    private View page(Class<? extends Fragment> type) {
        // Only fragments already attached are searched, so the pager must have created the page;
        // tests move the pager to a page before asking for it.
        for (Fragment fragment : episode.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Failing the test here gives a clearer message than a null view would.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static View row(View page, int recycler, int index) {
        // The index counts laid-out children, not adapter positions.
        return ((ViewGroup) page.findViewById(recycler)).getChildAt(index);
    }

    /** The user taps the overlay's upgrade button and pays (the billing stand-in never sells: buyPro() does Play's part). */
    private void upgradeFrom(View page) throws Exception {
        page.findViewById(R.id.upgradeButton).performClick();
        Intent next = shadowOf(episode.get()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(UpgradeActivity.class, next).setup().get().findViewById(R.id.upgradeButton).performClick();
        settle();
        // buyPro() completes the purchase that the upgrade screen started.
        buyPro();
        // Pausing and resuming makes the episode screen re-read the Pro state so the overlays can
        // hide.
        episode.pause().resume();
        settle();
    }

    @Test
    public void chapterListJumpsPlaybackOnlyInProVersion() throws Exception {
        // Duration 300000 ms with no preparation delay; openEpisodeWithChapters serves the same
        // path again, so the entry applies to the media it streams.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(serve("/orbit.mp3", new byte[1000])),
                new ShadowMediaPlayer.MediaInfo(300_000, 0));
        ViewPager pager = openEpisodeWithChapters();
        // Four pages: player, chapters, chapter images, notes.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        settle();
        View chapters = page(EpisodeChaptersFragment.class);
        assertEquals("Launch", ((TextView) row(chapters, R.id.chaptersRecyclerView, 0).findViewById(R.id.text_chapter_name)).getText().toString());
        assertEquals("Landing", ((TextView) row(chapters, R.id.chaptersRecyclerView, 2).findViewById(R.id.text_chapter_name)).getText().toString());

        // stream the episode from its player page
        pager.setCurrentItem(0);
        settle();
        page(EpisodePlayerFragment.class).findViewById(R.id.button_stream).performClick();
        PodcastPlayer player = PodcastPlayer.getInstance(app());
        await(player::isPlaying);

        // free version: the upgrade overlay covers the list and a tap does not seek
        pager.setCurrentItem(1);
        settle();
        assertEquals(View.VISIBLE, chapters.findViewById(R.id.freeVersionOverlay).getVisibility());
        row(chapters, R.id.chaptersRecyclerView, 2).performClick();
        settle();
        // Still on the chapters page, so the free tap neither switched to the player nor seeked.
        assertEquals(1, pager.getCurrentItem());
        player.updatePlayProgress(player.getCurrentEpisode());
        // Landing starts at 00:02:30, that is 150, so a position below 150 shows that no seek
        // happened.
        assertTrue(player.getCurrentEpisode().currentPosition < 150);
        chapters.findViewById(R.id.restoreButton).performClick();
        assertEquals(app().getString(R.string.purchaseNotFound), ShadowToast.getTextOfLatestToast());

        upgradeFrom(chapters);
        assertEquals(View.GONE, chapters.findViewById(R.id.freeVersionOverlay).getVisibility());
        row(chapters, R.id.chaptersRecyclerView, 2).performClick();
        settle();
        // In Pro the tap returns to the player page and seeks to exactly Landing's 150.
        assertEquals(0, pager.getCurrentItem());
        player.updatePlayProgress(player.getCurrentEpisode());
        assertEquals(150, player.getCurrentEpisode().currentPosition);
    }

    @Test
    public void chapterImagesHighlightTheChapterPlaying() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(serve("/orbit.mp3", new byte[1000])),
                new ShadowMediaPlayer.MediaInfo(300_000, 0));
        ViewPager pager = openEpisodeWithChapters();
        page(EpisodePlayerFragment.class).findViewById(R.id.button_stream).performClick();
        PodcastPlayer player = PodcastPlayer.getInstance(app());
        await(player::isPlaying);
        SpecializedSettings settings = DataModel.getDataModel().getPodcastSettings(player.getCurrentEpisode().podcastID);
        // Skipping forward 150 from Launch at 0 lands on 150, Landing's start, passing Orbit at
        // 60.
        settings.setSkipForwardOffset(150);
        settings.save();
        pager.setCurrentItem(3);
        settle();
        // This list has rows only for chapters with images: row 0 is Launch and row 1 is Landing.
        ViewGroup list = page(EpisodeChapterImagesFragment.class).findViewById(R.id.chapterImagesRecyclerView);
        assertEquals(HIGHLIGHT, color(list, 0));

        // the headset's next button skips from "Launch" past "Orbit", which has no image, to "Landing"
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // Runs a second of main-looper time so the broadcast and the player's progress updates are
        // handled before the colours are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(Color.WHITE, color(list, 0));
        assertEquals(HIGHLIGHT, color(list, 1));
    }

    /**
     * Text colour of the row whose chapter is playing; other rows are white.
     */
    private static final int HIGHLIGHT = Color.parseColor("#736AFF");

    private static int color(ViewGroup list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_chapter_name)).getCurrentTextColor();
    }

    @Test
    public void chapterImagesOpenFullScreenOnlyInProVersion() throws Exception {
        ViewPager pager = openEpisodeWithChapters();
        pager.setCurrentItem(3);
        settle();
        View images = page(EpisodeChapterImagesFragment.class);
        ViewGroup list = images.findViewById(R.id.chapterImagesRecyclerView);
        // Only the two chapters with images get rows.
        assertEquals(2, list.getChildCount());
        assertEquals("Landing", ((TextView) list.getChildAt(1).findViewById(R.id.text_chapter_name)).getText().toString());
        // the images are not cached yet: each row fetches its own
        for (int i = 0; i < 2; i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.image_chapter);
            await(() -> image.getDrawable() != null);
        }

        assertEquals(View.VISIBLE, images.findViewById(R.id.freeVersionOverlay).getVisibility());
        list.getChildAt(1).performClick();
        // With the overlay up, the tap starts no activity.
        assertNull(shadowOf(episode.get()).getNextStartedActivity());

        upgradeFrom(images);
        list.getChildAt(1).performClick();
        Intent full = shadowOf(episode.get()).getNextStartedActivity();
        assertEquals(ChapterImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("Landing", full.getStringExtra("title"));
        // The full-screen screen receives the chapter's title and image URL as extras.
        assertTrue(full.getStringExtra("imageUrl").endsWith("/landing.png"));
        // not downloaded: the image fetched on demand for the list is shown full screen
        ImageView shown = Robolectric.buildActivity(ChapterImageActivity.class, full).setup().get().findViewById(R.id.chapter_image);
        await(() -> shown.getDrawable() != null);
    }
}
