/*
 * Drives playback controls through the player screen, the player notification, media-button and
 * noisy-audio broadcasts, and the sleep timer screen, each on a podcast set up by PlayerTestBase.
 * Positions are read from the seek bar in seconds after playFor advances the main looper's clock,
 * so each expected number is a start position plus the virtual seconds passed plus any skip. The
 * playback speed is checked both in DevicePlayer's static speed, which the app's setPlaybackParams
 * call writes, and in the podcast's saved settings.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayerService;
import com.welbelia.podcastpicker.model.SleepTimer;
import com.welbelia.podcastpicker.model.SpecializedSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J18 seek, skip and speed; J20 notification, media-button and noisy-audio controls; J22 sleep timer. */
public class PlaybackControlsTest extends PlayerTestBase {

    @Test
    public void skipGotoSeekBarAndSpeedMoveThePlayback() throws Exception {
        EpisodeActivity screen = playing("Owls").get();
        playFor(10);
        // Ten seconds in, a forward skip lands on 40, so the default forward offset is 30 seconds.
        screen.findViewById(R.id.button_skip_forward).performClick();
        assertEquals(40, shown(screen));
        playFor(1);
        // The third argument accepts anything from 40 to 42.
        assertEquals(41, shown(screen), 1);
        screen.findViewById(R.id.button_skip_back).performClick();
        // From 41 a back skip shows 36, a five-second step back.
        assertEquals(36, shown(screen));
        screen.findViewById(R.id.button_goto_start).performClick();
        assertEquals(0, shown(screen));
        SeekBar bar = screen.findViewById(R.id.seekBarPlayProgress);
        // The listener is taken from the shadow so the test can frame setProgress with the start
        // and stop of a touch, as a finger drag would; progress 100 means 100 seconds.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(100);
        drag.onStopTrackingTouch(bar);
        playFor(2);
        // 100 seconds from the drag plus 2 seconds of play gives 102.
        assertEquals(102, shown(screen), 1);

        // each tap takes the next speed of the list, after the last one the first
        TextView speed = screen.findViewById(R.id.text_playback_speed);
        assertEquals("1x", speed.getText().toString());
        for (String next : new String[]{"1.25x", "1.5x", "1.75x", "2x", "0.5x"}) {
            // Five taps from 1x run 1.25x, 1.5x, 1.75x, 2x and then wrap to 0.5x.
            screen.findViewById(R.id.layout_playback_speed).performClick();
            assertEquals(next, speed.getText().toString());
        }
        // DevicePlayer.speed holds whatever the app last passed to setPlaybackParams.
        assertEquals(0.5f, DevicePlayer.speed, 0);
        // The podcast set up by playing is the one subscribed podcast found here, and the chosen
        // speed is stored in its own settings.
        Long podcastId = Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1").get(0).getId();
        assertEquals(0.5f, DataModel.getDataModel().getPodcastSettings(podcastId).getPlaybackSpeed(), 0);

        screen.findViewById(R.id.button_goto_end).performClick();
        // The end is the 600-second length that download gave the device's player.
        assertEquals(600, shown(screen));
    }

    @Test
    public void skipWhileTheNextEpisodeIsPreparingMovesWhereItStarts() throws Exception {
        Podcast podcast = subscribe("audio/mpeg", "Owls", "Bats");
        download(podcast, 600, "Owls", "Bats");
        open(episode(podcast, "Owls")).get().findViewById(R.id.button_play).performClick();
        await(PlayerTestBase::playing);
        // the device takes a second to prepare "Bats" and, as a device does, fails a call its state does not allow
        ShadowMediaPlayer.addMediaInfo(fileOf(episode(podcast, "Bats")), new ShadowMediaPlayer.MediaInfo(600_000, 1000));
        device().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        EpisodeActivity screen = open(episode(podcast, "Bats")).get();
        // Play and skip are clicked back to back, so the skip reaches the app while Bats is still
        // preparing.
        screen.findViewById(R.id.button_play).performClick();
        screen.findViewById(R.id.button_skip_forward).performClick();
        playFor(2);
        assertTrue(playing());
        // The 30-second skip counts from where Bats starts, so after two looper seconds, one of
        // them spent preparing, the seek bar shows about 30.
        assertEquals(30, shown(screen), 2);
    }

    @Test
    public void notificationMediaButtonsAndUnpluggedHeadsetControlPlayback() throws Exception {
        Podcast podcast = subscribe("audio/mpeg", "Owls");
        download(podcast, 600, "Owls");
        // this podcast skips forward 10 s, all others the global 30 s
        SpecializedSettings own = DataModel.getDataModel().getPodcastSettings(podcast.getId());
        own.setSkipForwardOffset(10);
        own.save();
        PodcastEpisode owls = episode(podcast, "Owls");
        EpisodeActivity screen = open(owls).get();
        screen.findViewById(R.id.button_play).performClick();
        await(PlayerTestBase::playing);
        await(() -> "Owls".equals(notificationTitle()));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 101 is the notification id that notificationTitle also reads.
        Notification notification = shadowOf(nm).getNotification(101);
        // The saved intent of the notification's content intent is what a tap on the notification
        // would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EpisodeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals((long) owls.getId(), tap.getLongExtra("episodeID", -1));

        playFor(5);
        command("ACTION_FORWARD");
        playFor(1);
        // 5 seconds of play, a 10-second forward skip from this podcast's own setting, then 1 more
        // second: 16.
        assertEquals(16, shown(screen), 1);
        // The play-pause action toggles playback on each call.
        command("ACTION_PLAY_PAUSE");
        assertFalse(playing());
        command("ACTION_PLAY_PAUSE");
        assertTrue(playing());

        // the headset's button: a key press alone does nothing, its release toggles
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playing());
        // KEYCODE_HEADSETHOOK toggles playback like the play-pause key.
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(playing());
        int before = shown(screen);
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        playFor(1);
        // The next-track key skips by the podcast's 10 seconds, plus 1 second of play: before +
        // 11.
        assertEquals(before + 11, shown(screen), 1);

        // Unplugged headphones raise this broadcast; settle runs the work it posts before the
        // check.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertFalse(playing());
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOut() throws Exception {
        ActivityController<EpisodeActivity> player = playing("Owls");
        player.get().findViewById(R.id.layout_sleep_timer).performClick();
        // The tap starts SleepTimerActivity; its intent is kept to build that screen twice below.
        Intent intent = shadowOf(player.get()).getNextStartedActivity();
        player.pause().stop();
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class, intent).setup().get();
        EditText minutes = timer.findViewById(R.id.editTimerValue);
        TextView startStop = timer.findViewById(R.id.startStopSleepTimer);
        // 30 is the saved minutes value the screen shows when it opens.
        assertEquals("30", minutes.getText().toString());
        // not a number: the saved minutes come back and nothing starts
        minutes.setText("soon");
        startStop.performClick();
        assertEquals("30", minutes.getText().toString());
        assertFalse(timer.isFinishing());
        assertFalse(SleepTimer.getInstance().isActive());

        minutes.setText("1");
        startStop.performClick();
        // A valid value starts the timer and closes the screen.
        assertTrue(timer.isFinishing());
        SleepTimerActivity again = Robolectric.buildActivity(SleepTimerActivity.class, intent).setup().get();
        // A screen opened while the timer runs offers to stop it.
        assertEquals(app().getString(R.string.stop_sleep_timer),
                ((TextView) again.findViewById(R.id.startStopSleepTimer)).getText().toString());
        // One minute is 60 seconds: still playing at 59, paused by 61.
        playFor(59);
        assertTrue(playing());
        playFor(2);
        assertFalse(playing());
    }

    /** Runs a player notification button's intent as the system runs the service it names. */
    private void command(String action) {
        // The service is built, created and handed the command with flags 0 and startId 1, as the
        // system would start it.
        PodcastPlayerService service = Robolectric.buildService(PodcastPlayerService.class,
                new Intent(app(), PodcastPlayerService.class).setAction(action)).create().startCommand(0, 1).get();
        // Waiting until the service stops itself marks the command as handled before the caller
        // checks the playback state.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** A headset or lock-screen media key, broadcast as the system does. */
    private void mediaKey(int action, int code) {
        // settle runs the receiver's work so the next assertion sees its effect.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        settle();
    }
}
