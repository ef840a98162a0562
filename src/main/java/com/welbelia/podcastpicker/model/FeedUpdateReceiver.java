/*
 * Forwards feed update broadcasts to a listener: each of the four update actions maps to one
 * listener callback, and three of them also pass the podcast id from the intent extras.
 */
package com.welbelia.podcastpicker.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

public class FeedUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "FeedUpdateReceiver";
    /**
     * Stays null with the no-argument constructor, in which case every broadcast is received but
     * ignored.
     */
    private IFeedUpdateListener feedUpdateListener;

    public FeedUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "FeedUpdateReceiver::onReceive");
        }

        if (feedUpdateListener != null) {
            String action = intent.getAction();
            if (FeedUpdateService.NOTIFICATION_FEED_UPDATE_STARTED.equals(action)) {
                // An intent without the id extra yields podcast id 0.
                long podcastId = intent.getLongExtra(FeedUpdateService.PODCAST_ID, 0);
                feedUpdateListener.onFeedUpdateStarted(podcastId);
            } else if (FeedUpdateService.NOTIFICATION_FEED_UPDATED.equals(action)) {
                long podcastId = intent.getLongExtra(FeedUpdateService.PODCAST_ID, 0);
                feedUpdateListener.onFeedUpdated(podcastId);
            } else if (FeedUpdateService.NOTIFICATION_ALL_FEEDS_UPDATED.equals(action)) {
                // Carries no podcast id; the listener is only told that the whole run finished.
                feedUpdateListener.onAllFeedsUpdated();
            } else if (FeedUpdateService.NOTIFICATION_FEED_UPDATE_PROCESSING.equals(action)) {
                long podcastId = intent.getLongExtra(FeedUpdateService.PODCAST_ID, 0);
                feedUpdateListener.onFeedUpdateProcessing(podcastId);
            }
        }

        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "FeedUpdateReceiver::onReceive - done ");
        }
    }

    public FeedUpdateReceiver(IFeedUpdateListener feedUpdateListener) {
        this.feedUpdateListener = feedUpdateListener;
    }
}
