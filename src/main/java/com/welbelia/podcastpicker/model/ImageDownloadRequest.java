/*
 * State for one image download, created by ImageCache.loadImage and reused by each
 * ImageDownloadTask attempt.
 */
package com.welbelia.podcastpicker.model;

public class ImageDownloadRequest {
    public final CachedImage image;
    public final IImageLoadedListener imageLoadedListener;
    public final Long podcastId;
    /**
     * Null until the first attempt copies image.url; redirects overwrite it while image.url stays.
     */
    public String url;
    public boolean authenticationRequired;
    public AuthenticationInfo authInfo;
    public int retryCount;

    ImageDownloadRequest(CachedImage image, Long podcastId, IImageLoadedListener imageLoadedListener) {
        this.image = image;
        this.imageLoadedListener = imageLoadedListener;
        this.podcastId = podcastId;
        authenticationRequired = false;
        authInfo = null;
        retryCount = 0;
    }
}
