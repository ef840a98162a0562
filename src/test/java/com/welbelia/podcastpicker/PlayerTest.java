/*
 * Covers playing a downloaded episode, streaming one from its URL, opening a downloaded video full
 * screen, finishing an episode and moving on, and which screen the app reopens when the user comes
 * back. Each test builds activities with Robolectric, clicks their views and advances the main
 * looper, then reads results from the seek bar, saved database records, toasts, started intents
 * and the shared State. Two tests share finishOlderOfTwo, which plays a five-second episode to its
 * end; they differ only in whether the podcast's own settings turn off playing on and keeping
 * episodes.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.SpecializedSettings;
import com.welbelia.podcastpicker.model.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.stream.Collectors;

/** J16 play an episode, J17 stream, J19 video and full screen, J21 next episode, J31 return to where you left off. */
public class PlayerTest extends PlayerTestBase {

    @Test
    public void downloadedEpisodePlaysPausesAndPlaysOnFromThere() throws Exception {
        Podcast podcast = subscribe("audio/mpeg", "Owls", "Bats");
        download(podcast, 600, "Owls", "Bats");
        PodcastEpisode owls = episode(podcast, "Owls");
        ActivityController<EpisodeActivity> screen = open(owls);
        TextView play = screen.get().findViewById(R.id.button_play);
        play.performClick();
        await(PlayerTestBase::playing);
        playFor(20);
        // While playing, the play button shows the pause icon.
        assertEquals(app().getString(R.string.icon_pause), play.getText().toString());
        assertEquals(20, shown(screen.get()), 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The indicator's first child holds one view per tab; the third is labelled for the
        // playing episode.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals("CURRENTLY PLAYING", ((TextView) tabs.getChildAt(2)).getText().toString());

        play.performClick();
        assertFalse(playing());
        // Pausing saves the position, 20 seconds, to the episode's record.
        assertEquals(20, saved(owls).currentPosition);
        // A fresh screen resumes from the 20 saved seconds and reads 21 one second on.
        screen.pause().stop().destroy();
        ActivityController<EpisodeActivity> again = open(owls);
        again.get().findViewById(R.id.button_play).performClick();
        await(PlayerTestBase::playing);
        playFor(1);
        assertEquals(21, shown(again.get()), 1);
        again.get().findViewById(R.id.button_play).performClick();
        again.pause().stop().destroy();

        // a file the device cannot play is named by its extension
        PodcastEpisode bats = episode(podcast, "Bats");
        // The device reports an unsupported-media error 1000 ms into playback of Bats.
        knowMedia(fileOf(bats), 600).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        open(bats).get().findViewById(R.id.button_play).performClick();
        playFor(2);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast names mp3, the extension of the file served for Bats.
        assertEquals("The media format \"mp3\" is not supported.", ShadowToast.getTextOfLatestToast());
        // the failed episode is not finished by the error
        assertFalse(saved(bats).played);

        // the device rejects a file while preparing it: the toast names that file's extension
        String ogg = serve("/rain.ogg", new byte[4096]);
        // The item array holds title, guid, enclosure URL and publish date, the same shape
        // subscribe builds.
        PodcastEpisode rain = episode(subscribeByFeedUrl(serve("/rain.xml", rss("Rain", "Ray",
                new String[]{"Rain", "g-rain", ogg, "Mon, 2 Jan 2023 10:00:00 +0000"}))), "Rain");
        // A preparation delay of -1 keeps the device's player from finishing preparation, so the
        // error below arrives during prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ogg), new ShadowMediaPlayer.MediaInfo(600_000, -1));
        open(rain).get().findViewById(R.id.button_stream).performClick();
        // Reaches the service's private player field as device() does, since the error listener is
        // invoked on that player's shadow.
        Field device = MediaPlayerService.class.getDeclaredField("player");
        device.setAccessible(true);
        ShadowMediaPlayer shadow = Shadow.extract(device.get(MediaPlayerService.getInstance()));
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        // settle runs the posted error handling so the toast exists before it is read.
        settle();
        assertEquals("The media format \"ogg\" is not supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notDownloadedEpisodeStreamsFromItsUrlUntilStreamingStops() throws Exception {
        String media = serve("/live.mp3", new byte[4096]);
        // The second item's empty URL gives it an enclosure with no address.
        Podcast podcast = subscribeTo(rss("Night Talk", "Nora Owl",
                new String[]{"Live", "g-1", media, "Mon, 2 Jan 2023 10:00:00 +0000"},
                new String[]{"Notice", "g-2", "", "Mon, 2 Jan 2023 11:00:00 +0000"}));
        // an item whose enclosure has no URL has nothing to stream
        ActivityController<EpisodeActivity> notice = open(episode(podcast, "Notice"));
        assertEquals(View.GONE, notice.get().findViewById(R.id.button_stream).getVisibility());
        notice.pause().stop().destroy();

        PodcastEpisode live = episode(podcast, "Live");
        // The device's player is told the stream URL's length as it is told a file's.
        knowMedia(DataSource.toDataSource(media), 600);
        ActivityController<EpisodeActivity> screen = open(live);
        screen.get().findViewById(R.id.button_stream).performClick();
        await(PlayerTestBase::playing);
        // Streaming is saved on the episode record, and the player controls show.
        assertTrue(saved(live).isStreaming);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.layout_player_controls).getVisibility());

        // a network error while streaming: the episode is prepared again and plays on
        device().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        await(PlayerTestBase::playing);

        // clickMenuItem returns whether the activity handled the item.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.action_stop_streaming));
        assertFalse(playing());
        assertFalse(saved(live).isStreaming);
        // With streaming stopped the screen offers download and stream again.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.layout_download_stream).getVisibility());
    }

    @Test
    public void tappingADownloadedVideoOpensItFullScreen() throws Exception {
        Podcast podcast = subscribe("video/mp4", "Film");
        PodcastEpisode film = episode(podcast, "Film");
        ActivityController<EpisodeActivity> screen = open(film);
        // The video view shows even before the media is downloaded.
        assertTrue(screen.get().findViewById(R.id.video_view).isShown());
        tap(screen.get().findViewById(R.id.video_view));
        // not downloaded: no full screen
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().destroy();

        // Downloading gives the video a 60-second length; the screen is opened again to pick up
        // the downloaded file.
        download(podcast, 60, "Film");
        screen = open(film);
        tap(screen.get().findViewById(R.id.video_view));
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(FullScreenVideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The landscape qualifier is set before the full-screen activity is built, so it is
        // created in that orientation.
        RuntimeEnvironment.setQualifiers("+land");
        FullScreenVideoPlayerActivity full = Robolectric.buildActivity(FullScreenVideoPlayerActivity.class, next).setup().get();
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View controls = full.findViewById(R.id.layout_player_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Each tap on the video toggles the controls, visible to gone and back.
        tap(full.findViewById(R.id.video_view));
        assertEquals(View.GONE, controls.getVisibility());
        tap(full.findViewById(R.id.video_view));
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void finishedEpisodeIsMarkedPlayedAndTheNextOneStarts() throws Exception {
        PodcastEpisode older = finishOlderOfTwo(false);
        // With the global settings the finished episode's file is kept.
        assertTrue(saved(older).mediaFileAvailable);
        // The State names the episode now playing, which must be Newer; the notification title
        // follows it.
        await(() -> playing() && "Newer".equals(DataModel.getDataModel().getPodcastEpisode(
                DataModel.getDataModel().getState().currentlyPlayingPodcastEpisodeID).name));
        await(() -> "Newer".equals(notificationTitle()));
    }

    @Test
    public void podcastsOwnAutoPlayNextAndKeepSettingsOverrideTheGlobalOnes() throws Exception {
        // The path is read from the record after the episode finished; the file there must be
        // gone.
        String file = saved(finishOlderOfTwo(true)).localMediaFilePath;
        // settle lets the deletion and any start of the next episode run before the checks.
        settle();
        assertFalse(playing());
        assertFalse(new File(file).exists());
    }

    /** Two downloaded episodes, the older one played to its end; own: this podcast does not play on, keeps none. */
    private PodcastEpisode finishOlderOfTwo(boolean own) throws Exception {
        // subscribe dates episodes one hour apart in the given order, so Older is the older of the
        // two.
        Podcast podcast = subscribe("audio/mpeg", "Older", "Newer");
        // Older lasts 5 seconds and Newer 600.
        download(podcast, 5, "Older");
        download(podcast, 600, "Newer");
        // Auto play next off and zero kept episodes are stored on this podcast only, over the
        // global values.
        if (own) {
            SpecializedSettings settings = DataModel.getDataModel().getPodcastSettings(podcast.getId());
            settings.setAutoPlayNext(false);
            settings.setKeepEpisodes(0);
            settings.save();
        }
        PodcastEpisode older = episode(podcast, "Older");
        open(older).get().findViewById(R.id.button_play).performClick();
        await(PlayerTestBase::playing);
        // Six seconds passes the five-second end.
        playFor(6);
        assertTrue(saved(older).played);
        // A finished episode's saved position returns to 0.
        assertEquals(0, saved(older).currentPosition);
        return older;
    }

    @Test
    public void returningWhilePlayingOpensThePlayingEpisode() throws Exception {
        EpisodeActivity screen = playing("Owls").get();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(main.get());
        // The first setup starts no activity.
        assertNull(shadow.getNextStartedActivityForResult());
        // userLeaving through resume is the user leaving the app and coming back; with an episode
        // playing, the main screen starts EpisodeActivity for result with request code 101.
        main.userLeaving().pause().stop().restart().resume();
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(EpisodeActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);

        // nothing playing: the app stays where the user left it
        screen.findViewById(R.id.button_play).performClick();
        main.userLeaving().pause().stop().restart().resume();
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void tappingThePlayingEpisodeOnTheMainScreenKeepsItsPlaylist() throws Exception {
        playing("Owls");
        State state = DataModel.getDataModel().getState();
        // The playlist GUID that State recorded when play began.
        String playingList = state.currentlyPlayingPlaylistGUID;
        // the user looks at the episode in the "Unplayed" list, then taps the main screen's player
        PlaylistActivity unplayed = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent().putExtra("playlist_guid", Playlist.GUID_UNPLAYED)).setup().get();
        settle();
        ((RecyclerView) unplayed.findViewById(R.id.playlistEpisodesRecyclerView)).getChildAt(0).performClick();
        assertEquals(Playlist.GUID_UNPLAYED, state.lastViewedPlaylistGUID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Page 2 is the currently playing tab, whose fragment holds the logo tapped below.
        pager.setCurrentItem(2, false);
        settle();
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EpisodePlayerFragment)
                .findFirst().orElseThrow().getView().findViewById(R.id.image_episode_logo).performClick();
        assertEquals(EpisodeActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After the tap both GUIDs name the list playing began from, so viewing Unplayed did not
        // replace it.
        assertEquals(playingList, state.currentlyPlayingPlaylistGUID);
        assertEquals(playingList, state.lastViewedPlaylistGUID);
    }

    @Test
    public void returningToAPodcastScreenShowsTheLastViewedPodcast() {
        // Two podcasts are subscribed from two feeds: Day Talk, then Night Talk.
        subscribeByFeedUrl(serve("/day.xml", rss("Day Talk", "Dan Lark",
                new String[]{"Larks", "g-Larks", serve("/Larks.mp3", new byte[4096]), "Mon, 2 Jan 2023 10:00:00 +0000"})));
        subscribe("audio/mpeg", "Owls");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // podcast_idx is a position in the subscribed list, so the index of Night Talk is looked
        // up rather than assumed.
        int night = DataModel.getDataModel().getSubscribedPodcasts().stream().map(p -> p.name).collect(Collectors.toList())
                .indexOf("Night Talk");
        // The podcast screen is opened and left; the main screen restores it below.
        Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", night)).setup()
                .userLeaving().pause().stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen starts PodcastActivity again with the intent it restores from.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PodcastActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PodcastActivity> screen = Robolectric.buildActivity(PodcastActivity.class, next).setup();
        PodcastActivity podcast = screen.get();
        assertEquals("Night Talk", podcast.getSupportActionBar().getTitle().toString());
        // The podcast screen's pager has two pages.
        assertEquals(2, ((ViewPager) podcast.findViewById(R.id.pager)).getAdapter().getCount());

        // turned while its second page shows, the screen keeps its podcast and page
        ((ViewPager) podcast.findViewById(R.id.pager)).setCurrentItem(1);
        // recreate rebuilds the activity as a rotation does; the title and current page must
        // survive.
        podcast = screen.recreate().get();
        assertEquals("Night Talk", podcast.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((ViewPager) podcast.findViewById(R.id.pager)).getCurrentItem());
    }

    private static void tap(View view) {
        // One ACTION_DOWN at (10, 10) with no ACTION_UP is enough for these views' touch handling
        // to act, as the assertions around each tap show.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
