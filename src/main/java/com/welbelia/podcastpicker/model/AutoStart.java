/*
 * Reacts to a received broadcast only when it is boot completed. On Android versions before O it
 * starts FeedUpdateCheckService directly, and on O and later it goes through
 * PodcastPickerApp.scheduleJob.
 */
package com.welbelia.podcastpicker.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

public class AutoStart extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // This is logged for every action, before the action is checked.
    if( PodcastPickerApp.DO_LOG) {
      FileLog.d("AutoStart", "Starting FeedUpdateCheckService...");
    }

    String action = intent.getAction();
    if (action != null) {
      if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        FileLog.d("AutoStart", "Action: " + action);
        // From Android O on, apps in the background face limits on starting services, so the job
        // scheduler path is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          Intent serviceIntent = new Intent(context, FeedUpdateCheckService.class);
          context.startService(serviceIntent);
        } else {
          PodcastPickerApp.scheduleJob(context);
        }
      }
    }
  }
}
