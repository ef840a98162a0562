/*
 * Job callback that starts an update of all feeds when background updates are enabled, the
 * configured interval in minutes has passed since the last update, and the network allows it. With
 * "update via Wi-Fi only" set, being online is not enough; Wi-Fi is required too.
 */
package com.welbelia.podcastpicker.model;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.util.Calendar;
import java.util.Locale;

public class FeedUpdateCheckJobService extends JobService {

    private static final String TAG = "FeedUpdateCheckJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onStartJob");
        }

        boolean result = false;
        // Without loaded settings nothing is checked and the job reports it has no work.
        if (PodcastPickerApp.globalSettings != null) {
            final boolean scheduleAutomaticUpdate = PodcastPickerApp.globalSettings.automaticFeedUpdateBg;
            final long updateInterval = PodcastPickerApp.globalSettings.feedUpdateInterval;
            if (scheduleAutomaticUpdate && updateInterval > 0) {
                long lastUpdate = DataModel.getDataModel().getState().lastFeedsUpdate;

                long now = Calendar.getInstance().getTimeInMillis();
                // E.g. a last update 90 minutes ago against a 60 minute interval gives 90 >= 60,
                // so an update is attempted.
                long minutesSinceLastUpdate = (now - lastUpdate) / 1000 / 60;

                if (PodcastPickerApp.DO_LOG) {
                    FileLog.i(TAG, String.format(Locale.getDefault(), "Update interval: %d", updateInterval));
                    FileLog.i(TAG, String.format(Locale.getDefault(), "Minutes since last update: %d", minutesSinceLastUpdate));
                }

                if (minutesSinceLastUpdate >= updateInterval) {
                    boolean doIt = Helpers.getInstance().isOnline();
                    if (doIt && PodcastPickerApp.globalSettings.getUpdateViaWifiOnly()) {
                        doIt = Helpers.getInstance().isOnWifi();
                    }
                    if (doIt) {
                        FeedUpdateService.startActionUpdateAllFeeds(getApplicationContext());
                        // Returning true tells the scheduler the job is still doing work after
                        // this method returns.
                        result = true; // update running in background
                        if (PodcastPickerApp.DO_LOG) {
                            FileLog.d(TAG, "lastFeedsUpdate updated");
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onStopJob");
        }
        return false; // don't reschedule
    }

}
