/*
 * Callbacks for feed update progress: a count, podcast ids, then completion.
 */
package com.welbelia.podcastpicker.model;

public interface IFeedUpdateListener {
    void onFeedUpdateProcessing(long numberReady);
    void onFeedUpdateStarted(long startedPodcastId);
    void onFeedUpdated(long updatedPodcastId);
    void onAllFeedsUpdated();
}
