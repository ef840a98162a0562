/*
 * Sugar ORM record for one chapter: its number, start time in milliseconds, length, title, link
 * and image URL. The full constructor sets podcastEpisodeID to -1 and leaves length at 0.
 */
package com.welbelia.podcastpicker.model;

import com.orm.SugarRecord;
import com.orm.annotation.Table;

@Table(name = "chapter")
public class Chapter extends SugarRecord {
    public long length;
    public long podcastEpisodeID;
    public short  number;
    public long start;
    public String title;
    public String url;
    public String imageUrl;

    public Chapter() {
    }

    public Chapter(short number, long startTimeMS, String title, String url, String imageUrl) {
        this.number = number;
        this.start = startTimeMS;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        podcastEpisodeID = -1;
    }
}
