/*
 * Callback that adds a feed by URL and reports through a listener.
 */
package com.welbelia.podcastpicker;

import com.welbelia.podcastpicker.model.IAddFeedListener;

interface IImportFeed {
   void onAddFeed(String podcastUrl, IAddFeedListener listener);
}
