/*
 * Controls playback of the current podcast episode as a lazily created singleton. Audio goes
 * through a bound MediaPlayerService and video through a MyVideoView, chosen per episode by
 * isAudio. The constructor restores the current episode and playlist from the DataModel state,
 * then starts and binds the service; a play request made before binding is remembered and replayed
 * from onServiceConnected. While media plays, a one-minute timer saves the episode position and a
 * one-second timer refreshes progress for a registered IPlayProgress handler. Observers are
 * notified after each state change, and the service calls onMediaPlayerStopped so the playlist can
 * advance, drop played episodes and auto-play.
 */
package com.welbelia.podcastpicker.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welbelia.podcastpicker.EpisodeActivity;
import com.welbelia.podcastpicker.IPlayProgress;
import com.welbelia.podcastpicker.MediaPlayerService;
import com.welbelia.podcastpicker.MyVideoView;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.logging.FileLog;

import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;

/**
 * The PodcastPlayer singleton is the interface to the MediaPlayerService service
 *
 * It encapsulates all the complexity of handling the media player service and the video view
 */

public class PodcastPlayer extends Observable implements IMediaPlayerStoppedListener, ISleepTimerAction
{
    private static final String TAG = "PodcastPlayer";

    /**
     * Only getInstance assigns this and nothing resets it, so the Context of the first call is the
     * one used to create the notification channel and start the service.
     */
    private static PodcastPlayer singletonInstance = null; // instance is created by getInstance( ) method
    /**
     * Episode that play, pause, seeking and the timers act on; pause, skipOffset and the seek
     * methods expect it to be set, through play or updateCurrentEpisode.
     */
    private PodcastEpisode currentEpisode;
    /**
     * Podcast owning currentEpisode, looked up by the episode's podcastID; updateNotification
     * returns early while it is null.
     */
    private Podcast currentPodcast;
    /**
     * GUID of the playlist being played; it is handed to the service through setList on connect
     * and in play, and put into the notification's episode intent.
     */
    private String currentPlaylistGUID;

    // AV player service
    public static final String CHANNEL_NAME = "playChannel";
    /**
     * The same id is used for notify, cancel and startForeground, so each call replaces or removes
     * the one player notification.
     */
    public static final int NOTIFICATION_ID = 101;
    /**
     * Actions carried by the intents that the notification buttons send to PodcastPlayerService.
     */
    static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    static final String ACTION_FORWARD = "ACTION_FORWARD";
    static final String ACTION_BACKWARD = "ACTION_BACKWARD";

    /**
     * Usable for audio calls only while mediaPlayerServiceBound is true; those calls check the
     * flag rather than this reference.
     */
    private MediaPlayerService mediaPlayerService;
    private boolean mediaPlayerServiceBound = false;
    /**
     * Set when play is requested before the service is bound; onServiceConnected then calls play
     * and clears it, and a second early request while it is set only logs instead of starting the
     * service again.
     */
    private boolean playAfterMediaPlayerServiceBound = false;

    // Video player
    private boolean isVideoPrepared = false;
    /**
     * Set through setVideoView; every video path calls it directly, so it must be set before a
     * video episode is played, paused or sought.
     */
    private MyVideoView videoView;

    // Connection to the media player service
    private final ServiceConnection mediaPlayerServiceConnection = new ServiceConnection()
    {
        /**
         * Method to be called when the MediaPlayerService is connected
         * <p>
         * {@inheritDoc }
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "PodcastPlayer::onServiceConnected");

            // Get the binder
            MediaPlayerService.MediaPlayerBinder mediaPlayerBinder = (MediaPlayerService.MediaPlayerBinder) service;

            // Get the service
            mediaPlayerService = mediaPlayerBinder.getService();

            // When the binder yields no service, the connection is ignored and the bound flag
            // stays false, so audio calls keep being skipped.
            if (mediaPlayerService != null)
            {
                // The playlist is set before any pending play runs, so the replayed play uses the
                // playlist chosen while binding was in progress.
                mediaPlayerService.setList(currentPlaylistGUID);
                // Registers this player so the service reports stopped or finished playback
                // through onMediaPlayerStopped.
                mediaPlayerService.mediaPlayerStateChangedListener = PodcastPlayer.this;
                mediaPlayerServiceBound = true;

                // Replays a play request that arrived before binding; because the bound flag is
                // now true, play takes its bound branch and does not start the service again.
                if (playAfterMediaPlayerServiceBound)
                {
                    play();
                    playAfterMediaPlayerServiceBound = false;
                }
            }
        }

        /**
         * Method to be called when the MediaPlayerService is disconnected
         * <p>
         * {@inheritDoc }
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onServiceDisconnected");
            // Only the flag is cleared; calls guarded by it stop using the old service reference
            // until the next connection sets it again.
            mediaPlayerServiceBound = false;
        }
    };

    /**
     * The builder, the view and the pending intents are rebuilt on each showNotification, then
     * read by updateNotification on a background thread.
     */
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews bigView;
    private int notificationLayoutResId;
    /**
     * Colour of the glyphs drawn by makeBitmap; startService sets it to black.
     */
    private int notificationTextColor;
    private PendingIntent piPlayPause;
    private PendingIntent piForward;
    private PendingIntent piBackward;
    private PendingIntent episodePendingIntent;

    /**
     * Gets progressChanged once a second while the progress timer runs; it may be null, in which
     * case ticks only refresh positions.
     */
    private IPlayProgress playProgressHandler;

    // =============== updatePlayProgressTimer for updating the play progress of current episode

    private static final int PP_TIMER_INTERVAL = 60000;

    /**
     * Both handlers use the no-argument constructor, so they post to the looper of the thread that
     * first creates the singleton.
     */
    private final Handler updateHandler = new Handler();
    /**
     * Runs once a minute while updateTimerActive is set. It reads the position from the service or
     * the video view, saves the episode and reposts itself.
     */
    private final Runnable updatePlayProgressTaskMin = new Runnable()
    {
        public void run()
        {
            // With no episode in memory, the one recorded in the state is reloaded before reading
            // and saving its position.
            if (currentEpisode == null)
            {
                updateCurrentEpisode();
            }

            if (currentEpisode.isAudio())
            {
                mediaPlayerService.updatePlayProgress();
            }
            else
            {
                // The view reports milliseconds and currentPosition holds whole seconds, so 125400
                // ms is stored as 125.
                currentEpisode.currentPosition = videoView.getCurrentPosition() / 1000;
            }

            currentEpisode.save();

            // If the player is still playing, update every 1 minute
            if (updateTimerActive)
            {
                // stopUpdateTimer clears the flag and removes the pending run, so the chain ends
                // after the run in progress.
                updateHandler.postDelayed(this, PP_TIMER_INTERVAL);
            }
        }
    };

    /**
     * Period in milliseconds of the timer that feeds playProgressHandler.
     */
    private static final int PP_TIMER_PERIOD = 1000;
    private boolean updatePlayProgressTimerActive = false;
    private final Handler updatePlayProgressHandler = new Handler();
    /**
     * Runs once a second while updatePlayProgressTimerActive is set; the work is done in
     * updatePlayProgressTaskSecRun, which checks the flag again.
     */
    private final Runnable updatePlayProgressTaskSec = new Runnable()
    {
        public void run()
        {
            updatePlayProgressTaskSecRun();

            if (updatePlayProgressTimerActive)
            {
                updatePlayProgressHandler.postDelayed(this, PP_TIMER_PERIOD);
            }
        }
    };

    /**
     * True while updatePlayProgressTaskMin is scheduled, so startUpdateTimer never posts it twice.
     */
    private boolean updateTimerActive = false;

    /**
     * Private so that only getInstance creates the player.
     */
    private PodcastPlayer(Context context)
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "new PodcastPlayer( )");

        //
        // First set up a notification channel.
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // O = 26 = Oreo
        {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // IMPORTANCE_LOW shows the player without sound; creating a channel whose id already
            // exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(CHANNEL_NAME, "Play channel", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Channel description");
            channel.setShowBadge(false);

            if (mNotificationManager != null)
            {
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // Restores the episode recorded in the persisted state so it can be resumed after the
        // process restarts; currentPodcast is set only when that episode is found.
        updateCurrentEpisode();
        currentPlaylistGUID = DataModel.getDataModel().getState().currentlyPlayingPlaylistGUID;
        // The service is started last, so onServiceConnected sees the playlist GUID read on the
        // line before.
        startService(context);
    }

    /**
     * Returns the single player, creating it on the first call; later calls ignore their context.
     */
    public static PodcastPlayer getInstance(Context context)
    {
        if (singletonInstance == null)
        {
            singletonInstance = new PodcastPlayer(context);
        }

        return singletonInstance;
    }

    /**
     * Moves the given episode to its end. The current episode is sought in the live player; any
     * other episode only has its stored position changed, in seconds, and nothing here saves it.
     */
    public void gotoEnd(PodcastEpisode pe)
    {
        if (pe.equals(currentEpisode))
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    mediaPlayerService.gotoEnd();
                }
            }
            else
            {
                // duration is in seconds and the view seeks in milliseconds, so a 3600 s episode
                // is sought to 3600000.
                gotoPos(currentEpisode.duration * 1000);
            }
        }
        else
        {
            pe.currentPosition = pe.duration;
        }
    }

    /**
     * Sets an absolute position of nOffset seconds rather than a relative skip, which skipOffset
     * does; for video, 90 becomes a seek to 90000 ms.
     */
    public void gotoOffset(PodcastEpisode pe, int nOffset)
    {
        if (pe.equals(currentEpisode))
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    mediaPlayerService.gotoOffset(nOffset);
                }
            }
            else
            {
                gotoPos(nOffset * 1000);
            }
        }
        else
        {
            pe.currentPosition = nOffset;
        }
    }

    /**
     * For video the target is 1 ms, which gotoPos stores as 1 / 1000 = 0 seconds.
     */
    public void gotoStart(PodcastEpisode pe)
    {
        if (pe.equals(currentEpisode))
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    mediaPlayerService.gotoStart();
                }
            }
            else
            {
                gotoPos(1);
            }
        }
        else
        {
            pe.currentPosition = 0;
        }
    }

    /**
     * Takes milliseconds. The seek is skipped when the view is already at that position, and the
     * stored position is truncated to whole seconds, so 59999 ms stores 59.
     */
    private void gotoPos(int position)
    {
        if (videoView.getCurrentPosition() != position)
        {
            videoView.seekTo(position);
        }

        currentEpisode.currentPosition = position / 1000;
    }

    /**
     * Starts the service as a started service so it keeps running apart from the binding, then
     * binds with BIND_AUTO_CREATE so onServiceConnected later delivers the binder.
     */
    private void startService(Context context)
    {
        try
        {
            Intent intent = new Intent(context, MediaPlayerService.class);
            // The layout and the icon colour are set before the service starts, so they are set
            // even when starting it throws. makeBitmap and the notification read them later.
            notificationLayoutResId = R.layout.notification_player_5;
            notificationTextColor = Color.BLACK;

            context.startService(intent);
            context.bindService(intent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (IllegalStateException e)
        {
            // Android 8 and later throw IllegalStateException when a service is started from the
            // background; the failure is logged and a paused notification is shown instead.
            FileLog.e(TAG, "Illegal state exception while trying to start service: " + e.getMessage());
            showNotification(context, false);
        }
    }

    /**
     * Starts the one-minute save timer only when it is not running and an episode is set.
     */
    private void startUpdateTimer()
    {
        // If the update timer is not already started and the current episode is set
        if (!updateTimerActive && currentEpisode != null)
        {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "startUpdateTimer");
            updateTimerActive = true;

            // Get the current time
            Calendar lCalendar = Calendar.getInstance();

            updateHandler.removeCallbacks(updatePlayProgressTaskMin);
            // The first run waits a minute less the current millisecond of the second: a start at
            // 12.250 s waits 59750 ms and fires on a whole second. Later runs repeat every 60000
            // ms.
            updateHandler.postDelayed(updatePlayProgressTaskMin, PP_TIMER_INTERVAL - lCalendar.get(Calendar.MILLISECOND));
        }
    }

    /**
     * Removes the pending run and clears the flag, so the run in progress will not repost.
     */
    private void stopUpdateTimer()
    {
        // If the update timer is active
        if (updateTimerActive)
        {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "stopUpdateTimer");
            updateHandler.removeCallbacks(updatePlayProgressTaskMin);
            updateTimerActive = false;
        }
    }

    /**
     * Runs on each one-second tick: refreshes the current episode's position, then tells the
     * handler, if one is set, to redraw progress.
     */
    private void updatePlayProgressTaskSecRun()
    {
        if (updatePlayProgressTimerActive)
        {
            updatePlayProgress(currentEpisode);
            if (playProgressHandler != null)
            {
                playProgressHandler.progressChanged();
            }
        }
    }

    /**
     * Binds without starting the service and uses the same connection, so a new connection runs
     * the same setup as one made by startService.
     */
    public void bindToService(Context context)
    {
        Intent intent = new Intent(context, MediaPlayerService.class);
        context.bindService(intent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * When the sleep timer expires, the current episode is paused.
     */
    @Override
    public void doTimerAction()
    {
        pause();
    }

    public PodcastEpisode getCurrentEpisode()
    {
        return currentEpisode;
    }

    public Podcast getCurrentPodcast()
    {
        return currentPodcast;
    }

    /**
     * Asks the service for audio and the video view for video; returns false with no episode, an
     * unbound service or no video view.
     */
    public boolean isPlaying()
    {
        boolean lIsPlaying = false;

        if (currentEpisode != null)
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    lIsPlaying = mediaPlayerService.isPlaying();
                }
            }
            else
            {
                if (videoView != null)
                {
                    lIsPlaying = this.videoView.isPlaying();
                }
            }
        }

        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "isPlaying( ): " + (currentEpisode != null ? currentEpisode.name : "") + " = " + lIsPlaying);

        return lIsPlaying;
    }

    /**
     * Called by the service when playback stops, after both timers stop. Without endReached,
     * observers are only told of the change. At the end, the notification is removed, the playlist
     * advances, the played episode may be removed, the podcast drops played media, and the next
     * episode may start.
     */
    @Override
    public void onMediaPlayerStopped(Context context, boolean endReached)
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onMediaPlayerStateChanged( ): endReached = " + endReached);

        stopUpdateTimer();
        stopUpdatePlayProgressTimer();

        if (endReached)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null)
            {
                notificationManager.cancel(NOTIFICATION_ID);
            }

            DataModel dataModel = DataModel.getDataModel();

            // currentEpisode can still be null, so it and its podcast are reloaded from the state;
            // otherwise only a missing podcast is looked up.
            if (currentEpisode == null)
            {
                updateCurrentEpisode();
            }
            else
            {
                if (currentPodcast == null)
                {
                    currentPodcast = dataModel.getPodcast(currentEpisode.podcastID);
                }
            }

            // Remove currently played episode if "remove played from playlist" is enabled
            if (currentPodcast != null && currentEpisode != null)
            {
                SpecializedSettings settings = dataModel.getPodcastSettings(currentPodcast.getId());
                // Looks the playlist up by currentPlaylistGUID; every playlist step below is
                // skipped when none is found.
                Playlist currentPlaylist = PlaylistManager.getInstance().get(currentPlaylistGUID);

                if (currentPlaylist != null)
                {
                    // The playlist advances before the removal below, so its current position has
                    // already moved past the finished episode.
                    if (currentPlaylist.size() > 0)
                    {
                        // Advance the episode position in playlist
                        currentPlaylist.updateCurrentEpisode();
                    }

                    // The settings belong to the finished episode's podcast, so removal and auto
                    // play follow that podcast's choices.
                    if (settings.getRemovePlayedFromPlaylist())
                    {
                        currentPlaylist.remove(currentEpisode);

                        // If the episode is in a playlist and this is a special or podcast playlist,
                        // also remove it from the playlist the episode belongs to
                        if (currentEpisode.inPlaylist && (currentPlaylist.specialPlaylist || currentPlaylist.podcastPlaylist))
                        {
                            // Finds the playlist that holds the episode itself, removes the
                            // episode there too and saves that playlist at once.
                            Playlist offPlaylist = PlaylistManager.getInstance().get(currentEpisode);

                            if (offPlaylist != null)
                            {
                                offPlaylist.remove(currentEpisode);
                                offPlaylist.save();
                            }
                        }
                    }
                }

                // Remove played media from podcast
                currentPodcast.removePlayedMedia();

                // Play next episode in playlist if "auto play next" is enabled and it exists
                setChanged();
                // Observers hear of the removal before the playlist is saved and before the next
                // episode starts.
                notifyObservers(this);

                if (currentPlaylist != null)
                {
                    // Saved whether or not an episode was removed, keeping the advanced position.
                    currentPlaylist.save();

                    if (settings.getAutoPlayNext())
                    {
                        if (currentPlaylist.size() > 0)
                        {
                            // For special playlists the loop below may clear this; any other
                            // playlist starts its new current episode.
                            boolean startNewEpisode = true;

                            if (currentPlaylist.specialPlaylist)
                            {
                                // If the episode is the only unplayed in the playlist we stop auto play
                                Long firstUnplayedId = currentPlaylist.getCurrentEpisode().getId();
                                // Each step advances the playlist and compares the new current
                                // episode's id with the id of the episode the search started
                                // from. Equal ids mean the search went once round the playlist
                                // without an unplayed episode, so auto play stops. The loop ends
                                // as soon as an unplayed episode becomes current.
                                do
                                {
                                    // currentEpisode takes the playlist's current episode on each
                                    // pass, so after the loop it names the episode that play will
                                    // start.
                                    currentEpisode = currentPlaylist.getCurrentEpisode();
                                    if (currentEpisode.played)
                                    {
                                        currentPlaylist.updateCurrentEpisode();
                                        PodcastEpisode nextEpisode = currentPlaylist.getCurrentEpisode();
                                        if (nextEpisode.getId().equals(firstUnplayedId))
                                        {
                                            // There are no unplayed episodes
                                            startNewEpisode = false;
                                            break;
                                        }

                                        if (!nextEpisode.played)
                                        {
                                            break;
                                        }
                                    }
                                } while (currentEpisode.played);
                            }

                            // play reads the playlist's current episode again, which is the
                            // episode the loop left current.
                            if (startNewEpisode)
                            {
                                play(context, currentPlaylistGUID);

                                setChanged();
                                // Observers get the new episode first, then this player once the
                                // episode is marked as playing.
                                notifyObservers(currentEpisode);

                                // Make sure current episode is marked as playing.
                                currentEpisode.isPlaying = true;

                                setChanged();
                                notifyObservers(this);
                            }
                        }
                    }
                }
            }

            // Runs after every finished episode, even without a playlist or podcast, so special
            // playlists reflect the played state.
            PlaylistManager.getInstance().updateAllSpecialPlaylists();
        }
        else
        {
            setChanged();
            notifyObservers(this);
        }
    }

    /**
     * Pauses the current episode without changing the notification; unlike pause(Context, pe) it
     * needs a current episode.
     */
    public void pause()
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "pause( )");

        if (currentEpisode.isAudio())
        {
            if (mediaPlayerServiceBound)
            {
                mediaPlayerService.pause();
            }
        }
        else
        {
            videoView.pause();
        }

        // The timers stop even when the service is unbound, so no progress is saved while paused.
        stopUpdateTimer();
        stopUpdatePlayProgressTimer();

        setChanged();
        notifyObservers(this);
    }

    /**
     * Resumes the current episode, loading it from the state when needed. Audio needs a bound
     * service; otherwise the service is started and the request is replayed on connection. Audio
     * timers start only when the service reports a start, and video starts without timers.
     */
    public void play()
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "play( )");

        if (currentEpisode == null)
        {
            updateCurrentEpisode();
        }

        if (currentEpisode != null)
        {
            if (currentEpisode.isAudio())
            {
                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "currentEpisode: position = " + currentEpisode.currentPosition);

                if (mediaPlayerServiceBound)
                {
                    boolean started = mediaPlayerService.play();

                    if (started)
                    {
                        startUpdateTimer();
                        startUpdatePlayProgressTimer();
                    }
                }
                else
                {
                    // Only the first unbound request starts the service; a second request before
                    // the connection only logs.
                    if (!playAfterMediaPlayerServiceBound)
                    {
                        playAfterMediaPlayerServiceBound = true;
                        startService(PodcastPickerApp.getContext());
                    }
                    else
                    {
                        FileLog.e(TAG, "no media player service to start playback");
                    }
                }
            }
            else
            {
                videoView.start();
            }
        }

        // Observers are notified even when nothing was started.
        setChanged();
        notifyObservers(this);
    }

    /**
     * Registers the receiver of one-second progress updates; a null handler only stops the
     * callbacks, while the timer keeps refreshing positions.
     */
    public void setPlayProgressHandler(IPlayProgress playProgressHandler)
    {
        this.playProgressHandler = playProgressHandler;

        // If media is playing, make sure the play progress timer runs
        // so the new handler receives progress updates.
        if (isPlaying())
        {
            // A paused player does not start the timer; play starts it later.
            startUpdatePlayProgressTimer();
        }
    }

    /**
     * Allows updatePlayProgress to read the video position; play resets it to false for each new
     * video.
     */
    public void setVideoPrepared()
    {
        this.isVideoPrepared = true;
    }

    public void setVideoView(MyVideoView videoView)
    {
        this.videoView = videoView;
    }

    /**
     * Builds the intents and pending intents on the calling thread, then renders and posts the
     * notification from a background task; does nothing without a current episode.
     */
    public void showNotification(Context context, boolean isPlaying)
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "showNotification: playing = " + isPlaying);

        if (currentEpisode == null) return;

        //
        // Build episode intent and play/pause intent and set textview actions
        //
        Intent intent = new Intent(context, EpisodeActivity.class);
        // The action and extras let EpisodeActivity open the current episode and playlist;
        // SINGLE_TOP reuses an instance already on top instead of stacking another.
        intent.setAction("com.welbelia.SHOW_CURRENT_EPISODE");
        intent.putExtra("episodeID", currentEpisode.getId());
        intent.putExtra("podcastID", currentEpisode.podcastID);
        intent.putExtra("playlistGUID", currentPlaylistGUID);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent playPauseIntent = new Intent(context, PodcastPlayerService.class);
        playPauseIntent.setAction(ACTION_PLAY_PAUSE);
        // All three use request code 0 but have different actions, so the system keeps them as
        // separate pending intents.
        piPlayPause = PendingIntent.getService(context, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent forwardIntent = new Intent(context, PodcastPlayerService.class);
        forwardIntent.setAction(ACTION_FORWARD);
        piForward = PendingIntent.getService(context, 0, forwardIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent backwardIntent = new Intent(context, PodcastPlayerService.class);
        backwardIntent.setAction(ACTION_BACKWARD);
        piBackward = PendingIntent.getService(context, 0, backwardIntent, PendingIntent.FLAG_IMMUTABLE);

        // A new view each time discards everything a previous updateNotification set on the old
        // one.
        bigView = new RemoteViews(context.getPackageName(), notificationLayoutResId);
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_NAME);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so the
        // notification opens the episode that is current now.
        episodePendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Moves bitmap loading and drawing off the calling thread; the task reads the fields
        // assigned above, so they must be set first.
        AsyncTask.execute(() -> updateNotification(context, isPlaying));
    }

    /**
     * Relative seek of nOffset seconds on the current episode, loaded from the state if needed;
     * for video, -15 at 40000 ms seeks to 25000 ms.
     */
    void skipOffset(int nOffset)
    {
        if (currentEpisode == null)
        {
            updateCurrentEpisode();
        }

        if (currentEpisode.isAudio())
        {
            if (mediaPlayerServiceBound)
            {
                mediaPlayerService.skipOffset(nOffset);
            }
        }
        else
        {
            videoView.seekTo(videoView.getCurrentPosition() + nOffset * 1000);
        }
    }

    /**
     * Starts the one-second timer once and only with an episode set. The first tick lands on the
     * next whole second: a start at .250 s fires after 1000 - 250 = 750 ms.
     */
    public void startUpdatePlayProgressTimer()
    {
        // If the update timer is not already started and the current episode is set
        if (!updatePlayProgressTimerActive && currentEpisode != null)
        {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "startUpdatePlayProgressTimer");

            // Get the current time
            Calendar lCalendarStart = Calendar.getInstance();

            updatePlayProgressHandler.removeCallbacks(updatePlayProgressTaskSec);
            updatePlayProgressHandler.postDelayed(updatePlayProgressTaskSec, PP_TIMER_PERIOD - lCalendarStart.get(Calendar.MILLISECOND));
            updatePlayProgressTimerActive = true;
        }
    }

    /**
     * Removes the pending tick and clears the flag, so no further ticks are posted.
     */
    public void stopUpdatePlayProgressTimer()
    {
        // If the update timer is active
        if (updatePlayProgressTimerActive)
        {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "stopUpdatePlayProgressTimer");

            updatePlayProgressHandler.removeCallbacks(updatePlayProgressTaskSec);
            updatePlayProgressTimerActive = false;
        }
    }

    /**
     * Reloads the current episode from the id saved in the state; when no episode matches,
     * currentEpisode becomes null while currentPodcast keeps its previous value.
     */
    public void updateCurrentEpisode()
    {
        DataModel dataModel = DataModel.getDataModel();

        currentEpisode = dataModel.getPodcastEpisode(dataModel.getState().currentlyPlayingPodcastEpisodeID);
        if (currentEpisode != null)
        {
            currentPodcast = dataModel.getPodcast(currentEpisode.podcastID);
        }

        if (PodcastPickerApp.DO_LOG)
        {
            FileLog.d(TAG,"updateCurrentEpisode( )");
            FileLog.d(TAG,"currentlyPlaylingPodcastID: " + dataModel.getState().currentlyPlayingPodcastID);
            FileLog.d(TAG,"currentEpisode: " + (currentEpisode != null ? currentEpisode.name : "-"));
            FileLog.d(TAG,"currentPodcast: " + (currentPodcast != null ? currentPodcast.name : "-"));
        }
    }

    /**
     * Renders and posts the custom notification, and on Android 8 and later moves the service into
     * or out of the foreground according to isPlaying(). Normally called from showNotification's
     * background task; returns early without an episode or podcast.
     */
    void updateNotification(Context context, boolean isPlaying)
    {
        if (currentEpisode == null || currentPodcast == null) return;

        if (PodcastPickerApp.DO_LOG)
        {
            FileLog.d(TAG, "updateNotification: playing = " + isPlaying);
            FileLog.d(TAG, currentEpisode.name);
        }

        //
        // Build the RemoteViews for expanded and collapsed notification layouts.
        //
        if (bigView == null)
            bigView = new RemoteViews(context.getPackageName(), notificationLayoutResId);

        // The view and builder are created above when this runs before showNotification has built
        // them.
        bigView.setTextViewText(R.id.text_podcast_name, currentPodcast.name);
        bigView.setTextViewText(R.id.text_episode_name, currentEpisode.name);
        // The description is HTML, so it is turned into plain text and stripped of object
        // placeholders and leading whitespace before serving as both expanded text and content
        // text.
        String desc = Html.fromHtml(currentEpisode.getDescription()).toString();
        desc = desc.replaceAll("\ufffc", "");    // Filter away obj char
        String description = Helpers.getInstance().trimLeadingWhitespace(desc).toString();
        bigView.setTextViewText(R.id.text_episode_description, description);

        DataModel dataModel = DataModel.getDataModel();
        SpecializedSettings settings = dataModel.getPodcastSettings(currentPodcast.getId());

        String logoURL = currentPodcast.logoUrl;
        // The logo is set only when the podcast has a logo URL; otherwise the view shows what the
        // layout gives it.
        if (logoURL != null)
        {
            Bitmap bitmap = dataModel.getBitmap(logoURL, ImageCache.IMAGE_SIZE_BIG);
            bigView.setImageViewBitmap(R.id.image_logo, bitmap);
        }

        // The play button shows the pause glyph while playing and the play glyph otherwise, both
        // drawn by makeBitmap in the symbol font.
        bigView.setImageViewBitmap(R.id.image_play, makeBitmap(context.getString(isPlaying ? R.string.icon_pause : R.string.icon_play)));
        // The skip buttons show the podcast's offset next to a symbol-font glyph, for example 15
        // before the back glyph for a 15 s skip back.
        bigView.setImageViewBitmap(R.id.image_skip_back, makeBitmap(String.format(Locale.getDefault(), "%d\uf04a", settings.getSkipBackOffset())));
        bigView.setImageViewBitmap(R.id.image_skip_forward, makeBitmap(String.format(Locale.getDefault(), "\uf04e%d", settings.getSkipForwardOffset())));

        bigView.setOnClickPendingIntent(R.id.image_skip_back, piBackward);
        bigView.setOnClickPendingIntent(R.id.image_play, piPlayPause);
        bigView.setOnClickPendingIntent(R.id.image_skip_forward, piForward);

        //
        // Apply the layouts to the notification
        //
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_NAME);

        // PRIORITY_MAX only matters before Android 8; from then on the channel's low importance
        // applies.
        Notification customNotification = notificationBuilder
                .setContentTitle(currentEpisode.name)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(episodePendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContent(bigView)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
        {
            mNotificationManager.notify(PodcastPlayer.NOTIFICATION_ID, customNotification);
        }

        // Only the service can enter the foreground; this block keeps it there while playing and
        // leaves the foreground on pause while keeping the notification shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (mediaPlayerService != null)
            {
                // Already in the foreground: playing refreshes the foreground notification, and
                // not playing leaves the foreground and records that.
                if (mediaPlayerService.isForegroundServiceStarted())
                {
                    if (isPlaying())
                    {
                        // Only applicable in Android 8.0 and above.
                        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updateNotification: startForeground");
                        mediaPlayerService.startForeground(PodcastPlayer.NOTIFICATION_ID, customNotification);
                    }
                    else
                    {
                        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updateNotification: stopForeground");

                        mediaPlayerService.stopForeground(false);   // Keep notification on screen
                        mediaPlayerService.setForegroundServiceStarted(false);
                    }
                }
                else
                {
                    // Not yet in the foreground: playing enters it and records that; otherwise
                    // stopForeground(false) is still called and the notification stays.
                    if (!mediaPlayerService.isForegroundServiceStarted())
                    {
                        if (isPlaying())
                        {
                            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updateNotification: startForeground");
                            mediaPlayerService.startForeground(PodcastPlayer.NOTIFICATION_ID, customNotification);
                            mediaPlayerService.setForegroundServiceStarted(true);
                        }
                        else
                        {
                            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updateNotification: stopForeground");

                            mediaPlayerService.stopForeground(false);   // Keep notification on screen, this is after pause
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws text in the symbol font on a 160 by 100 dp bitmap, 40 dp high, centred 60 dp across
     * with its baseline 80 dp down.
     */
    private Bitmap makeBitmap(String text)
    {
        // ARGB_4444 has an alpha channel, so the area around the glyphs stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(PodcastPickerApp.dpToPx(160), PodcastPickerApp.dpToPx(100), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Symbol font
        Typeface typeface = DataModel.getDataModel().getSymbolFont();

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(notificationTextColor);
        paint.setTextSize(PodcastPickerApp.dpToPx(40));
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(text, PodcastPickerApp.dpToPx(60), PodcastPickerApp.dpToPx(80), paint);

        return bitmap;
    }

    /**
     * Refreshes the stored position of the current episode only. Audio asks the bound service to
     * do it; video copies the view position in seconds, only after setVideoPrepared and while
     * playing.
     */
    public void updatePlayProgress(PodcastEpisode pe)
    {
        if (pe != null && pe.equals(currentEpisode))
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    mediaPlayerService.updatePlayProgress();
                }
            }
            else
            {
                if (isVideoPrepared && videoView.isPlaying())
                {
                    currentEpisode.currentPosition = videoView.getCurrentPosition() / 1000;
                }
            }
        }
    }

    /**
     * Relative skip of nOffset seconds for a chosen episode; another episode only has its stored
     * seconds moved, for example 120 + 30 gives 150, without a check against its duration.
     */
    public void skipOffset(PodcastEpisode pe, int nOffset)
    {
        if (pe.equals(currentEpisode))
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    mediaPlayerService.skipOffset(nOffset);
                }
            }
            else
            {
                videoView.seekTo(videoView.getCurrentPosition() + nOffset * 1000);
            }
        }
        else
        {
            pe.currentPosition += nOffset;
        }
    }

    /**
     * For audio the bound service decides whether pe is playing; for video only the current
     * episode can be playing.
     */
    public boolean isPlaying(PodcastEpisode pe)
    {
        boolean lIsPlaying = false;

        if (currentEpisode != null)
        {
            if (currentEpisode.isAudio())
            {
                if (mediaPlayerServiceBound)
                {
                    lIsPlaying = mediaPlayerService.isPlaying(pe);
                }
            }
            else
            {
                if (pe.equals(currentEpisode) && videoView != null)
                {
                    lIsPlaying = this.videoView.isPlaying();
                }
            }
        }

        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "isPlaying( ): " + pe.name + " = " + lIsPlaying);

        return lIsPlaying;
    }

    /**
     * Pauses pe and shows a paused notification. A null pe still pauses the service and stops the
     * timers; a pe that is not the current episode changes nothing and is only logged.
     */
    public void pause(Context context, PodcastEpisode pe)
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "pause( pe )");

        if (pe == null)
        {
            FileLog.d(TAG, "PodcastPlayer::pause(): No current episode set");

            if (mediaPlayerServiceBound)
            {
                mediaPlayerService.pause();
            }

            stopUpdateTimer();
            stopUpdatePlayProgressTimer();

            showNotification(context, false);

            setChanged();
            notifyObservers(this);
        }
        else
        {
            if (pe.equals(currentEpisode))
            {
                if (currentEpisode.isAudio())
                {
                    if (mediaPlayerServiceBound)
                    {
                        mediaPlayerService.pause();
                    }
                }
                else
                {
                    videoView.pause();
                }

                stopUpdateTimer();
                stopUpdatePlayProgressTimer();

                showNotification(context, false);

                setChanged();
                notifyObservers(this);
            }
            else
            {
                FileLog.i(TAG, "PodcastPlayer::pause(): Episode to pause is not current episode");
                FileLog.i(TAG, "PodcastPlayer::pause(): Episode to pause = " + pe.name);
                if (currentEpisode != null)
                {
                    FileLog.i(TAG, "PodcastPlayer::pause(): Current episode = " + currentEpisode.name);
                }
                else
                {
                    FileLog.i(TAG, "PodcastPlayer::pause(): Current episode = null");
                }
            }
        }
    }

    /**
     * Starts the playlist with the given GUID at its current episode and records that episode as
     * playing and last viewed in the saved state. Audio goes through the service or waits for
     * binding, and video is loaded into the view. Timers and a playing notification start only
     * when playback started here.
     */
    public void play(Context context, String playlistGUID)
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "play( playlistGUID )");

        // Set current playlistGUID.
        currentPlaylistGUID = playlistGUID;

        DataModel dataModel = DataModel.getDataModel();
        PlaylistManager playlistManager = PlaylistManager.getInstance();

        Playlist playlist = playlistManager.get(currentPlaylistGUID);
        if (playlist != null)
        {
            currentEpisode = playlist.getCurrentEpisode();
            if (currentEpisode != null)
            {
                currentPodcast = dataModel.getPodcast(currentEpisode.podcastID);

                // Remember the playing podcast/episode in the state so that it can be resumed later
                State state = dataModel.getState();
                // updateCurrentEpisode reads these ids back, so a restarted process resumes this
                // episode.
                state.currentlyPlayingPodcastID = currentEpisode.podcastID;
                state.currentlyPlayingPodcastEpisodeID = currentEpisode.getId();
                state.lastViewedPodcastID = currentEpisode.podcastID;
                state.lastViewedPodcastEpisodeID = currentEpisode.getId();

                // Persist the changes
                state.save();

                // Stays false while binding is pending; the replayed play then starts the timers
                // but shows no notification.
                boolean started = false;

                if (currentEpisode.isAudio())
                {
                    if (mediaPlayerServiceBound)
                    {
                        // The service is pointed at the playlist again because the GUID may have
                        // changed since it connected.
                        mediaPlayerService.setList(currentPlaylistGUID);
                        started = mediaPlayerService.play();
                    }
                    else
                    {
                        if (!playAfterMediaPlayerServiceBound)
                        {
                            playAfterMediaPlayerServiceBound = true;
                            startService(PodcastPickerApp.getContext());
                        }
                        else
                        {
                            FileLog.i(TAG, "Media player service not bound");
                        }
                    }
                }
                else
                {
                    if (mediaPlayerServiceBound)
                    {
                        // The service refreshes its current episode even for video, although video
                        // plays through the view.
                        mediaPlayerService.updateCurrentEpisode();
                    }

                    // Video media source
                    String mediaUrl;
                    // Streaming episodes play from their remote URL, downloaded ones from their
                    // local file path.
                    if (currentEpisode.isStreaming)
                    {
                        mediaUrl = currentEpisode.mediaUrl;
                    }
                    else
                    {
                        mediaUrl = currentEpisode.localMediaFilePath;
                    }

                    // A missing or empty source marks the media file unavailable and starts
                    // nothing.
                    if (mediaUrl != null && mediaUrl.length() > 0)
                    {
                        currentEpisode.isPlaying = true;
                        videoView.setVideoPath(mediaUrl);
                        started = true;
                    }
                    else
                    {
                        currentEpisode.mediaFileAvailable = false;
                        started = false;
                    }
                    // The view must be reported prepared again through setVideoPrepared before
                    // updatePlayProgress reads its position.
                    isVideoPrepared = false;
                }

                if (started)
                {
                    startUpdateTimer();
                    startUpdatePlayProgressTimer();
                    showNotification(context, true);
                }
            }
            else
            {
                FileLog.e(TAG, "Cannot play");
                FileLog.e(TAG, "No current episode set - this should not happen");
            }
        }
        else
        {
            FileLog.e(TAG, "Cannot play");
            FileLog.e(TAG, "No current playlist set - this should not happen");
        }
    }
}
