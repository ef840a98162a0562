package com.welbelia.podcastpicker.model;

/**
 * Callbacks reporting the progress of adding a feed.
 */
public interface IAddFeedListener {
	void onDownloadingFeed();
	void onProcessingFeed();
	/**
	 * Takes no arguments, so success or failure is not reported here.
	 */
	void onDone();
}
