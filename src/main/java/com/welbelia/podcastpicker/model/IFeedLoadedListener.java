/*
 * Callback pair that receives a FeedDownloadRequest on load or failure.
 */
package com.welbelia.podcastpicker.model;

public interface IFeedLoadedListener {
    void onFeedLoaded(FeedDownloadRequest request);
    void onFailed(FeedDownloadRequest request);
}
