/*
 * Single-method callback that receives a queued PodcastDownload.
 */
package com.welbelia.podcastpicker.model;

public interface IDownloadListener {
    void DownloadQueued(PodcastDownload podcastDownload);
}
