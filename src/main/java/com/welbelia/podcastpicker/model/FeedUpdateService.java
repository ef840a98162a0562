/*
 * Starts podcast feed downloads and broadcasts each feed's progress, keeping a shared static count
 * of downloads still outstanding. Callers use startActionUpdateAllFeeds or startActionUpdateFeed.
 * Below Android O these send an action intent to the service, whose onHandleIntent dispatches to a
 * handler; on O and later they call doStartFeedUpdate directly with the caller's context.
 * doStartFeedUpdate raises the count, then launches a FeedDownloadTask whose listener applies the
 * feed, broadcasts per-feed completion and lowers the count. When the count reaches zero, an
 * all-feeds-done broadcast is sent.
 */
package com.welbelia.podcastpicker.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;

public class FeedUpdateService extends IntentService {

    private static final String TAG = "FeedUpdateService";
    private static final String ACTION_UPDATE_FEED = "com.welbelia.podcastpicker.model.action.updatefeed";
    private static final String ACTION_UPDATE_ALL_FEEDS = "com.welbelia.podcastpicker.model.action.updateallfeed";
    private static final String FORCE_UPDATE = "com.welbelia.podcastpicker.model.extra.forceupdate";
    public static final String PODCAST_ID = "com.welbelia.podcastpicker.model.extra.podcastid";
    public static final String NOTIFICATION_FEED_UPDATE_STARTED = "feedUpdateStarted";
    public static final String NOTIFICATION_FEED_UPDATE_PROCESSING = "feedUpdateParsing";
    public static final String NOTIFICATION_FEED_UPDATED = "feedUpdateDone";
    public static final String NOTIFICATION_ALL_FEEDS_UPDATED = "allFeedsUpdateDone";

    /**
     * Each started download raises this once, and exactly one listener callback per request lowers
     * it, so zero means every started download has reported back. Example: three subscribed feeds
     * give 3, and the third callback brings it to 0.
     */
    public static int pendingFeedUpdates = 0;

    // Using an IntentService so that it will run on a separate worker thread
    public FeedUpdateService() {
        super("FeedUpdateService");
    }

    /**
     * Package-visible entry to the decrement; it returns the count left afterwards.
     */
    static int finishFeedUpdate() {
        return feedUpdated();
    }

    private static void doStartFeedUpdate(final Podcast podcast, final boolean forceUpdate,
                                          final Context context)
    {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "updating feed: " + podcast.name);
        // Counted before the task is executed, so the matching decrement in either callback always
        // comes after it.
        pendingFeedUpdates++;
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "pendingFeedUpdates: " + pendingFeedUpdates);
        // With a null context no broadcasts are sent, but the download is still started and
        // counted.
        if (context != null) {
            Intent intent = new Intent(NOTIFICATION_FEED_UPDATE_STARTED);
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra(PODCAST_ID, podcast.getId());
            context.sendBroadcast(intent);
        }
        FeedDownloadRequest request = new FeedDownloadRequest(podcast,
            new IFeedLoadedListener() {
                @Override
                public void onFeedLoaded(FeedDownloadRequest request) {
                    try {
                        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "onFeedLoaded: " + request.podcast.name);
                        if (context != null) {
                            Intent intent = new Intent(NOTIFICATION_FEED_UPDATE_PROCESSING);
                            intent.setPackage(context.getPackageName());
                            intent.putExtra(PODCAST_ID, podcast.getId());
                            context.sendBroadcast(intent);
                        }
                        // On a 301 status the podcast is neither updated from feedData nor saved,
                        // yet the completion broadcast and decrement below still run.
                        if (request.HTTPStatusCode != HttpURLConnection.HTTP_MOVED_PERM) {  // 301
                            request.podcast.updateFromFeed(request.feedData, forceUpdate);
                            request.podcast.save();
                        }
                    }
                    catch(Exception e) {
                        // Parse and save errors are caught here so the code after the catch still
                        // broadcasts completion and decrements. Otherwise the count would stay
                        // above zero and the all-feeds broadcast would never go out.
                        FileLog.e(TAG, "Failed to update feed after downloading: " + e.getMessage());
                        FileLog.e(TAG, Log.getStackTraceString(e));
                    }
                    if (context != null) {
                        Intent intent = new Intent(NOTIFICATION_FEED_UPDATED);
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(PODCAST_ID, request.podcast.getId());
                        context.sendBroadcast(intent);
                    }
                    // Only the callback that brings the count to zero sends the all-feeds notice.
                    if (finishFeedUpdate() == 0) {
                        if (context != null) {
                            Intent intent = new Intent(NOTIFICATION_ALL_FEEDS_UPDATED);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        }
                    }
                }

                @Override
                public void onFailed(FeedDownloadRequest request) {
                    // Failure ends the same way as success, so failed feeds still count down
                    // toward the all-feeds broadcast.
                    if (context != null) {
                        Intent intent = new Intent(NOTIFICATION_FEED_UPDATED);
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(PODCAST_ID, request.podcast.getId());
                        context.sendBroadcast(intent);
                    }
                    if (finishFeedUpdate() == 0) {
                        if (context != null) {
                            Intent intent = new Intent(NOTIFICATION_ALL_FEEDS_UPDATED);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        }
                    }
                    Log.e(TAG,"Failed to update feed: " + request.podcast.feedUrl);
                    Log.e(TAG,"error code: " + request.errorCode);
                }
            });

        FeedDownloadTask downloadTask = new FeedDownloadTask(context);
        downloadTask.execute(request);
    }

    /**
     * Logs the value before the decrement and returns the value after it; with one download
     * pending it logs 1 and returns 0.
     */
    private static int feedUpdated() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "feedUpdated - pendingFeedUpdates: " + pendingFeedUpdates);
        return --pendingFeedUpdates;
    }

    private void handleActionUpdateAllFeeds() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "handleActionUpdateAllFeeds");
        List<Podcast> podcasts = DataModel.getDataModel().getSubscribedPodcasts();
        if (podcasts != null) {
            for (Podcast podcast : podcasts) {
                // Bulk updates never force, unlike single-feed requests.
                doStartFeedUpdate(podcast, false, this);
            }
        }
    }

    private void handleActionUpdateFeed(long podcastId, boolean forceUpdate) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "handleActionUpdateFeed");
        // An unknown id yields null, so nothing starts: the count is unchanged and no broadcast is
        // sent.
        Podcast podcast = DataModel.getDataModel().getPodcast(podcastId);
        if (podcast != null) {
            doStartFeedUpdate(podcast, forceUpdate, this);
        }
    }

    public static void startActionUpdateAllFeeds(Context context) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "startActionUpdateAllFeeds");
        State state = DataModel.getDataModel().getState();
        Calendar calendar = Calendar.getInstance();
        // The bulk-update time is recorded and saved before any download starts, even when there
        // are no subscriptions.
        state.lastFeedsUpdate = calendar.getTimeInMillis();
        state.save();
        // Below O the work goes through startService; on O and later the feeds are started here on
        // the caller's context, without the service.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, FeedUpdateService.class);
            intent.setAction(ACTION_UPDATE_ALL_FEEDS);
            context.startService(intent);
        }
        else {
            List<Podcast> podcasts = DataModel.getDataModel().getSubscribedPodcasts();
            if (podcasts != null) {
                for (Podcast podcast : podcasts) {
                    doStartFeedUpdate(podcast, false, context);
                }
            }
        }
    }

    public static void startActionUpdateFeed(Context context, long podcastId) {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "startActionUpdateFeed");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, FeedUpdateService.class);
            intent.setAction(ACTION_UPDATE_FEED);
            intent.putExtra(PODCAST_ID, podcastId);
            // Single-feed requests always force the update, in both branches.
            intent.putExtra(FORCE_UPDATE, true);
            context.startService(intent);
        }
        else {
            Podcast podcast = DataModel.getDataModel().getPodcast(podcastId);
            if (podcast != null) {
                doStartFeedUpdate(podcast, true, context);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Lowers the worker thread to background priority for the feed work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            final String action = intent.getAction();
            if (ACTION_UPDATE_FEED.equals(action)) {
                // A missing extra defaults to id 0, which is passed to getPodcast; if that returns
                // null, nothing is started.
                long podcastId = intent.getLongExtra(PODCAST_ID, 0);
                boolean forceUpdate = intent.getBooleanExtra(FORCE_UPDATE, false);
                handleActionUpdateFeed(podcastId, forceUpdate);
            } else if (ACTION_UPDATE_ALL_FEEDS.equals(action)) {
                handleActionUpdateAllFeeds();
            }
        }
    }
}
