package com.welbelia.podcastpicker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.widget.SeekBar;

import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * What the player tests share: a subscribed podcast whose episodes' media were fetched through the app's download
 * path, the episode screen opened as the player notification opens it, and the device's media player (Robolectric's
 * ShadowMediaPlayer told the media's length; it keeps the playback speed the app sets, which Robolectric's does not).
 */
@Config(shadows = PlayerTestBase.DevicePlayer.class)
abstract class PlayerTestBase extends AppTestBase {

    /** The device's media player: Robolectric's, plus the playback speed (getPlaybackParams is null there). */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        static float speed = 1f;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams().setSpeed(speed);
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    /** Subscribes to a feed of these episodes (oldest first; enclosures of this MIME type served here). */
    protected Podcast subscribe(String type, String... names) {
        String[][] items = new String[names.length][];
        String ext = type.endsWith("mp4") ? ".mp4" : ".mp3";
        for (int i = 0; i < names.length; i++) {
            items[i] = new String[]{names[i], "g-" + names[i], serve("/" + names[i] + ext, new byte[4096]),
                    "Mon, 2 Jan 2023 1" + i + ":00:00 +0000"};
        }
        return subscribeTo(rss("Night Talk", "Nora Owl", items).replace("audio/mpeg", type));
    }

    /** Subscribes to this feed by its URL, as the feed URL tab does. */
    protected Podcast subscribeTo(String feed) {
        return subscribeByFeedUrl(serve("/feed.xml", feed));
    }

    /** The podcast's episode of this name, as the app holds it. */
    protected static PodcastEpisode episode(Podcast podcast, String name) {
        List<PodcastEpisode> episodes = podcast.getPodcastEpisodes();
        return episodes.stream().filter(e -> e.name.equals(name)).findFirst().orElseThrow();
    }

    /** The episode's record as saved in the database. */
    protected static PodcastEpisode saved(PodcastEpisode episode) {
        return PodcastEpisode.findById(PodcastEpisode.class, episode.getId());
    }

    /** Opens the episode screen as a tap on the player notification does. */
    protected ActivityController<EpisodeActivity> open(PodcastEpisode episode) {
        ActivityController<EpisodeActivity> screen = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(app(), EpisodeActivity.class).setAction("com.welbelia.SHOW_CURRENT_EPISODE")
                        .putExtra("episodeID", episode.getId()).putExtra("podcastID", episode.podcastID)
                        .putExtra("playlistGUID", "podcast")).setup();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Downloads the episodes with the player's download button; the device's player knows each file's length. */
    protected void download(Podcast podcast, int seconds, String... names) throws Exception {
        for (String name : names) {
            PodcastEpisode episode = episode(podcast, name);
            ActivityController<EpisodeActivity> screen = open(episode);
            screen.get().findViewById(R.id.button_download).performClick();
            completeDownloads();
            await(() -> saved(episode).mediaFileAvailable);
            screen.pause().stop().destroy();
            knowMedia(fileOf(episode), seconds);
        }
    }

    /** The data source of the episode's downloaded file, as the app hands it to the player. */
    protected DataSource fileOf(PodcastEpisode episode) {
        return DataSource.toDataSource(app(), Uri.fromFile(new File(saved(episode).localMediaFilePath)));
    }

    /** The device's player that the playback service holds. */
    protected static ShadowMediaPlayer device() throws Exception {
        Field device = MediaPlayerService.class.getDeclaredField("player");
        device.setAccessible(true);
        return Shadow.extract(device.get(MediaPlayerService.getInstance()));
    }

    /** Tells the device's player how long this media plays. */
    protected static ShadowMediaPlayer.MediaInfo knowMedia(DataSource source, int seconds) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /** Lets this much playing time pass. */
    protected static void playFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Subscribes to one episode, downloads it and starts playing it on its screen, which is returned. */
    protected ActivityController<EpisodeActivity> playing(String name) throws Exception {
        Podcast podcast = subscribe("audio/mpeg", name);
        download(podcast, 600, name);
        ActivityController<EpisodeActivity> screen = open(episode(podcast, name));
        screen.get().findViewById(R.id.button_play).performClick();
        await(PlayerTestBase::playing);
        return screen;
    }

    protected static boolean playing() {
        MediaPlayerService service = MediaPlayerService.getInstance();
        return service != null && service.isPlaying();
    }

    /** The position the player screen's seek bar shows, in seconds. */
    protected static int shown(EpisodeActivity screen) {
        return ((SeekBar) screen.findViewById(R.id.seekBarPlayProgress)).getProgress();
    }

    /** The title of the player notification (id 101) or null. */
    protected String notificationTitle() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(101);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }
}
