/*
 * Sugar ORM record that links a remote image URL to a local file path and a download time;
 * imageAvailable starts false with both constructors.
 */
package com.welbelia.podcastpicker.model;

import com.orm.SugarRecord;
import com.orm.annotation.Table;

@Table(name = "CachedImage")
public class CachedImage extends SugarRecord {
    public String url;
    public String localPath;
    private long dateDownloaded;
    public boolean imageAvailable = false;

    /**
     * Null constructor used by Sugar ORM
     */
    public CachedImage() {
    }

    public CachedImage(String url, String filename, long timeDownloaded) {
        this.url = url;
        localPath = filename;
        dateDownloaded = timeDownloaded;
        imageAvailable = false;
    }
}
