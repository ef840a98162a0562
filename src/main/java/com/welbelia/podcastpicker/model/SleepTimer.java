/*
 * Runs one app-wide sleep countdown on an Android Handler. start records the start time and posts
 * a delayed task for the given minutes, and stop removes that task. When the task fires while the
 * timer is still active, it calls the stored action once and clears the active flag. While the
 * timer is active, further start calls are ignored.
 */
package com.welbelia.podcastpicker.model;

import android.os.Handler;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.util.Calendar;

public class SleepTimer {
    private static final String TAG = "SleepTimer";
    
    private static SleepTimer singletonInstance;
    private ISleepTimerAction sleepTimerAction;
    private Calendar timerStarted;
    private int duration;
    private boolean active = false;

    private SleepTimer() {}

    public static SleepTimer getInstance() {
        if (singletonInstance == null)
            singletonInstance = new SleepTimer();
        return singletonInstance;
    }

    public boolean isActive() { return active; }

    public int minutesLeft() {
        Calendar now = Calendar.getInstance();
        // Elapsed time is truncated to whole minutes, so a 30 minute timer checked after 4.9
        // minutes reports 26. start must have run at least once, since timerStarted is null before
        // that.
        return duration - (int)((now.getTimeInMillis() - timerStarted.getTimeInMillis()) / 60000);  // milliseconds -> minutes
    }

    public void start(ISleepTimerAction action, int minutes) {
        // A running timer is not restarted or extended; call stop first to change the duration.
        if (active) return;

        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "start: " + minutes + "min");

        sleepTimerAction = action;
        timerStarted = Calendar.getInstance();
        sleepHandler.postDelayed(sleepTaskSec, 60000 * minutes);
        duration = minutes;
        active = true;
    }

    public void stop() {
        if (!active) return;

        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "stop");
        
        // drop the pending expiry so a later start is not cut short
        sleepHandler.removeCallbacks(sleepTaskSec);
        active = false;
    }

    private final Handler sleepHandler = new Handler();
    // action of the handler, run in the thread of the gui
    private final Runnable sleepTaskSec = new Runnable() {
        @Override
        public void run() {
            if (PodcastPickerApp.DO_LOG)
                FileLog.d(TAG, "sleep timer expired");

            if (active && sleepTimerAction != null) {
                if (PodcastPickerApp.DO_LOG)
                    FileLog.d(TAG, "calling action");
                sleepTimerAction.doTimerAction();
            }
            active = false;
        }
    };
}
