/*
 * An IntentService that handles play/pause, forward and backward requests on its worker thread.
 * Each intent first refreshes the player's current episode and then acts on the action; a null
 * intent counts as play/pause. Skip amounts come from the settings of the podcast now playing, and
 * the backward amount is negated.
 */
package com.welbelia.podcastpicker.model;

import android.app.IntentService;
import android.content.Intent;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

public class PodcastPlayerService extends IntentService {
    private static final String TAG = "PodcastPlayerService";

    public PodcastPlayerService() {
        super("PodcastPlayerService");
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "new PodcastPlayerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (PodcastPickerApp.DO_LOG) {
            String action = (intent != null) ? intent.getAction() : "null";
            FileLog.d(TAG, "onHandleIntent: " + action);
        }
        DataModel dataModel = DataModel.getDataModel();
        // Fetched for every action, though only the two skip cases use it.
        SpecializedSettings settings = dataModel.getPodcastSettings(dataModel.getState().currentlyPlayingPodcastID);
        PodcastPlayer player = PodcastPlayer.getInstance(getApplicationContext());
        // Runs before the action so that it applies to the episode now current.
        player.updateCurrentEpisode();
        // A non-null intent with no action falls through and does nothing.
        String action = (intent != null) ? intent.getAction() : PodcastPlayer.ACTION_PLAY_PAUSE;
        if (action != null) {
            switch (action) {
                case PodcastPlayer.ACTION_PLAY_PAUSE: {
                    boolean playback = true;
                    if (player.isPlaying()) {
                        playback = false;
                        player.pause();
                    }
                    else {
                        player.play();
                    }
                    // playback is true after a play and false after a pause, so the notification
                    // shows the new state.
                    player.updateNotification(getApplicationContext(), playback);
                    break;
                }

                case PodcastPlayer.ACTION_FORWARD: {
                    player.skipOffset(settings.getSkipForwardOffset());
                    break;
                }

                case PodcastPlayer.ACTION_BACKWARD: {
                    // Negated so that skipOffset moves backwards.
                    player.skipOffset(-settings.getSkipBackOffset());
                    break;
                }
            }
        }
    }
}
