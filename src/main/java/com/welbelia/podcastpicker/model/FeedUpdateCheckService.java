/*
 * Checks on each start whether all feeds are due for an update, starts one if they are, then stops
 * itself and re-arms an alarm that starts it again. onStartCommand copies the background-update
 * setting and interval into fields and sets didStartUpdate; stopSelf leads to onDestroy, which
 * reads those fields to cancel the previous alarm and schedule the next one. The alarm's
 * PendingIntent targets this same service, so the check repeats for as long as background updates
 * stay enabled.
 */
package com.welbelia.podcastpicker.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.util.Calendar;
import java.util.Locale;

/**
 * An {@link Service} subclass for handling automatic feed updates.
 */
public class FeedUpdateCheckService extends Service {

    private static final String TAG = "FeedUpdateCheckService";
    /**
     * Copied from settings in onStartCommand so onDestroy schedules with the values used for that
     * run.
     */
    private boolean updateInBackground;
    /**
     * Tells onDestroy whether this run started an update, which selects a full interval or a
     * one-minute retry.
     */
    private boolean didStartUpdate;
    private long updateInterval;

    public FeedUpdateCheckService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onBind");
        }
        return null;
    }

    @Override
    public void onDestroy() {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onDestroy");
            FileLog.i(TAG, "updateInBackground: " + updateInBackground);
            FileLog.i(TAG, "updateInterval: " + updateInterval);
        }

        Intent feedUpdateServiceIntent = new Intent(this, FeedUpdateCheckService.class);
        // Same service intent and request code as every earlier run, so the cancel below removes
        // the alarm set last time.
        PendingIntent pendingFeedUpdateIntent = PendingIntent.getService(this, 0,
                feedUpdateServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.cancel(pendingFeedUpdateIntent);
        }

        // schedule new pending intent
        if (updateInBackground && updateInterval > 0) {
            long lastUpdate = DataModel.getDataModel().getState().lastFeedsUpdate;

            // A missing last update counts as now, so the first alarm lands one full interval
            // ahead.
            if (lastUpdate == 0) {
                lastUpdate = System.currentTimeMillis();
            }

            long now = Calendar.getInstance().getTimeInMillis();
            long minutesSinceLastUpdate = (now - lastUpdate) / 1000 / 60;
            long millisUntilNextUpdate = updateInterval * 60 * 1000; // interval in milliseconds

            // E.g. interval 60, last update at 08:00, now 10:30, no update started but online: the
            // delay becomes 60000 ms, 08:01 is already past, so the alarm is set for 10:31.
            if (minutesSinceLastUpdate >= updateInterval && !didStartUpdate &&
                 (Helpers.getInstance().isOnline() || Helpers.getInstance().isConnecting())) {
                // update is due and we are online, but no update was started: try again in a minute
                millisUntilNextUpdate = 60 * 1000;
            }

            // Schedule
            long nextUpdateTime = lastUpdate + millisUntilNextUpdate;
            // With an update started in that case, 08:00 plus 60 minutes is also past, giving
            // 10:30 plus 60 minutes, i.e. 11:30.
            if (nextUpdateTime < now) {
                // next update time already passed, schedule relative to now
                nextUpdateTime = now + millisUntilNextUpdate;
            }

            if (PodcastPickerApp.DO_LOG) {
                FileLog.i(TAG, "Next feed update: " + Helpers.getInstance().formatDateTime(nextUpdateTime));
            }

            if (alarmManager != null) {
                // From Android 12, exact alarms depend on canScheduleExactAlarms; without that the
                // alarm is inexact and may fire later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingFeedUpdateIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingFeedUpdateIntent);
                    }
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingFeedUpdateIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onStartCommand");
        }
        didStartUpdate = false; // keep track if we called UpdateAllFeeds

        // These settings are read without a null check, unlike in the job service.
        updateInBackground = PodcastPickerApp.globalSettings.automaticFeedUpdateBg;
        updateInterval = PodcastPickerApp.globalSettings.feedUpdateInterval;
        if (updateInBackground && updateInterval > 0) {
            long lastUpdate = DataModel.getDataModel().getState().lastFeedsUpdate;

            long now = Calendar.getInstance().getTimeInMillis();
            // A last update of 0 yields a very large difference, so a never-updated state always
            // counts as due.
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
                    didStartUpdate = true;
                    if (PodcastPickerApp.DO_LOG) {
                        FileLog.d(TAG, "lastFeedsUpdate updated");
                    }
                }
            }
        }
        // Stopping right away triggers onDestroy, where the next alarm is scheduled.
        stopSelf();
        // If the process is killed, the system does not restart the service; the next alarm starts
        // it again.
        return START_NOT_STICKY;
    }

}
