/*
 * Sets up process-wide state at startup. It stores itself as a static instance, loads the first
 * stored Settings record or creates one, and wires the privacy, billing, data model, image cache
 * and download helpers. It then starts a background pass that deletes stray download files and, on
 * Android Q and later, migrates unplayed downloads once. The static getters let code without a
 * Context reach the instance, settings, billing object and display metrics, so they only hold
 * values after onCreate has run. It also registers screen and connectivity receivers and schedules
 * a periodic feed check job.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedUpdateCheckJobService;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.InAppBillingImpl;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastEpisodeCache;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.privacymanager.ActiveNetwork;
import com.welbelia.privacymanager.PrivacyManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import androidx.multidex.MultiDex;

/**
 * The apps context, used when we need context and don't have access to any
 * other object that can deliver context
 */
public class PodcastPickerApp extends MultiDexApplication {

    /**
     * Guards debug logging calls such as the one in onCreate; as a static boolean it is false
     * unless other code sets it.
     */
    public static boolean DO_LOG;
    public static final String TAG = "PodcastPickerApp";
    public final static int SHOW_EPISODE_ACTIVITY = 101;

    /**
     * Assigned at the start of onCreate; getContext dereferences it, so calling getContext before
     * then throws.
     */
    private static PodcastPickerApp instance;
    /**
     * Assigned in onCreate from the database or a new record; the privacy callback, getAppNameId
     * and the background pass all read it at call time.
     */
    public static Settings globalSettings;
    private static DisplayMetrics displayMetrics;
    private static final int MY_BACKGROUND_JOB = 0;

    @SuppressLint("StaticFieldLeak")
    private static InAppBillingImpl mIAB;

    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline, using float
     * division, so dp 10 at xdpi 480 gives round(10 * 3.0) = 30. It needs displayMetrics, which is
     * set in onCreate.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private int getAppNameId() {
        return globalSettings.isProVersion() ? R.string.app_name_pro : R.string.app_name;
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static InAppBillingImpl getIAB() {
        return mIAB;
    }

    public static PodcastPickerApp getInstance() {
        return instance;
    }

    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Scheduling a job with an id already in use would replace it, so the pending list is
        // checked first and an existing job keeps its timing.
        if (jobScheduler != null) {
            // Check if we already have a pending job scheduled
            boolean jobPending = false;
            List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
            for (JobInfo ji : pendingJobs)
                if (ji.getId() == MY_BACKGROUND_JOB)
                    jobPending = true;

            if (!jobPending) {
                // Runs FeedUpdateCheckJobService every 10 * 60 * 1000 = 600000 ms, that is every
                // ten minutes, and only on an unmetered network.
                final JobInfo jobInfo = new JobInfo.Builder(MY_BACKGROUND_JOB,
                        new ComponentName(context, FeedUpdateCheckJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setPeriodic(10 * 60 * 1000)
                        .setRequiresCharging(false)
                        .build();
                jobScheduler.schedule(jobInfo);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files must be loaded before any class in them is touched, so this runs
        // right after the base context is attached and before onCreate.
        MultiDex.install(this);
    }

    public String getAppName() {
        int id = getAppNameId();
        return getString(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the init steps below, and anything they call, can already use
        // getInstance and getContext.
        instance = this;

        PlaylistManager.createInstance(getApplicationContext());
        // The lambda defers reading globalSettings until the privacy manager asks, because
        // globalSettings is only assigned further down.
        PrivacyManager.getInstance().init("PodcastPicker", false, new ActiveNetwork(), null,
                () -> globalSettings.isProVersion());

        // The Sugar ORM context must be ready before SugarRecord.listAll reads the settings table
        // below.
        SugarContext.init(this);
        FileLog.open(getFilesDir() + "/log.file", Log.VERBOSE, 5 * 1000 * 1000);
        if (DO_LOG) FileLog.d(TAG, "PodcastPickerApp.onCreate( )");

        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        // Ensure we have global settings. Create them if needed
        List<Settings> settings = SugarRecord.listAll(Settings.class);
        // Only the first stored record is used. A stored sleep timer of 0 minutes is replaced with
        // 30.
        if (settings.size() > 0) {
            globalSettings = settings.get(0);
            if (globalSettings.getSleepTimerMinutes() == 0)
                globalSettings.setSleepTimerMinutes(30);
        }
        else {
            globalSettings = new Settings();
            globalSettings.init();
        }

        Helpers.getInstance().setApplicationContext(getApplicationContext());

        // Initialize in-app billing
        mIAB = new InAppBillingImpl(globalSettings.isProVersion());
        mIAB.init(getApplicationContext());

        DataModel dataModel = DataModel.getDataModel();
        dataModel.setApplicationContext(getApplicationContext());
        ImageCache imageCache = new ImageCache(getApplicationContext().getFilesDir() + "/imageCache");
        dataModel.setImageCache(imageCache);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        dataModel.setSymbolFont(font);

        PodcastDownloadManager.getInstance().init(getApplicationContext());

        // Delete files in the download folder which do not belong to a downloaded podcast episode
        AsyncTask.execute(() -> {
            // Runs on AsyncTask's background executor, so startup does not wait for the disk scan.
            final String podcastDownloadsPath = globalSettings.getStoragePath();
            final File podcastDownloadPathDir = new File(podcastDownloadsPath);
            // listFiles returns null when the path is not a readable directory; cleanup is then
            // skipped, but the Q migration below still runs.
            File[] existingFiles = podcastDownloadPathDir.listFiles();
            if (existingFiles != null) {

                // Every entry in the folder starts out as an orphan, keyed by path, and is removed
                // once a downloaded episode claims it.
                Map<String, File> orphans = new HashMap<>(existingFiles.length);
                for (File file : existingFiles) {
                    orphans.put(file.getPath(), file);
                }

                List<PodcastEpisode> allDownloaded = PodcastEpisodeCache.findAllDownloadedPodcastEpisodes();
                for (PodcastEpisode pe : allDownloaded) {
                    if (pe.mediaFileAvailable) {
                        // Doubled slashes are collapsed so the stored path matches File.getPath;
                        // for example "/d//a.mp3" becomes "/d/a.mp3". Without this the file would
                        // stay in the map and be deleted.
                        orphans.remove(pe.localMediaFilePath.replace("//", "/"));
                    }
                }
                FileLog.i(TAG, "Found orphans: " + orphans.size());
                for (File file : orphans.values()) {
                    if (file.delete()) {
                        FileLog.e(TAG, "Deleted file: " + file.getPath());
                    }
                    else
                    {
                        FileLog.e(TAG, "Failed to delete file: " + file.getPath());
                    }
                }
            }

            // On Android Q (API 29) and later, rename downloaded files which still exist,
            // otherwise enqueue a new download
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Skipped on first launch. didCheckMediaFiles makes it a one-time pass, and the
                // flag is set even after an exception, so a failed pass is not retried.
                if (!globalSettings.isFirstLaunch()) {
                    // Only perform this step if we did not check it previously. In any case, set this flag
                    if (!dataModel.didCheckMediaFiles()) {
                        try {
                            Helpers helpers = Helpers.getInstance();

                            PlaylistManager playlistManager = PlaylistManager.getInstance();

                            // Get downloaded episodes and check if the files still exist
                            for (PodcastEpisode ep : playlistManager.get("downloaded").getPodcastEpisodes()) {
                                if (ep.mediaFileAvailable) {
                                    // Only do this migration if the file was not yet played
                                    if (!ep.played) {
                                        if (helpers.fileExist(ep.localMediaFilePath)) {
                                            // File exists, rename it, so we can access it
                                            final String oldFileName = ep.localMediaFilePath;
                                            // Keeps the trailing slash, so "/x/y/a.mp3" yields
                                            // "/x/y/" and the new full path becomes
                                            // "/x/y/<uuid>.mp3", the same file that newFile names.
                                            final String dir = oldFileName.substring(0, oldFileName.lastIndexOf('/')+1);
                                            final String newFileName = UUID.randomUUID().toString() + "." + ep.getMediaFileExtension();    // Rename file
                                            final String newFileNameFull = dir + newFileName;
                                            final File oldFile = new File(oldFileName);
                                            final File newFile = new File(dir, newFileName);
                                            boolean success = oldFile.renameTo(newFile);

                                            // If the rename fails, the episode is marked as having
                                            // no media file and its old path is kept.
                                            ep.mediaFileAvailable = success;
                                            if (success)
                                                ep.localMediaFilePath = newFileNameFull;

                                            ep.save();
                                        }
                                        else {
                                            // Enqueue for download
                                            final String newFileName = UUID.randomUUID().toString() + "." + ep.getMediaFileExtension();
                                            // A missing file is downloaded again under a fresh
                                            // random name. The callback marks the episode as
                                            // downloading and refreshes the "downloading" playlist
                                            // once the download is queued.
                                            final PodcastDownload pd = new PodcastDownload(ep.name, ep.mediaUrl,
                                                    "podcast_episodes", newFileName, ep.getId(),
                                                    ep.podcastID, (queuedDownload) -> {
                                                        ep.isDownloading = true;
                                                        ep.save();
                                                        playlistManager.updateSpecialPlaylist("downloading");
                                                    }, false);
                                            PodcastDownloadManager.getInstance().download(ep, pd);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            FileLog.e(TAG, "Failed to check downloaded media files: " + e.getMessage());
                        }

                        dataModel.setDidCheckMediaFiles(true);
                    }
                }
            }

        }); // AsyncTask.execute( ... )

        // Register listener for screen on and screen off events
        final IntentFilter screenEventsFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenEventsFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // While playback runs, the progress timer is stopped when the screen turns off and
        // restarted when it turns on. When nothing is playing, both events are ignored.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // If the screen is off, stop the progress update timer
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        PodcastPlayer pp = PodcastPlayer.getInstance(getApplicationContext());
                        if (pp.isPlaying()) {
                            pp.stopUpdatePlayProgressTimer();
                        }
                    }
                    // If the screen is on, start the progress update timer
                    else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        PodcastPlayer pp = PodcastPlayer.getInstance(getApplicationContext());
                        if (pp.isPlaying()) {
                            pp.startUpdatePlayProgressTimer();
                        }
                    }
                }
            }
        }, screenEventsFilter);

        // On Android 7 and later, register the network change receiver programmatically
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7, apps no longer receive CONNECTIVITY_ACTION through a manifest
            // declaration, so the receiver is registered at runtime instead.
            final IntentFilter networkChangeFilter = new IntentFilter();
            networkChangeFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(new WifiStateChangedReceiver(), networkChangeFilter);
        }

        scheduleJob(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android only calls onTerminate in emulated process environments, so this cleanup does
        // not run when a real device kills the process.
        PodcastDownloadManager.getInstance().shutdown(getApplicationContext());

        SugarContext.terminate();
        FileLog.close();
    }

    /**
     * Closes the ORM before deleting the database file, clears the data model, then re-inits
     * Sugar, which works on a new empty database.
     */
    public void reset() {
        SugarContext.terminate();
        deleteDatabase("podcasts.db");
        DataModel.getDataModel().invalidate();
        SugarContext.init(this);
    }
}
