/*
 * Image callback; ImageCache passes null image plus a found flag.
 */
package com.welbelia.podcastpicker.model;

public interface IImageLoadedListener {
    void onImageLoaded(CachedImage image, boolean success);
}
