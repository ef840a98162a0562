/*
 * Carries one feed download for a podcast. It holds the inputs (podcast, listener, authentication
 * info) and the outcome (feed text, success flag, error code, HTTP status, temporary redirect URL,
 * retry count). A new request starts with empty feed data, no authentication, no success and error
 * code 0.
 */
package com.welbelia.podcastpicker.model;

public class FeedDownloadRequest {

    public static final int ERROR_HTTP = 1;
    public static final int ERROR_CERT = 2;
    public static final int ERROR_AUTH = 3;
    public static final int ERROR_CANCELLED = 4;
    public static final int ERROR_OFFLINE = 5;

    private static final int ERROR_OK = 0;

    public boolean authenticationRequired;
    public AuthenticationInfo authInfo;
    public String feedData;
    public boolean success;
    public int errorCode;
    public int retryCount;
    public int HTTPStatusCode;
    public final Podcast podcast;
    public final IFeedLoadedListener feedLoadedListener;
    public String tempRedirectURL;

    public FeedDownloadRequest(Podcast podcast, IFeedLoadedListener feedLoadedListener) {
        this.podcast = podcast;
        this.feedLoadedListener = feedLoadedListener;
        feedData = "";
        authenticationRequired = false;
        authInfo = null;
        success = false;
        errorCode = ERROR_OK;
        retryCount = 0;
    }
}
