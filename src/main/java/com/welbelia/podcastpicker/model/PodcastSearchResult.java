/*
 * A plain data holder for one search hit's track, author, icon and feed URLs.
 */
package com.welbelia.podcastpicker.model;

public class PodcastSearchResult {
    public String track;
    public String author;
    public String iconUrl;
    public String feedUrl;
}
