/*
 * Turns media button broadcasts into playback commands. Every media-button broadcast first
 * refreshes the current episode in PodcastPlayer. A key is acted on only when the
 * MediaPlayerService instance exists and the event is a key release. Play and pause go through
 * PodcastPlayer and update the notification, while next and previous call the service directly.
 */
package com.welbelia.podcastpicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.PodcastPlayer;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MediaControlReceiver extends BroadcastReceiver {
    private final String TAG = "MediaControlReceiver";

    public MediaControlReceiver() {
    }
    
    @Override
    public void onReceive(Context context, final Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(context);
            podcastPlayer.updateCurrentEpisode();
            final MediaPlayerService mediaPlayerService = MediaPlayerService.getInstance();
            if (mediaPlayerService != null) {
                final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only ACTION_UP is handled, so a press, which sends both a down and an up event,
                // triggers one command. A missing key event is ignored.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            FileLog.i(TAG, "KEYCODE_HEADSETHOOK");
                            // falls through to play/pause
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            FileLog.i(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                            // handle headset button click here
                            if(mediaPlayerService.isPlaying()) {
                                FileLog.i(TAG, "pause");
                                podcastPlayer.pause();
                                podcastPlayer.showNotification(context, false);
                            } else {
                                FileLog.i(TAG, "play");
                                podcastPlayer.play();
                                podcastPlayer.showNotification(context, true);
                            }
                            break;
                        // Next and previous go straight to the service, and any other key code is
                        // ignored.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            FileLog.i(TAG, "KEYCODE_MEDIA_NEXT");
                            mediaPlayerService.skipForward();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            FileLog.i(TAG, "KEYCODE_MEDIA_PREVIOUS");
                            mediaPlayerService.skipBackward();
                            break;
                    }
                }
            }
        }
    }
}
