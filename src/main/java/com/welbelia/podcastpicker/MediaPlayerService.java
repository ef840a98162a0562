/*
 * Runs podcast playback as an Android service built around one MediaPlayer, one
 * MediaSessionCompat, audio-focus handling and a receiver for ACTION_AUDIO_BECOMING_NOISY. Clients
 * reach the service by binding and calling MediaPlayerBinder.getService, or through the static
 * getInstance. onCreate, onBind and onRebind each run initMediaPlayer and then
 * updateCurrentEpisode, which reads the playing playlist or podcast from DataModel. play()
 * requests focus and picks the episode, then either resumes the episode prepared last or resets
 * the player, publishes session metadata and calls prepareAsync; onPrepared then sets the
 * duration, seeks to the resume point and starts. The shared flags isPrepared, canSeek and
 * lastPreparedPodcastEpisode gate pausing, seeking and resuming; onError clears them, and
 * onCompletion marks the episode and notifies mediaPlayerStateChangedListener.
 */
package com.welbelia.podcastpicker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.IMediaPlayerStoppedListener;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.SpecializedSettings;

import java.io.File;

/**
 * Acts as its own prepared, error and completion listener for the MediaPlayer, and as the focus
 * listener passed to requestAudioFocus, so all of those callbacks read and write this instance's
 * fields.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
                                                           MediaPlayer.OnErrorListener,
                                                           MediaPlayer.OnCompletionListener,
                                                           AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaPlayerService";

    /**
     * Episode whose data source last finished preparing. play() resumes without reloading only
     * when this is the same object as currentEpisode and the requested episode. onPrepared sets
     * it; initMediaPlayer and onError clear it.
     */
    private PodcastEpisode lastPreparedPodcastEpisode;

    /**
     * Set by the constructor, so getInstance returns the most recently constructed service, or
     * null before any has been created.
     */
    private static MediaPlayerService theMediaPlayerService;

    /**
     * GUID that play() looks up in PlaylistManager; set by setList and updateCurrentEpisode. The
     * session's onPlay calls updateCurrentEpisode first while this is still null.
     */
    private String playlistGUID;
    /**
     * Episode loaded into the player or picked by updateCurrentEpisode. onCompletion sets it to
     * null after a prepared episode finishes, and onPrepared reads it without a null check.
     */
    private PodcastEpisode currentEpisode;

    private final IBinder mediaPlayerBinder = new MediaPlayerBinder();

    private MediaPlayer player;
    /**
     * Together with a non-null player, this makes initMediaPlayer return early. onError clears it
     * so the player is rebuilt after the media server dies.
     */
    private boolean initialized = false;

    /**
     * Set only when a focus loss paused a running player, so regaining focus restarts playback
     * that was running but not playback the user paused.
     */
    private boolean lostAudioFocusWhilePlaying = false;
    /**
     * True from onPrepared until the next reset in play(), initMediaPlayer or onError. While it is
     * false, doSeek skips the seek but still records the target position.
     */
    private boolean canSeek = false;
    /**
     * Also set in onPrepared. While it is false, pause() does nothing, and neither play() nor the
     * focus-gain path calls start(), so those calls never reach a player that has not been
     * prepared.
     */
    private boolean isPrepared = false;
    /**
     * Last speed read from the podcast settings by updatePlaybackSpeed; reported as the rate in
     * the PLAYING, PAUSED and STOPPED states this class publishes.
     */
    private float playbackSpeed = 1;

    private MediaSessionCompat mediaSession;

    /**
     * Receives onMediaPlayerStopped from onCompletion with the isPrepared flag. The flag is false
     * when the completion follows an error.
     */
    public IMediaPlayerStoppedListener mediaPlayerStateChangedListener;

    /**
     * Transport actions advertised in each playback state. The session callback below handles
     * play, pause, both skips, fast forward and rewind.
     */
    private static final long playbackStateActions = PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_FAST_FORWARD |
            PlaybackStateCompat.ACTION_REWIND |
            PlaybackStateCompat.ACTION_PLAY_PAUSE;

    public static MediaPlayerService getInstance() {
        return theMediaPlayerService;
    }

    /**
     * Android creates the service through this no-argument constructor, and the registration here
     * is what getInstance relies on.
     */
    public MediaPlayerService() {
        super();
        theMediaPlayerService = this;
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "new MediaPlayerService");
    }

    /**
     * Seeks to newPos milliseconds when the player is prepared, skipping the call if it is already
     * there, and stores the target in whole seconds on the current episode in either case.
     * Example: newPos 95500 stores 95. A seek made before preparing therefore becomes the position
     * onPrepared resumes from. A null player is built first, which leaves canSeek false.
     */
    private void doSeek(int newPos) {
        if (player == null) initMediaPlayer();

        if (canSeek) {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "doSeek: newPos = " + newPos);
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "doSeek: current pos = " + player.getCurrentPosition());

            if (player.getCurrentPosition() != newPos) {
                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "seek!");
                player.seekTo(newPos);
            }
        }
        else {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "cannot seek!");
        }
        if (currentEpisode != null) currentEpisode.currentPosition = newPos / 1000;
    }

    /**
     * Builds the MediaPlayer, the media session and the noisy-audio receiver; synchronized so that
     * concurrent callers do not both build them. Because the early return needs a non-null player,
     * the next call after onUnbind or onDestroy has nulled the player builds all three again.
     */
    private synchronized void initMediaPlayer() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "initMediaPlayer");

        if (initialized && player != null) {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "already initialized... initMediaPlayer - done");
            return;
        }

        // A new player has no data source, so the prepared marker is cleared to make the next
        // play() load the episode again.
        lastPreparedPodcastEpisode = null;

        player = new MediaPlayer();

        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());

        // Keeps a partial wake lock while playing so decoding continues with the screen off. This
        // requires the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        isPrepared = false;
        canSeek = false;

        Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        // Broadcast for ACTION_MEDIA_BUTTON, handed to the session as its media-button receiver.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent mediaButtonReceiverPendingIntent= PendingIntent.getBroadcast(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Create a new MediaSession
        mediaSession = new MediaSessionCompat(this, "MediaPlayerService", null, mediaButtonReceiverPendingIntent);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(callback);

        // Publishes a paused state at position 0 and speed 0, so controllers see the supported
        // actions before anything plays.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                .setActions(playbackStateActions)
                .build());

        mediaSession.setActive(true);

        // Register the receiver
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to switch to the speaker,
        // for example when headphones are unplugged. The receiver pauses playback at that point.
        getApplicationContext().registerReceiver(new NoisyAudioStreamReceiver(), filter);

        initialized = true;
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "initMediaPlayer - done");
    }

    /**
     * Seeks to the player's duration in milliseconds. It reads player directly, so a player must
     * already exist. While the player is unprepared, doSeek only records the value.
     */
    public void gotoEnd() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "gotoEnd( )");
        doSeek(player.getDuration());
    }

    /**
     * Takes seconds. Example: 90 becomes a 90000 ms seek and is stored as position 90.
     */
    public void gotoOffset(int secs) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "gotoOffset( )");
        doSeek(secs * 1000);
    }

    public void gotoStart() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "gotoStart( )");
        doSeek(0);
    }

    /**
     * Records whether startForeground succeeded in onCreate. setForegroundServiceStarted lets
     * other code change the flag.
     */
    private boolean isForegroundServiceStarted = false;

    public boolean isForegroundServiceStarted() {
        return isForegroundServiceStarted;
    }

    public void setForegroundServiceStarted(boolean foregroundServiceStarted) {
        isForegroundServiceStarted = foregroundServiceStarted;
    }

    /**
     * Returns false when no player exists rather than creating one.
     */
    public boolean isPlaying() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "isPlaying( )");
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * A focus gain restarts only playback that a focus loss paused, and only if the player is
     * prepared; it then restores full volume in case the player was ducked. Both kinds of loss
     * pause a running player and remember that it was running. A loss that allows ducking drops
     * the volume to 10 percent without pausing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "MediaPlayerService::onAudioFocusChange: " + focusChange);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (player == null) initMediaPlayer();
                if (lostAudioFocusWhilePlaying && player != null && !player.isPlaying()) {
                    lostAudioFocusWhilePlaying = false;
                    if (isPrepared) player.start();
                }
                if (player != null) player.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus: pause playback, it is resumed when focus is regained
                if (player != null && player.isPlaying()) {
                    player.pause();
                    lostAudioFocusWhilePlaying = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (player != null && player.isPlaying()) player.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Returned from onBind so that bound clients in the same process can call getService and use
     * this instance directly.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Makes sure the player exists and reloads the current episode from DataModel state on each
     * bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onBind");
        initMediaPlayer();
        updateCurrentEpisode();
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onBind - done");

        return mediaPlayerBinder;
    }

    /**
     * Runs at the end of an episode, and also after an error because onError returns false. It
     * publishes a STOPPED state. If the player had been prepared and an episode is current, it
     * saves that episode as played at position 0 and clears currentEpisode, so the next play()
     * takes the reset path for whatever episode comes next.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onCompletion( )");

        // Update media session state
        mediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_STOPPED, player.getCurrentPosition(), playbackSpeed)
                        .setActions(playbackStateActions)
                        .build());

        if (currentEpisode != null && isPrepared) {
            // Mark episode as "finished"
            currentEpisode.isPlaying = false;
            currentEpisode.isStreaming = false;
            currentEpisode.currentPosition = 0;
            currentEpisode.played = true;
            currentEpisode.save();

            // No current episode set
            currentEpisode = null;
        }

        if (mediaPlayerStateChangedListener != null) {
            mediaPlayerStateChangedListener.onMediaPlayerStopped(this.getApplicationContext(), isPrepared);
        }
    }

    /**
     * On Android O and later, startForeground runs here with a placeholder notification, so the
     * service holds foreground status before any playback. A failure is only logged and leaves
     * isForegroundServiceStarted false. On every version the method ends by initializing the
     * player and loading the current episode.
     */
    @Override
    public void onCreate() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onCreate" );
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = PodcastPlayer.CHANNEL_NAME;
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    "Podcast Picker",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Podcast Picker")
                        .setContentText("")
                        .build();

                if (PodcastPickerApp.DO_LOG)
                    FileLog.d(TAG, "onCreate - startForeground");
                try {
                    startForeground(PodcastPlayer.NOTIFICATION_ID, notification);
                    isForegroundServiceStarted = true;
                }
                catch(Exception e) {
                    FileLog.e(TAG, "Failed to start notification service: " + e.getMessage());
                }
                Context context = getApplicationContext();
                // PodcastPlayer is handed control and shows its notification. isPlaying() is false
                // here on a first creation because initMediaPlayer only runs afterwards.
                PodcastPlayer.getInstance(context).bindToService(context);

                PodcastPlayer.getInstance(context).showNotification(context, isPlaying());
            } else {
                // No notification manager available
                stopForeground(false);
            }
        }

        initMediaPlayer();
        updateCurrentEpisode();
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onCreate - done");
    }

    /**
     * Resets and releases the player so its native resources and wake lock are freed.
     */
    @Override
    public void onDestroy() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onDestroy");
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false at the end makes MediaPlayer call onCompletion next. Reset comes first
        // so the instance leaves the error state and can take a new data source. The reset player
        // is no longer prepared, so onCompletion neither marks the episode played nor resets its
        // position, and the next play() prepares it again.
        FileLog.e(TAG, "Something went wrong: what: " + what + " extra: " + extra);
        mediaPlayer.reset();
        isPrepared = false;
        canSeek = false;
        lastPreparedPodcastEpisode = null;
        // An unknown error with an I/O extra retries at once. The prepared marker has just been
        // cleared, so play() takes the reset path and reloads the episode from its source and
        // saved position.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
            play();
        }

        // A player whose media server died is unusable. It is released, and initialized is cleared
        // so that initMediaPlayer builds a fresh player instead of returning early.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // Re-init by calling release and initMediaPlayer
            mediaPlayer.release();
            initialized = false;
            initMediaPlayer();
        }

        // An unsupported format is reported in a toast posted to the main looper, whatever thread
        // this callback runs on. The episode is captured first because currentEpisode can change
        // before the posted code runs.
        if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            final PodcastEpisode failedEpisode = currentEpisode;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                String extension = "???";

                if (failedEpisode != null) {
                    extension = failedEpisode.getMediaFileExtension();
                }
                String message = String.format(getString(R.string.error_media_format_not_supported), extension);
                Toast.makeText(MediaPlayerService.this, message, Toast.LENGTH_LONG).show();
            });
        }

        return false;
    }

    /**
     * Runs when prepareAsync finishes. It records the duration in seconds, picks a resume point,
     * seeks there if needed and starts the player. The speed is applied on an AsyncTask, and
     * start() does not wait for it.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onPrepared( ): " + currentEpisode.name);
        canSeek = true;
        isPrepared = true;

        lastPreparedPodcastEpisode = currentEpisode;

        // After preparing we can get duration
        currentEpisode.duration = mediaPlayer.getDuration() / 1000;

        int seekTo = currentEpisode.currentPosition * 1000;
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "seekTo: " + seekTo);

        SpecializedSettings podcastSettings = DataModel.getDataModel().getPodcastSettings(currentEpisode.podcastID);
        int skipBeginOffset = podcastSettings.getSkipBeginOffset() * 1000;

        // Re-play a few seconds
        if (currentEpisode.currentPosition >= 3) {
            seekTo = (currentEpisode.currentPosition - 1) * 1000;
        }

        // Skip begin of podcast, if preferred
        seekTo = Math.max(skipBeginOffset, seekTo);

        if (mediaPlayer.getCurrentPosition() != seekTo) {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "seekTo: " + seekTo);
            mediaPlayer.seekTo(seekTo);
        }

        AsyncTask.execute(() -> {
            updatePlaybackSpeed(mediaPlayer);
        });

        mediaPlayer.start();
    }

    /**
     * Called when clients bind again after onUnbind returned true. It rebuilds the player that
     * onUnbind released and refreshes the current episode.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        initMediaPlayer();
        updateCurrentEpisode();
    }

    /**
     * Media-button intents that start the service are sent on to the session callback by
     * MediaButtonReceiver.handleIntent. mediaSession exists here because onCreate has already run
     * initMediaPlayer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "onStartCommand");
        }

        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops and releases the player once all clients have unbound. initialized stays true, so the
     * next initMediaPlayer call sees the null player and rebuilds. Returning true requests
     * onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onUnbind");
        player.stop();
        player.reset();
        player.release();
        player = null;

        return true;
    }

    /**
     * Acts only on a prepared player. It pauses, saves the position in whole seconds and isPlaying
     * false to the episode, and publishes a PAUSED state. Example: a position of 61800 ms is saved
     * as 61.
     */
    public void pause() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "pause( )");

        if (isPrepared) {
            if (player == null) initMediaPlayer();

            if (PodcastPickerApp.DO_LOG) if (currentEpisode != null)
                FileLog.d(TAG, currentEpisode.name + " position: " + player.getCurrentPosition() / 1000);
            player.pause();

            if (currentEpisode != null) {
                currentEpisode.currentPosition = player.getCurrentPosition() / 1000;
                currentEpisode.isPlaying = false;
                currentEpisode.save();
            }

            // Update media session state
            mediaSession.setPlaybackState(
                    new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition(), playbackSpeed)
                            .setActions(playbackStateActions)
                            .build());
        }
        else {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Not prepared -> do nothing");
        }
    }

    /**
     * Returns true when focus was granted and an episode was found, even if setting the data
     * source failed. In that case prepareAsync is skipped and nothing starts.
     */
    public boolean play() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "play()");
        boolean played = false;

        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Uses the stream-type requestAudioFocus overload with this service as the listener.
            // Any result other than granted leaves the player untouched and returns false.
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "play");
                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "playlistGUID: " + playlistGUID);

                DataModel dataModel = DataModel.getDataModel();

                // Single podcast episode played from a list...
                PodcastEpisode episodeToPlay;

                // If a playlist exists return its current
                // podcast episode.
                // Otherwise simply return the podcast
                Playlist playlist = PlaylistManager.getInstance().get(playlistGUID);
                if (playlist != null) {
                    episodeToPlay = playlist.getCurrentEpisode();
                }
                else {
                    episodeToPlay = dataModel.getPodcastEpisode(dataModel.getState().currentlyPlayingPodcastID);
                }

                if (episodeToPlay != null) {
                    if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Updating RemoteControlClient...");
                    if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Episode to play: " + episodeToPlay.name);
                    if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Current episode: " + (currentEpisode != null ? currentEpisode.name : "none"));
                    if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Last prepared:   " + (lastPreparedPodcastEpisode != null ? lastPreparedPodcastEpisode.name : "none"));

                    if (player == null) initMediaPlayer();

                    // Simply continue playing...
                    if (episodeToPlay == currentEpisode && lastPreparedPodcastEpisode == currentEpisode) {
                        updatePlaybackSpeed(player);
                        if (isPrepared) player.start();
                    }
                    else {
                        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "resetting player");
                        // Reset drops the old data source so that a new one can be set.
                        player.reset();

                        // Set metadata to display on the remote controls.
                        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                        // Big artwork
                        if (dataModel.getPodcastSettings(episodeToPlay.podcastID).getArtworkOnLockscreen()) {
                            String logoUrlToUse = null;
                            if (episodeToPlay.logoUrl != null && episodeToPlay.logoUrl.length() > 0) {
                                logoUrlToUse = episodeToPlay.logoUrl;
                            } else {
                                // Fallback: podcast logo
                                Podcast podcast = dataModel.getPodcast(episodeToPlay.podcastID);
                                if (podcast.logoUrl != null && podcast.logoUrl.length() > 0) {
                                    logoUrlToUse = podcast.logoUrl;
                                }
                            }

                            if (logoUrlToUse != null) {
                                Bitmap albumArt = dataModel.getBitmap(logoUrlToUse, ImageCache.IMAGE_SIZE_BIG);

                                if (albumArt != null) {
                                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
                                }
                            }
                        }

                        // Title = episode name
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, episodeToPlay.name != null ? episodeToPlay.name : "");

                        // Album = Podcast Author
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, episodeToPlay.author != null ? episodeToPlay.author : "");

                        String logoUrlToUse = null;

                        if (episodeToPlay.logoUrl != null && episodeToPlay.logoUrl.length() > 0) {
                            logoUrlToUse = episodeToPlay.logoUrl;
                        } else {

                            // Fallback: podcast logo
                            Podcast podcast = dataModel.getPodcast(episodeToPlay.podcastID);
                            if (podcast.logoUrl != null && podcast.logoUrl.length() > 0) {
                                logoUrlToUse = podcast.logoUrl;
                            }
                        }
                        // Small artwork
                        if (logoUrlToUse != null && dataModel.hasBitmap(logoUrlToUse, ImageCache.IMAGE_SIZE_SMALL)) {
                            Bitmap smallAlbumArt = dataModel.getBitmap(logoUrlToUse, ImageCache.IMAGE_SIZE_SMALL);

                            if (smallAlbumArt != null) {
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, smallAlbumArt);
                            }
                        }

                        // Duration
                        if (episodeToPlay.duration > 0) {
                            // Duration is stored in seconds. Multiplying by 1000L gives
                            // milliseconds in long arithmetic; for example, 3600 becomes 3600000.
                            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episodeToPlay.duration * 1000L);
                        }

                        mediaSession.setMetadata(builder.build());

                        boolean setDataSourceSuccessful = true;

                        try {
                            // Streaming episodes read directly from mediaUrl. Downloaded episodes
                            // open localMediaFilePath through a file Uri.
                            if (episodeToPlay.isStreaming) {
                                player.setDataSource(episodeToPlay.mediaUrl);
                            } else {
                                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Episode name: " + episodeToPlay.name);
                                Uri uri = Uri.fromFile(new File(episodeToPlay.localMediaFilePath));

                                player.setDataSource(getApplicationContext(), uri);
                            }
                        }
                        catch (Exception e) {
                            setDataSourceSuccessful = false;
                            FileLog.e(TAG, "Error setting data source", e);
                        }

                        // The episode becomes current even if setting the source failed.
                        // isPrepared and canSeek stay false until onPrepared runs.
                        currentEpisode = episodeToPlay;

                        currentEpisode.played = false;
                        currentEpisode.isPlaying = true;
                        isPrepared = false;
                        canSeek = false;

                        if (setDataSourceSuccessful) {
                            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Prepare player");
                            player.prepareAsync();
                        }
                    }

                    // Update media session state
                    mediaSession.setPlaybackState(
                            new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition(), playbackSpeed)
                                    .setActions(playbackStateActions)
                                    .build());
                    played = true;
                }
                else {
                    FileLog.e(TAG, "play() failed: Podcast episode not set");
                }
            }
            else {
                FileLog.e(TAG, "play() failed: requestAudioFocus failed! Result was: " + result);
            }
        }
        else {
            FileLog.e(TAG, "play() failed: Could not get AUDIO_SERVICE");
        }

        return played;
    }

    /**
     * Only stores the GUID. play() uses it on its next playlist lookup, unless
     * updateCurrentEpisode overwrites it first.
     */
    public void setList(String guid) {
        playlistGUID = guid;
    }

    /**
     * Negates the podcast's skip-back seconds. Example: 15 becomes a seek 15000 ms before the
     * current position. Nothing happens when there is no current episode or no settings.
     */
    public void skipBackward() {
        if (currentEpisode != null) {
            SpecializedSettings settings = DataModel.getDataModel().getPodcastSettings(currentEpisode.podcastID);
            if (settings != null) {
                skipOffset(-settings.getSkipBackOffset());
            }
        }
    }

    public void skipForward() {
        if (currentEpisode != null) {
            SpecializedSettings settings = DataModel.getDataModel().getPodcastSettings(currentEpisode.podcastID);
            if (settings != null) {
                skipOffset(settings.getSkipForwardOffset());
            }
        }
    }

    /**
     * Adds secs, converted to milliseconds, to the current position, and does nothing without a
     * player. While the player is unprepared, doSeek only records the target, and onPrepared then
     * uses it as the resume point.
     */
    public void skipOffset(int secs) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "skipOffset( )");
        if (player != null) {
            doSeek(player.getCurrentPosition() + (secs * 1000));
        }
    }

    /**
     * Reloads playlistGUID and currentEpisode from DataModel state, replacing an empty GUID with
     * Playlist.GUID_PODCAST_PLAYLIST. It leaves the player untouched, so the next play() compares
     * its choice against this episode.
     */
    public synchronized void updateCurrentEpisode() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updateCurrentEpisode");
        DataModel dataModel = DataModel.getDataModel();
        playlistGUID = dataModel.getState().currentlyPlayingPlaylistGUID;
        if (playlistGUID.isEmpty()) playlistGUID = Playlist.GUID_PODCAST_PLAYLIST;
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "playlistGUID: " + playlistGUID);
        Playlist playlist = PlaylistManager.getInstance().get(playlistGUID);
        if (playlist != null) {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "playlist for playlistGUID found");
            currentEpisode = playlist.getCurrentEpisode();
        }
        else {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "no playlist for playlistGUID found");
            // If we have no playlist at the moment, use the "current" podcast as fallback
            currentEpisode = dataModel.getPodcastEpisode(dataModel.getState().currentlyPlayingPodcastID);
        }
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updateCurrentEpisode - done");
    }

    /**
     * Copies the player position, in whole seconds, into the episode without saving it, and only
     * while the player is prepared.
     */
    public void updatePlayProgress() {
        if (isPrepared && player != null && currentEpisode != null) {
            currentEpisode.currentPosition = player.getCurrentPosition() / 1000;
        }
    }

    /**
     * Public entry point that applies the configured speed to the service's own player.
     */
    public void updatePlaybackSpeed() {
        updatePlaybackSpeed(player);
    }

    /**
     * Works only on Android N and later, and only when there is a current episode and a player. It
     * reads the podcast's speed setting and applies it through PlaybackParams. playbackSpeed keeps
     * the new value even if setPlaybackParams throws, in which case the error is only logged.
     */
    private void updatePlaybackSpeed(MediaPlayer mediaPlayer) {
        // Update playback speed, if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (currentEpisode != null && player != null) {
                float newPlaybackSpeed = DataModel.getDataModel().getPodcastSettings(currentEpisode.podcastID).getPlaybackSpeed();
                playbackSpeed = newPlaybackSpeed;

                try {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(newPlaybackSpeed));
                }
                catch(IllegalStateException | IllegalArgumentException e) {
                    FileLog.e(TAG, "Failed to update playback speed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY. pause() itself does nothing unless the player is
     * prepared.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Pause the playback
                if (PodcastPickerApp.DO_LOG)
                    FileLog.d("NoisyAudioStreamReceiver", "received ACTION_AUDIO_BECOMING_NOISY");
                if (player == null) initMediaPlayer();
                pause();
            }
        }
    }

    /**
     * Session callback for media buttons and controllers. Play and pause go through PodcastPlayer,
     * while fast forward, rewind and both skip actions seek within the current episode instead of
     * changing episodes.
     */
    private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onFastForward() {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onFastForward");
            skipForward();
        }

        @Override
        public void onPause() {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onPause");
            // Loads the episode first if none is set, so PodcastPlayer is given an episode to
            // pause.
            if (currentEpisode == null) updateCurrentEpisode();
            Context context = MediaPlayerService.this.getApplicationContext();
            PodcastPlayer.getInstance(context).pause(context, currentEpisode);
        }

        @Override
        public void onPlay() {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onPlay");
            // onPlay works as a toggle: it pauses a playing PodcastPlayer, and otherwise plays
            // playlistGUID, loading that from DataModel when it is still unset.
            if (playlistGUID == null) updateCurrentEpisode();

            Context context = MediaPlayerService.this.getApplicationContext();

            PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(context);
            if (podcastPlayer.isPlaying()) {
                podcastPlayer.pause(context, currentEpisode);
            }
            else {
                podcastPlayer.play(context, playlistGUID);
            }
        }

        @Override
        public void onRewind() {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onRewind");
            skipBackward();
        }

        @Override
        public void onSkipToNext() {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onSkipToNext");
            skipForward();
        }

        @Override
        public void onSkipToPrevious() {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onSkipToPrevious");
            skipBackward();
        }
    };

    /**
     * True only when the given episode equals the current one and the player is running. A null
     * argument or no current episode gives false.
     */
    public boolean isPlaying(PodcastEpisode podcastEpisode) {
        if (currentEpisode != null && currentEpisode.equals(podcastEpisode)) {
            return player != null && player.isPlaying();
        }

        return false;
    }
}
