/*
 * Queues podcast episode media and chapter images with Android's DownloadManager, keeps every
 * queued item in a pending list that is also stored in the database, and finishes each item when
 * it ends. download() builds and enqueues a request, adding an auth header when needed, and starts
 * a polling thread that checks once per second. That thread and the ACTION_DOWNLOAD_COMPLETE
 * receiver registered in init() both read the final status and pass the item to
 * handleDownloadCompleted. That method moves or renames the file, updates the episode, playlists
 * and image cache, and posts a notification. Observers get every status change, and init() must
 * run before download(), because download() uses downloadManager without fetching it.
 */
package com.welbelia.podcastpicker.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.welbelia.podcastpicker.PlaylistActivity;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * Download additionally looks for images in chapter information and downloads them as well.
 *
 * Use setAlertContext(Activity) to query the user for confirmation when downloading more than 10 episodes at once.
 * */
public class PodcastDownloadManager extends Observable
{
    @Ignore
    private static final String TAG = "PodcastDownloadManager";

    /**
     * A fixed id, so each new "new episodes" notification replaces the one already shown instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 102;

    /**
     * Created lazily by getInstance().
     */
    private static PodcastDownloadManager singletonInstance = null;

    /**
     * Set in init(). cancelDownload() also fetches it lazily when it is still null.
     */
    private DownloadManager downloadManager;

    /**
     * True while a polling thread is looping. It is read and written only while holding the
     * pendingDownloads lock, so download() does not start a second thread while one is still
     * active.
     */
    private boolean progressThreadRunning = false;
    /**
     * Activity used to show the bulk-download confirmation dialog. When it is null, downloads
     * start without asking.
     */
    private Activity alertContext;
    /**
     * Loaded from the database in the constructor, so downloads queued before a restart are still
     * tracked. The copy-on-write list lets getPodcastDownload() iterate without a lock. Multi-step
     * updates synchronize on the list itself.
     */
    private final CopyOnWriteArrayList<PodcastDownload> pendingDownloads;
    /**
     * Names of successfully downloaded episodes, newest first. showNotification() joins them into
     * the notification text. Nothing in this class removes entries.
     */
    private final ArrayList<String> lastDownloads = new ArrayList<>();
    private BroadcastReceiver broadcastReceiver;
    /**
     * Layout resource for the notification's custom content view. It is assigned in init().
     */
    private int notificationLayoutResId;

    /**
     * Rebuilds the pending list from every persisted PodcastDownload record.
     */
    public PodcastDownloadManager() {
        pendingDownloads = new CopyOnWriteArrayList<>(SugarRecord.listAll(PodcastDownload.class));
    }

    /**
     * Asks before starting a large batch. Continue calls startDownloads() with the same list, and
     * Cancel drops the batch. No episode is marked as downloading until the user continues.
     */
    private void confirmDownloads(final Podcast podcast, final ArrayList<PodcastEpisode> toBeDownloaded)
    {
        if (alertContext != null)
        {
            // The dialog has to be built on the UI thread, and this method can be reached from
            // whatever thread calls downloadNewEpisodes().
            alertContext.runOnUiThread(() -> {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(alertContext);
                // Fills the confirm_download format with the batch size and the podcast name, for
                // example 12 episodes of one podcast.
                dlgAlert.setMessage(String.format(Locale.getDefault(), alertContext.getString(R.string.confirm_download), toBeDownloaded.size(), podcast.name));
                dlgAlert.setPositiveButton(R.string.btn_continue, (dialog, which) -> startDownloads(toBeDownloaded));
                dlgAlert.setNegativeButton(R.string.cancel, (dialog, which) -> {
                });
                dlgAlert.create().show();
            });
        }
        else
            // confirmation not possible - start download directly
            startDownloads(toBeDownloaded);

    }

    /**
     * Observable.notifyObservers() does nothing unless setChanged() ran first, so every
     * notification from this class goes through this pair.
     */
    private void doNotifyObservers(PodcastDownload pd)
    {
        setChanged();
        notifyObservers(pd);
    }

    /**
     * Lazy singleton without locking. The first caller creates the instance, and with it the
     * pending list loaded from the database.
     */
    public static PodcastDownloadManager getInstance() {
        if (singletonInstance == null)
            singletonInstance = new PodcastDownloadManager();
        return singletonInstance;
    }

    /**
     * Finishes one download. An image download is copied into the app's image cache and three
     * scaled copies are made. A media download updates the episode's flags, file path, playlist
     * membership, duration and chapters. In both cases the unplayed, downloaded and downloading
     * special playlists are refreshed afterwards. The method does not remove pd from
     * pendingDownloads; both callers do that themselves.
     */
    private void handleDownloadCompleted(PodcastDownload pd, boolean success) {
        // called by progress thread after a download has completed or failed
        // or in broadcast receiver after BroadcastReceiver has been called
        // So we can run in either case on different threads. Make sure all variables are thread safe
        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "handleDownloadCompleted: " + pd.title);

        PlaylistManager pmgr = PlaylistManager.getInstance();
        Helpers helpers = Helpers.getInstance();
        DataModel dataModel = DataModel.getDataModel();
        PodcastEpisode episode = dataModel.getPodcastEpisode(pd.podcastEpisodeID);
        if (episode != null) {
            // Plain concatenation, so the storage path is expected to end with a separator. This
            // is where the request was told to write unless it went to the public Podcasts folder.
            String filename = PodcastPickerApp.globalSettings.getStoragePath() + pd.destFilename;
            if (pd.isImageDownload) {
                // currently only chapter art images are downloaded in the background
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image dimensions are read into options; no bitmap is allocated. The
                // filled options are then handed to resizeImage() for each size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, options);

                // move downloaded image file to image cache
                final String imgPath = Helpers.getInstance().getApplicationContext().getFilesDir() + "/" +
                        pd.destDir + "/" + pd.destFilename;
                try {
                    helpers.copy(filename, imgPath);
                    // The cache entry is keyed by the source URL and stamped with the current
                    // time. It is saved as available right after the copy succeeds.
                    CachedImage cachedImage = new CachedImage(pd.url, imgPath, Calendar.getInstance().getTimeInMillis());
                    cachedImage.imageAvailable = true;
                    cachedImage.save();


                    // Going by how the parts are rejoined below, index 0 is the extension and
                    // index 1 the path without it. For example, prefix "/f/imageCache/x" with
                    // ".jpg" gives "/f/imageCache/x_s.jpg".
                    String[] pathComponents = helpers.splitPath(imgPath);
                    String extension = pathComponents[0];
                    String prefix = pathComponents[1];

                    // create scaled down versions with suffix _[sbm] to the base image
                    int sizes[] = {ImageCache.IMAGE_SIZE_SMALL, ImageCache.IMAGE_SIZE_MEDIUM, ImageCache.IMAGE_SIZE_BIG};
                    String sizeToken[] = {"_s", "_m", "_b"};

                    // Pairs each size with its suffix, producing the small, medium and big
                    // variants next to the full image.
                    for (int i = 0; i < 3; i++) {
                        String scaledImgPath = prefix + sizeToken[i] + extension;
                        helpers.resizeImage(imgPath, options, sizes[i], scaledImgPath);
                    }


                } catch (IOException e) {
                    FileLog.e(TAG, "Failed to handle downloaded image: " + e.getMessage());
                }
            } else {
                // no longer download in progress:
                episode.played = false; // we will notify a played change later
                // Cleared on both success and failure. mediaFileAvailable then follows the result,
                // and on the success path it may be changed again by the move or rename below.
                episode.isDownloading = false;
                episode.mediaFileAvailable = success;

                if (success) {
                    // add episode to "last downloaded" list
                    lastDownloads.add(0, episode.name);
                    // write duration into model, move file from temp directory to podcast storage
                    episode.localMediaFilePath = filename;
                    // The file is not at the storage path when the request was sent to the public
                    // Podcasts folder, either for SD-card storage or through the SecurityException
                    // fallback in download(). In that case availability depends on moving it back.
                    if (!helpers.fileExist(filename)) {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
						boolean moved = false;
                        if (dir != null) {
                            File downloadedFile = new File(dir, pd.destFilename);
                            if (downloadedFile.exists()) {
                                moved = helpers.moveFile(downloadedFile, PodcastPickerApp.globalSettings.getStoragePath(), pd.destFilename);
                            }
                        }
						episode.mediaFileAvailable = moved;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Podcasts without fixed Guid may overwrite an earlier downloaded podcast.
                        // From Q on we rename the file. This will prevent loosing already downloaded episodes
                        // from the playlists in case we replace an existing (old) video file
                        String path = episode.localMediaFilePath.substring(0, episode.localMediaFilePath.lastIndexOf('/') + 1);
                        // The path keeps everything up to and including the last '/', so
                        // "/s/p/a.mp3" yields "/s/p/". The new name has the form "<uuid>.<ext>".
                        String newName = UUID.randomUUID().toString() + "." + episode.getMediaFileExtension();
                        File newFile = new File(path, newName);
                        // rename the old media file and update localMediaFilePath
                        File oldFile = new File(episode.localMediaFilePath);
                        episode.mediaFileAvailable = oldFile.renameTo(newFile);
                        if (episode.mediaFileAvailable)
                            episode.localMediaFilePath = path + newName;
                    }

                    if (PodcastPickerApp.DO_LOG)
                        FileLog.d(TAG, "download succeeded - localMediaFilePath: " + episode.localMediaFilePath);

                    //update playlist
                    SpecializedSettings podcastSettings = dataModel.getPodcastSettings(episode.podcastID);
                    // The episode joins a playlist only when the podcast asks for it, the GUID is
                    // not empty and the playlist still exists. Only then is inPlaylist set.
                    if (podcastSettings.getAddToPlayList()) {
                        String playListGuid = podcastSettings.getAddToPlayListGUID();
                        if (!playListGuid.isEmpty()) {
                            Playlist playlist = pmgr.get(playListGuid);
                            if (playlist != null) {
                                playlist.add(episode);
                                playlist.save();
                                episode.inPlaylist = true;
                            }
                        }
                    }

                    // read duration. Prefer duration extracted from media file
                    // over the feed information as it may be incorrect
                    try {
                        // Any failure here, such as an unreadable file, is logged, and the
                        // duration from the feed is kept.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(episode.localMediaFilePath);
                        String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        if (durationString != null) {
                            try {
                                // The value is in milliseconds. For example, "125600" gives 125
                                // seconds. A zero or negative value leaves the feed duration
                                // unchanged.
                                long duration = Integer.parseInt(durationString);
                                // only use the result if the parsing succeeded and the duration
                                // from the media file is greater than zero
                                if (duration > 0)
                                    episode.duration = (int) (duration / 1000 + 0.5);
                            } catch (NumberFormatException e) {
                                FileLog.e(TAG, "Failed to parse duration string: " + durationString);
                                FileLog.e(TAG, e.getMessage());
                            }
                        }

                    } catch (Exception e) {
                        FileLog.e(TAG, "Failed to update duration information: " + e.getMessage());
                    }

                    // save media file data
                    episode.save();

                    // Chapters are read only when the file ended up available, so a failed move or
                    // rename skips this step.
                    if (episode.mediaFileAvailable)
                        episode.readChaptersFromMediaFile();
                } else {
                    // save the cleared downloading flag
                    episode.save();
                }
            }
        }

        // need to notify on unplayed, downloaded and downloading playlists
        // the latter is needed if the current episode has been removed
        pmgr.updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
        pmgr.updateSpecialPlaylist(Playlist.GUID_DOWNLOADED);
        pmgr.updateSpecialPlaylist(Playlist.GUID_DOWNLOADING);

        // Only a successful media download notifies the user. Chapter images and failures refresh
        // the playlists quietly.
        if (!pd.isImageDownload && success) {
            // show notification
            showNotification();
        }
    }

    /**
     * Returns false for a null or empty path and for any path under getExternalStorageDirectory().
     * Any other path counts as SD card, and download() then sends the request to the public
     * Podcasts folder.
     */
    private boolean isStorageOnSDCard(String  path)
    {
        boolean result = false;
        File sdCard = Environment.getExternalStorageDirectory();
        if (path != null && !path.isEmpty()) {
            result = !path.startsWith(sdCard.getAbsolutePath());
        }

        return result;
    }

    /**
     * Tapping the notification opens PlaylistActivity on the unplayed playlist. SINGLE_TOP reuses
     * an instance that is already on top.
     */
    private void showNotification()
    {
        Context ctx = Helpers.getInstance().getApplicationContext();
        Intent intent = new Intent(ctx, PlaylistActivity.class);
        intent.setAction("com.welbelia.SHOW_NEW_LIST");
        intent.putExtra("playlist_guid", Playlist.GUID_UNPLAYED);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take these
        // extras. FLAG_IMMUTABLE is required for pending intents on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews mContentView = new RemoteViews(ctx.getPackageName(), notificationLayoutResId);

        // The channel id must match the channel created in init(); otherwise the notification has
        // no channel on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "downloadChannel");

        // Newline-joined, newest first. For example, lastDownloads ["B", "A"] becomes "B\nA".
        StringBuilder sb = new StringBuilder();
        for (String downloadName : lastDownloads) {
            if (sb.length() != 0)
                sb.append("\n");

            sb.append(downloadName);
        }

        String lastDownloadString = sb.toString();

        // add episode names of the episodes just downloaded
        mContentView.setTextViewText(R.id.text_new_episodes, lastDownloadString);

        Notification notification = builder.setContentTitle(ctx.getString(R.string.new_episodes))
                .setContentText(lastDownloadString)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContent(mContentView)
                .build();

        // From Doc: Bit to be bitwise-ored into the Notification.flags field when the user
        // clicks on the notification. The application is responsible for
        // removing the notification when the user has clicked on it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Each episode gets a random UUID file name with its media extension and the
     * "podcast_episodes" directory. The episode is marked as downloading and saved even when
     * download() returns false, for example on a bad URL or a duplicate. The downloading playlist
     * is refreshed once for the whole batch.
     */
    private void startDownloads(ArrayList<PodcastEpisode> toBeDownloaded)
    {
        for (PodcastEpisode pe: toBeDownloaded) {
            final String destFile = UUID.randomUUID().toString() + "." + pe.getMediaFileExtension();
            PodcastDownload pd = new PodcastDownload(pe.name, pe.mediaUrl, "podcast_episodes", destFile, pe.getId(), pe.podcastID, null, false);
            download(pe, pd);
            pe.isDownloading = true;
            pe.save();
        }
        //  notify about downloading episode
        PlaylistManager.getInstance().updateSpecialPlaylist(Playlist.GUID_DOWNLOADING);
    }

    /**
     * Polls the status of every pending download once per second, finishes the ones that
     * succeeded, failed or must be aborted, and updates progress for the rest. The loop runs only
     * while at least one download reports pending or running in a pass. Paused entries do not keep
     * it alive, so their completion can then arrive only through the broadcast receiver.
     */
    private void startProgressThread() {
        new Thread(()-> {
            boolean continueIteration = true;
            while (continueIteration) {
                ArrayList<PodcastDownload> toBeRemoved;
                DownloadManager.Query query = new DownloadManager.Query();
                // Holding the lock for the whole pass stops the broadcast receiver from finishing
                // and removing an entry while this thread is handling it, so a download is never
                // completed twice.
                synchronized (pendingDownloads) {
                    toBeRemoved = new ArrayList<>();
                    // make sure we terminate loop when all downloads are done
                    // note: must be initialized false on every iteration!
                    continueIteration = false;
                    for (PodcastDownload pd : pendingDownloads) {

                        // One query object is reused, and its id filter is replaced for each
                        // pending download.
                        query.setFilterById(pd.downloadId);
                        Cursor cursor = downloadManager.query(query);
                        // Without a cursor the entry stays pending. The special playlists are
                        // still refreshed so the lists are redrawn.
                        if (cursor != null) {
                            // With no row the entry is skipped silently. It stays in the list and
                            // does not keep the loop alive.
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                pd.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                switch (pd.status) {
                                    case DownloadManager.STATUS_FAILED:
                                        FileLog.e(TAG, "Download failed with reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                                        handleDownloadCompleted(pd, false);
                                        toBeRemoved.add(pd);
                                        break;
                                    // Waiting for Wi-Fi or for the network keeps the entry
                                    // pending. An unknown pause reason or waiting to retry turns
                                    // it into a failure.
                                    case DownloadManager.STATUS_PAUSED:
                                        final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                        boolean abort = false;
                                        switch (reason)
                                        {
                                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                                FileLog.e(TAG, "PAUSED_QUEUED_FOR_WIFI");
                                                break;
                                            case DownloadManager.PAUSED_UNKNOWN:
                                                FileLog.e(TAG, "PAUSED_UNKNOWN");
                                                abort = true;
                                                break;
                                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                                FileLog.e(TAG, "PAUSED_WAITING_FOR_NETWORK");
                                                break;
                                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                                FileLog.e(TAG, "PAUSED_WAITING_TO_RETRY");
                                                // abort; an https download is not retried via plain http
                                                abort = true;
                                                break;
                                            default:
                                                break;
                                        }

                                        FileLog.e(TAG, "storagePath: " + PodcastPickerApp.globalSettings.getStoragePath());
                                        FileLog.e(TAG, "destFilename: " + pd.destFilename);
                                        FileLog.e(TAG, "url: " + pd.url);
                                        if (abort) {
                                            FileLog.e(TAG, "Download paused --> abort");
                                            // Setting FAILED first means observers notified below
                                            // see a finished, failed download rather than a paused
                                            // one.
                                            pd.status = DownloadManager.STATUS_FAILED;
                                            handleDownloadCompleted(pd, false);
                                            toBeRemoved.add(pd);
                                        }

                                        break;
                                    case DownloadManager.STATUS_PENDING:
                                    case DownloadManager.STATUS_RUNNING:
                                        // keep looping
                                        continueIteration = true;
                                        // update progress
                                        if (bytesTotal > 0) {
                                            // 100L keeps the multiplication in long. For example,
                                            // 30,000,000 of 120,000,000 bytes is 3,000,000,000 /
                                            // 120,000,000 = 25, and the product would overflow an
                                            // int.
                                            double progress = (int) (bytesDownloaded * 100L / bytesTotal);
                                            if (pd.progress != progress) {
                                                pd.progress = progress;
                                            }
                                        }
                                        break;
                                    case DownloadManager.STATUS_SUCCESSFUL:
                                        handleDownloadCompleted(pd, true);
                                        toBeRemoved.add(pd);
                                        break;
                                }
                                // Observers are told about every entry that has a row on every
                                // pass, even when nothing changed.
                                doNotifyObservers(pd);
                            }
                            cursor.close();
                        }
                        else {
                            PlaylistManager pmgr = PlaylistManager.getInstance();
                            pmgr.updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
                            pmgr.updateSpecialPlaylist(Playlist.GUID_DOWNLOADED);
                            pmgr.updateSpecialPlaylist(Playlist.GUID_DOWNLOADING);
                            FileLog.i(TAG, "request not found in queue");
                        }
                    }

                    // Finished entries are removed from both the list and the database, so the
                    // constructor does not reload them later.
                    for (PodcastDownload entry : toBeRemoved) {
                        pendingDownloads.remove(entry);
                        entry.delete();
                    }
                    // cleared under the lock, so a download queued from now on starts a new thread
                    progressThreadRunning = continueIteration;
                }
                // The sleep happens outside the lock, so download(), cancelDownload() and the
                // receiver are not blocked between passes.
                SystemClock.sleep(1000);
            }
        }).start();
    }

    /**
     * Cancels a download in the system download manager and drops it from the pending list. It
     * then marks the download cancelled, tells observers, and deletes its stored record. The
     * episode's own flags are not changed here.
     */
    public void cancelDownload(PodcastDownload download, Context appContext)
    {
        if (download != null) {
            if (PodcastPickerApp.DO_LOG)
                FileLog.i(TAG, "cancel download with id: " + download.downloadId);

            if (downloadManager == null)
                downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);

            if (downloadManager != null)
                downloadManager.remove(download.downloadId);
            if (pendingDownloads != null)
            {
                synchronized (pendingDownloads) {
                    pendingDownloads.remove(download);
                }
            }
            download.cancelled = true;
            // notify observers that the download is gone
            doNotifyObservers(download);
            download.delete();
        }
    }

    /**
     * Queues the episode's media, then one image download per chapter that has an image URL. Image
     * downloads use the "imageCache" directory and are flagged as images, so they never trigger a
     * notification. The return value reflects only the media download.
     */
    public boolean download(PodcastEpisode pe, PodcastDownload pd) {
        // download episode
        // handle chapter art if available
        boolean result = download(pd);

        if (pe.hasChapters()) {
            // In case the episode has chapter information with images, create download requests
            // for those URLs as well (Note: They won't trigger a notification of the user).
            for (Chapter chapter : pe.getChapters()) {
                if (chapter.imageUrl != null && chapter.imageUrl.length() > 0) {
                    // findExtension() gets the URL from its last '.' onward, and the unique file
                    // name is derived from the image URL and that extension.
                    String extension = Helpers.getInstance().findExtension(chapter.imageUrl.substring(chapter.imageUrl.lastIndexOf(".")));
                    String destFilename = Helpers.getInstance().createUniqueFilename(chapter.imageUrl, extension);
                    pd = new PodcastDownload(chapter.title, chapter.imageUrl, "imageCache",
                            destFilename, pe.getId(), pe.podcastID, null, true);
                    download(pd);
                }
            }
        }

        return result;
    }

    /**
     * Downloads new episodes of the podcast specified using the settings of the podcast
     * @param podcast - podcast to be updated
     */
    void downloadNewEpisodes(Podcast podcast) {
        // Stops early when offline, or when updates are Wi-Fi only and the device is not on Wi-Fi.
        Helpers helpers = Helpers.getInstance();
        if (!helpers.isOnline()) // no network connection: No update possible
            return;

        if (PodcastPickerApp.globalSettings.getUpdateViaWifiOnly() && !helpers.isOnWifi())
            return;

        DataModel dataModel = DataModel.getDataModel();
        SpecializedSettings podcastSettings = dataModel.getPodcastSettings(podcast.getId());
        // Bytes to MiB. For example, 3,221,225,472 bytes gives 3072.
        long freeSpace = helpers.getAvailableExternalMemorySize()/(1024*1024);
        // ">=" means free space exactly equal to the minimum also blocks the download.
        if (podcastSettings.getMinFreeSpace() >= freeSpace || podcastSettings.getAutomaticDownloadNone())
            return;
        int numberOfDownloads = podcastSettings.getNumberOfNewEpisodesToDownload();
        ArrayList<PodcastEpisode> toBeDownloaded = new ArrayList<>();
        for (PodcastEpisode pe: podcast.getPodcastEpisodes()) {
            if (pe.played == false && pe.mediaFileAvailable == false) {
                // only download episodes which have not been played and are not available locally
                toBeDownloaded.add(pe);
                // Takes the first matching episodes in the order getPodcastEpisodes() returns
                // them. A limit of 0 or less is never matched, because the size is at least 1
                // after an add, so every unplayed, unavailable episode is collected.
                if (toBeDownloaded.size() == numberOfDownloads)
                    break;
            }
        }
        // Batches of more than 10 ask for confirmation when an alert activity is set. Smaller
        // batches start at once.
        if (toBeDownloaded.size() > 10) {
            confirmDownloads(podcast, toBeDownloaded);
        } else {
            startDownloads(toBeDownloaded);
        }
    }

    /**
     * Returns the first pending entry with this episode's id, or null. Chapter image downloads
     * share the episode id, so the match can be an image download.
     */
    public PodcastDownload getPodcastDownload(PodcastEpisode episode)
    {
        PodcastDownload found = null;
        for (PodcastDownload download : pendingDownloads) {
            if (download.podcastEpisodeID == episode.getId()) {
                found = download;
                break;
            }
        }
        return found;
    }

    /**
     * Creates the "downloadChannel" notification channel on Android O and later, fetches the
     * system DownloadManager, and registers a receiver for completed downloads. This must run
     * before download() enqueues anything. On Android 13 and later the receiver is registered as
     * not exported.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag") // This is app internal broadcast!
    public void init(Context applicationContext) {
        notificationLayoutResId = R.layout.notification_downloaded_5;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The user-visible name of the channel.
            CharSequence name = "Download channel";
            // The user-visible description of the channel.
            String description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel mChannel = new NotificationChannel("downloadChannel", name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        downloadManager = (DownloadManager) applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // -1 when the extra is missing, so no pending entry matches and the broadcast is
                // ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                synchronized (pendingDownloads)
                {
                    for (PodcastDownload pd : pendingDownloads) {
                        if (pd.downloadId == downloadId) {
                            // some devices send us more than podcast downloader intents
                            // we are only interested in downloads started by us
                            // get download status
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(pd.downloadId);
                            Cursor cursor = downloadManager.query(query);
                            // If the download manager no longer has a row, pd.status keeps its
                            // last polled value, and that value decides success below.
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                pd.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (PodcastPickerApp.DO_LOG)
                                    FileLog.i(TAG, "final status: " + pd.status);

                            }
                            cursor.close();
                            // Progress is set to 100 whether or not the download succeeded. The
                            // completion flag is still taken from the status.
                            pd.progress = 100.;
                            handleDownloadCompleted(pd, pd.status == DownloadManager.STATUS_SUCCESSFUL);

                            setChanged();
                            notifyObservers(pd);

                            // Removing from a copy-on-write list during the for-each is allowed,
                            // because the iterator works on a snapshot. The loop then stops at the
                            // first match.
                            pendingDownloads.remove(pd);
                            pd.delete();
                            break;
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            applicationContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            applicationContext.registerReceiver(broadcastReceiver, filter);


    }

    /**
     * Removes every failed, running or pending download the system download manager returns to
     * this app. The flags are OR-ed into one status filter. The in-memory pending list and the
     * stored records are left as they are.
     */
    void removeAllPendingDownloads(Context ctx)
    {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PENDING);

            Cursor cur = dm.query(query);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                boolean cont = true;
                int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_ID);
                while (cont) {
                    int id = cur.getInt(columnIndex);
                    dm.remove(id);
                    cont = cur.moveToNext();
                }
            }
            cur.close();
        }
    }

    /**
     * Passing null turns the bulk-download confirmation off, because confirmDownloads() checks for
     * null.
     */
    public void setAlertContext(Activity context) {
        alertContext = context;
    }

    /**
     * Uses the download's own auth info, or else the podcast's, looked up through the episode. It
     * returns false when neither exists or neither has credentials.
     */
    private boolean requiresCredentials(PodcastDownload pd) {
        AuthenticationInfo authInfo = pd.authInfo;
        if (authInfo == null) {
            DataModel dataModel = DataModel.getDataModel();
            PodcastEpisode episode = dataModel.getPodcastEpisode(pd.podcastEpisodeID);
            if (episode != null)
                authInfo = dataModel.getPodcastAuthenticationInfo(episode.podcastID);
        }
        return authInfo != null && authInfo.hasCredentials();
    }

    /**
     * Unregisters the receiver registered in init().
     */
    public void shutdown(Context applicationContext) {
        applicationContext.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Queues one download and returns true only when a request was actually enqueued. The URL must
     * start with "http" after trimming and ignoring case, which covers https. A URL already
     * pending blocks a second request. Digest credentials whose pre-authentication result is still
     * unknown are handed to a PreAuthTask instead of being enqueued here.
     */
    public boolean download(PodcastDownload download) {
        // called from outside library and from monitor thread
        // not synchronized!
        boolean result = false;

        if (download.url != null && !download.url.isEmpty() && download.url.trim().toLowerCase().startsWith("http")) {
            boolean alreadyInQueue = false;
            synchronized (pendingDownloads) {
                for (PodcastDownload pd : pendingDownloads) {
                    // Entries with status -1 do not count as already queued.
                    if (pd.url.equals(download.url) && pd.status != -1) {
                        alreadyInQueue = true;
                        break;
                    }
                }
            }
            boolean preAuthenticationStarted = false;
            if (!alreadyInQueue) {
                if (PodcastPickerApp.DO_LOG)
                    FileLog.d(TAG, "Downloading to: " + PodcastPickerApp.globalSettings.getStoragePath() + download.destFilename);

                AuthenticationInfo authInfo = download.authInfo;
                DataModel dataModel = DataModel.getDataModel();
                PodcastEpisode episode = dataModel.getPodcastEpisode(download.podcastEpisodeID);
                if (episode != null) {
                    // no auth info provided with the download: take it from the podcast settings
                    if (authInfo == null)
                        authInfo = dataModel.getPodcastAuthenticationInfo(episode.podcastID);

                    if (authInfo != null && authInfo.hasCredentials()) {
                        AuthenticationInfo.AuthenticationScheme authScheme = authInfo.getAuthScheme();
                        // A missing scheme is treated like digest, so pre-authentication is
                        // attempted.
                        if ((authScheme == null || authScheme == AuthenticationInfo.AuthenticationScheme.DIGEST)
                            && download.digestPreAuthResult == PodcastDownload.PreAuthResult.UNKNOWN)
                        {
                            // need to preauth
                            if (PodcastPickerApp.DO_LOG)
                                FileLog.i(TAG, "must pre-auth digest auth");

                            preAuthenticationStarted = true;
                            // store auth info for later use
                            download.authInfo = authInfo;
                            // On this path nothing is enqueued, and the progress thread is not
                            // started below.
                            new PreAuthTask().execute(download);
                        }
                    }
                }

                if (!preAuthenticationStarted) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.url));
                    request.setTitle(download.title);
                    request.setAllowedNetworkTypes(download.allowedNetworkTypes);
                    String storagePath = PodcastPickerApp.globalSettings.getStoragePath();
                    // For SD-card storage the file is first written to the public Podcasts folder.
                    // handleDownloadCompleted() later moves it to the storage path.
                    if (isStorageOnSDCard(storagePath)) // check if we can use public download folder
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PODCASTS, download.destFilename);
                    else
                        request.setDestinationUri(Uri.fromFile(new File(storagePath + download.destFilename)));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setVisibleInDownloadsUi(true);

                    // add authentication if provided
                    if (episode != null) {
                        if (authInfo == null)
                            authInfo = dataModel.getPodcastAuthenticationInfo(episode.podcastID);
                        if (authInfo != null && authInfo.hasCredentials()) {
                            // && binds tighter than ||, so BASIC always gets a header, while
                            // DIGEST gets one only after pre-authentication finished with DONE.
                            if (authInfo.getAuthScheme() == AuthenticationInfo.AuthenticationScheme.BASIC  ||
                                    authInfo.getAuthScheme() == AuthenticationInfo.AuthenticationScheme.DIGEST &&
                                    download.digestPreAuthResult == PodcastDownload.PreAuthResult.DONE)
                            {
                                try {
                                    String authHeader = authInfo.createAuthHeader((new URL(download.url)));
                                    if (authHeader.length() > 0)
                                        request.addRequestHeader("Authorization", authHeader);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    request.allowScanningByMediaScanner(); // allow media scanner to grab the file later
                    try {
                        // If the system refuses the destination, the request is pointed at the
                        // public Podcasts folder and enqueued once more, and this second attempt
                        // is not caught.
                        download.downloadId = downloadManager.enqueue(request);
                    }
                    catch(SecurityException exc) {
                        // fallback to default directory
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
                        request.setDestinationUri(Uri.fromFile(new File(dir, download.destFilename)));

                        download.downloadId = downloadManager.enqueue(request);
                    }

                    // set queued status
                    if (download.downloadListener != null) {
                        download.downloadListener.DownloadQueued(download);
                    }
                    // Saved before it is added to the list, so a download enqueued just before a
                    // restart is reloaded by the constructor.
                    download.save();
                    synchronized (pendingDownloads) {
                        pendingDownloads.add(download);
                    }

                    if (PodcastPickerApp.DO_LOG) {
                        FileLog.i(TAG, "added request to queue: " + download.title);
                        FileLog.i(TAG, "url: " + download.url);
                        FileLog.i(TAG, "destination folder: " + download.destDir);
                        FileLog.i(TAG, "destination file: " + download.destFilename);
                    }
                    result = true;
                }
            } else {
                result = false;
                if (PodcastPickerApp.DO_LOG)
                    FileLog.i(TAG, "request already in queue");
            }

            // The polling thread is also started when the URL was already pending, so existing
            // entries keep being watched. Only the pre-authentication path skips this step.
            synchronized (pendingDownloads) {
                if (!preAuthenticationStarted && !progressThreadRunning) {
                    progressThreadRunning = true;
                    startProgressThread();
                }
            }
        }
        else {
            // Invalid URLs return false without queuing anything or starting the polling thread.
            FileLog.e(TAG, "Invalid download url: " + ((download.url != null) ? download.url : "<null>"));
        }
        return result;
    }
}
