package com.welbelia.podcastpicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.FeedUpdateCheckService;
import com.welbelia.podcastpicker.model.Helpers;

/**
 * Receives connectivity changes. When Wi-Fi comes up, a background feed update that waited for
 * Wi-Fi (update via Wi-Fi only) gets its chance: before O the FeedUpdateCheckService runs its
 * checks (update due, online, Wi-Fi) and starts the update, from O on the periodic check job,
 * which needs an unmetered network, is scheduled if it is not pending. New episodes downloaded by
 * that update, and downloads queued for Wi-Fi only, are held and resumed by the system
 * DownloadManager.
 */
public class WifiStateChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiStateChangedReceiver";

    public WifiStateChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Helpers.getInstance().isOnWifi()) {
            if (PodcastPickerApp.DO_LOG)
                FileLog.d(TAG, "on Wi-Fi: checking for a feed update");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                context.startService(new Intent(context, FeedUpdateCheckService.class));
            else
                PodcastPickerApp.scheduleJob(context);
        }
    }
}
