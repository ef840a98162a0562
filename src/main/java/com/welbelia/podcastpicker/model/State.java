/*
 * Stores the app's current view and playback position: the last viewed podcast, episode and
 * playlist, the currently playing podcast, episode and playlist, the next playlist, and the time
 * of the last feed update. It is kept as a Sugar ORM record, and save() logs the playing IDs
 * before storing.
 */
package com.welbelia.podcastpicker.model;

import com.orm.SugarRecord;
import com.orm.annotation.Table;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

/**
 * Application's current state, persisted so it can be restored later.
 */
@Table(name = "state")
public class State extends SugarRecord {
    private static final String TAG = "State";

    public long lastViewedPodcastID;
    public long lastViewedPodcastEpisodeID;
    public String lastViewedPlaylistGUID;

    public long currentlyPlayingPodcastID;
    public long currentlyPlayingPodcastEpisodeID;
    public String currentlyPlayingPlaylistGUID;
    public String nextPlayingPlaylistGUID;

    public long lastFeedsUpdate;

    public State() {
        lastViewedPodcastID = -1;
        lastViewedPodcastEpisodeID = -1;
        lastViewedPlaylistGUID = "";
        currentlyPlayingPodcastID = -1;
        currentlyPlayingPodcastEpisodeID = -1;
        currentlyPlayingPlaylistGUID = "";
        nextPlayingPlaylistGUID = "";
        lastFeedsUpdate = 0;
    }

    @Override
    public synchronized long save() {
        // The log lines are written only when PodcastPickerApp.DO_LOG is true; the record is saved
        // either way.
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "save( ):");
            FileLog.d(TAG, "currentlyPlayingPodcastID: " + currentlyPlayingPodcastID);
            FileLog.d(TAG, "currentlyPlayingPodcastEpisodeID: "+
                    currentlyPlayingPodcastEpisodeID);
        }
        return super.save();
    }
}
