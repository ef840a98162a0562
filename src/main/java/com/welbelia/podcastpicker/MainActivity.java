/*
 * Hosts the main screen: a three-tab pager with a tab indicator, plus a welcome overlay whose
 * three buttons open AddPodcastActivity on a chosen tab. onCreate inflates the binding and runs
 * initViews. initViews wires the pager, starts FeedUpdateCheckService if it is not already
 * running, handles the launch intent and asks for storage or notification permissions depending on
 * the Android version. onUserLeaveHint and onResume share the global Settings flags backFromHome
 * and lastActivity, so a return from the home screen reopens the playing episode, the last
 * activity or the last tab. OPML export runs from exportOPML through startExport and the picker
 * result in onActivityResult to writeToOPMLFile.
 */
package com.welbelia.podcastpicker;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.welbelia.podcastpicker.databinding.ActivityMainBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedUpdateCheckService;
import com.welbelia.podcastpicker.model.OpmlWriter;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.podcastpicker.model.State;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends MemoryFriendlyActivity {
    private static final String TAG                 = "MainActivity";
    private static final String LAST_TAB_IDX        = "lastTabIdx";
    /**
     * Request code for the document picker opened by startExport. The other request codes come
     * from PodcastPickerApp (EpisodeActivity), SettingsGlobalActivity (storage, notifications) and
     * DataModel (3, which starts the export when granted).
     */
    private static final int WRITE_REQUEST_CODE     = 4712;

    /**
     * Pager tab to reopen when the user comes back from the home screen to this activity. It is
     * restored from the saved-instance Bundle in onCreate and refreshed from the pager in onPause
     * and onSaveInstanceState.
     */
    private int lastTabIdx                          = 0;
    /**
     * When set, the next onUserLeaveHint records no back-from-home return and clears this flag
     * instead, so each setting skips one hint only.
     */
    private boolean ignoreUserLeaveHint;
    /**
     * Suggested name for the exported document. exportOPML builds it and startExport passes it to
     * the picker; when startExport is called straight from the permission result, it reuses the
     * last built name.
     */
    private String opmlFilename;
    private ActivityMainBinding binding;

    /**
     * Requests POST_NOTIFICATIONS only when it is not yet granted. If the system says a rationale
     * is due, the request waits until the user confirms a dialog; otherwise it is made at once.
     * The answer arrives in onRequestPermissionsResult.
     */
    private void checkNotificationPermissions() {
        if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, POST_NOTIFICATIONS)) {
                // Provide an additional rationale to the user. This would happen if the user has
                // denied the request previously, but it's important for the app to work.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.why_notifications);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Continue with the permission request
                    requestNotificationPermission();
                });
                builder.setTitle(R.string.enable_mini_player);
                builder.show();
            } else {
                requestNotificationPermission();
            }
        }
    }

    @SuppressLint("WrongConstant")
    private boolean checkStoragePermissions() {
        // Returns true only when both read and write storage are already granted. Otherwise it
        // requests both and returns false at once, because the user's answer arrives later in
        // onRequestPermissionsResult.
        boolean permissionGranted = true;
        int permissionRead  = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        int permissionWrite = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

        if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionWrite != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
            permissionGranted = false;
        }
        return permissionGranted;
    }

    private void goBack() {
        finish();
    }

    /**
     * The first-launch flag is cleared and saved before leaving, so the next onResume can hide the
     * welcome overlay. tabIdx selects the AddPodcastActivity tab: 0, 1 or 2, as wired to the three
     * welcome buttons in initViews.
     */
    private void gotoAddActivity(int tabIdx) {
        Settings settings = PodcastPickerApp.globalSettings;
        settings.setIsFirstLaunch(false);
        settings.save();
        Intent intent = new Intent(this, AddPodcastActivity.class);
        intent.putExtra("tab_idx", tabIdx);
        startActivity(intent);
    }

    /**
     * React to the action of the given intent
     * @param intent current intent with action to be handled
     */
    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "handleIntent: action = " + action);
        }
        if (action != null) {
            // A new-download action switches the pager to tab 1, the playlists page in
            // MainFragmentPagerAdapter. A null action or any other action leaves the tab
            // unchanged.
            if (action.equals("com.welbelia.ACTION_NEW_DOWNLOAD")) {
                    binding.indicator.setCurrentItem(1);
            }
        }
    }

    /**
     * Reverses what the else branch in onResume does: the toolbar and main layout are shown and
     * the welcome layout is removed.
     */
    private void hideWelcomeOverlay() {
        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.show();
        }
        binding.mainLayout.setVisibility(View.VISIBLE);
        binding.welcomeLayout.setVisibility(View.GONE);
    }

    /**
     * Scans every running service that ActivityManager reports and compares its class name with
     * FeedUpdateCheckService, stopping at the first match. A null manager counts as not running.
     */
    private boolean isServiceRunning() {
        boolean serviceIsRunning = false;
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                if (FeedUpdateCheckService.class.getName().equals(serviceInfo.service.getClassName())) {
                    serviceIsRunning = true;
                    break;
                }
            }
        }
        return serviceIsRunning;
    }

    public void exportOPML() {
        // The name carries a 14-digit timestamp, from year through seconds, formatted in the
        // default locale. Each export therefore suggests a fresh name made of podcasts_, those
        // digits and .opml.
        opmlFilename = String.format("podcasts_%s.opml", (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date()));
        startExport();
    }

    /**
     * Sets up the views; called from onCreate().
     */
    protected void initViews() {
        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            boolean pro_version = PodcastPickerApp.globalSettings.isProVersion();
            int title = (pro_version ? R.string.app_name_pro : R.string.app_name);
            toolbar.setTitle(title);
        }
        // The tab order comes from the adapter: 0 is podcasts, 1 is playlists and 2 is the episode
        // player. Later tab switches in this class go through binding.indicator.
        final MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        binding.pager.setAdapter(adapter);
        binding.indicator.setViewPager(binding.pager);

        //Check if service is running and if not start it.
        if (!isServiceRunning()) {
            try {
                // A start failure is logged and swallowed, so view setup still completes.
                startService(new Intent(this, FeedUpdateCheckService.class));
            } catch (Exception e) {
                FileLog.e(TAG, "Failed to start FeedUpdateCheckService:");
                FileLog.e(TAG, e.getMessage());
            }
        }
        binding.findPodcastsButton.setOnClickListener(v -> gotoAddActivity(0));
        binding.enterFeedButton.setOnClickListener(v -> gotoAddActivity(1));
        binding.importFeedsButton.setOnClickListener(v -> gotoAddActivity(2));

        final Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }

        // From Android Q on, the short-circuit skips checkStoragePermissions entirely, so the
        // legacy read and write permissions are requested only on older versions. Below Q, a false
        // result means a request is pending.
        FileLog.i(TAG, "Checking Storage Permissions...");
        //Request Permissions if not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkStoragePermissions()) {
            FileLog.i(TAG, "Got Storage Permissions...");
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (Tiramisu), so older
        // versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // This is the return from the EpisodeActivity that onResume opened. If the
            // back-from-home flag is still set and points at this activity, it is cleared and
            // saved, so the next onResume does not redirect again.
            case PodcastPickerApp.SHOW_EPISODE_ACTIVITY:
                final Settings settings = PodcastPickerApp.globalSettings;
                if (settings.backFromHome() && settings.lastActivity().equals(getClass().getName())) {
                    settings.setBackFromHome(false);
                    settings.save();
                }
                break;
            // Result of the document picker opened by startExport. The result code is not checked:
            // a cancelled picker gives no data or no URI, and then nothing is written.
            case WRITE_REQUEST_CODE:
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        runOnUiThread(() -> {
                            try {
                                // Mode "w" opens the chosen document for writing. An IOException
                                // while opening or closing is printed, and the export ends without
                                // any message to the user.
                                final OutputStream stream = getContentResolver().openOutputStream(uri, "w");
                                if (stream != null) {
                                    writeToOPMLFile(stream);
                                    stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, finish() ends this activity explicitly.
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, so the podcasts tab is the fallback.
            lastTabIdx = savedInstanceState.getInt(LAST_TAB_IDX);
            if (PodcastPickerApp.DO_LOG) {
                FileLog.i(TAG, "onCreate: lastTabIdx = " + lastTabIdx);
            }
        } else {
            lastTabIdx = 0;
        }

        // The binding must exist before initViews runs, because initViews and handleIntent reach
        // the views through it. The content view is set only after the views are configured.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        initViews();
        setContentView(binding.getRoot());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onPause");
        }
        // Storing the visible tab here lets onResume restore it after a trip to the home screen.
        lastTabIdx = binding.pager.getCurrentItem();
    }

    @SuppressLint("WrongConstant")
    @SuppressWarnings("SameParameterValue")
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        boolean granted_read = false;
        boolean granted_write = false;

        switch (requestCode) {
            case SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // The array order follows requestPermissions: index 0 is read and index 1 is
                // write. Any other length, such as the empty arrays of a cancelled request, leaves
                // both false and counts as denied.
                if (grantResults.length == 2) {
                    granted_read    = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    granted_write   = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                if (granted_read && granted_write) {
                    FileLog.i(TAG, "Got permissions");
                } else {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        final Snackbar snackbar = Snackbar.make(binding.mainLayout, R.string.request_storage_access, Snackbar.LENGTH_INDEFINITE);

                        // Allow up to three lines of message text.
                        final View snackbarLayout = snackbar.getView();
                        // The snackbar gets a white background with black text.
                        snackbarLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        final TextView snackTextView = snackbarLayout.findViewById(R.id.snackbar_text);
                        snackTextView.setMaxLines(3);
                        snackTextView.setTextColor(getResources().getColor(R.color.black));

                        // The indefinite snackbar stays until the user taps OK. That requests both
                        // storage permissions again, and the answer comes back to this method.
                        snackbar.setAction(R.string.ok, e -> requestPermissions());
                        snackbar.show();
                    }
                }
                break;
            case SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS:
                Log.d(TAG, "got permission to post notifictions");
                break;
            // Only the first result counts, and an empty array leaves granted_write false, so no
            // picker opens. On a grant, startExport opens the document picker with the last built
            // file name.
            case DataModel.PERMISSION_REQUEST_STORAGE_EXPORT:
                if (grantResults.length > 0) {
                    granted_write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (granted_write) {
                    startExport();
                }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onResume");
        }
        final DataModel dataModel = DataModel.getDataModel();
        // The welcome overlay shows when testing, or on a first launch with no subscriptions. For
        // example, a first launch with zero podcasts shows it, while one subscription or a cleared
        // first-launch flag hides it.
        final Settings settings = PodcastPickerApp.globalSettings;
        // Hide Welcome Layout
        if (!settings.isTesting() && (!settings.isFirstLaunch() || dataModel.getSubscribedPodcasts().size() != 0)) {
            hideWelcomeOverlay();
        } else {
            binding.mainLayout.setVisibility(View.GONE);
            binding.welcomeLayout.setVisibility(View.VISIBLE);
            final ActionBar toolbar = getSupportActionBar();
            if (toolbar != null) {
                toolbar.hide();
            }
        }
        updateCurrentLastTabTitle();
        // backFromHome is set by onUserLeaveHint in this activity. It is cleared and saved at
        // once, so the redirect below happens only on the first resume after leaving.
        boolean backFromHome = settings.backFromHome();
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "Back from home: " + backFromHome);
        }
        if (backFromHome) {
            settings.setBackFromHome(false);
            settings.save();
            PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(getApplicationContext());
            // While something plays, the last-viewed IDs are pointed at the playing episode and
            // podcast and saved before EpisodeActivity starts. onActivityResult handles its
            // return.
            if (podcastPlayer.isPlaying()) {
                State state = dataModel.getState();
                state.lastViewedPodcastEpisodeID = state.currentlyPlayingPodcastEpisodeID;
                state.lastViewedPodcastID = state.currentlyPlayingPodcastID;
                state.save();
                startActivityForResult(new Intent(this, EpisodeActivity.class), PodcastPickerApp.SHOW_EPISODE_ACTIVITY);
            } else {
                // Without playback, the last activity recorded by onUserLeaveHint decides the
                // target. No name gives tab 2, this class restores the saved tab, another class
                // name is started by reflection, and an unknown name falls back to tab 2.
                String lastActivityName = settings.lastActivity();
                if (lastActivityName == null || lastActivityName.isEmpty()) {
                    binding.indicator.setCurrentItem(2);
                } else if (lastActivityName.equals(getClass().getName())) {
                    binding.indicator.setCurrentItem(lastTabIdx);
                } else {
                    try {
                        Class<?> lastActivity = Class.forName(lastActivityName);
                        startActivity(new Intent(this, lastActivity));
                    } catch (ClassNotFoundException e) {
                        FileLog.e(TAG, "Class not found: " + lastActivityName);
                        binding.indicator.setCurrentItem(2);
                    }
                }
            }
        } else {
            // On an ordinary resume the player tab is not kept: tab 2 switches to tab 0, and any
            // other tab stays.
            if (binding.pager.getCurrentItem() == 2) {
                binding.indicator.setCurrentItem(0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes the visible tab into the Bundle that onCreate reads back after the activity is
        // recreated.
        lastTabIdx = binding.pager.getCurrentItem();
        outState.putInt(LAST_TAB_IDX, lastTabIdx);
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onSaveInstanceState: lastTabIdx = " + lastTabIdx);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or recents records this class and the back-from-home flag. onResume
        // uses them on return to restore the tab or the playing episode.
        if (!ignoreUserLeaveHint) {
            final Settings settings = PodcastPickerApp.globalSettings;
            settings.setBackFromHome(true);
            settings.setLastActivity(getClass().getName());
            settings.save();
        } else {
            ignoreUserLeaveHint = false;
        }
        super.onUserLeaveHint();
    }

    public void startExport() {
        // ACTION_CREATE_DOCUMENT lets the user choose where to save. The chosen URI comes back in
        // onActivityResult under WRITE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, opmlFilename);
        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    public void updateCurrentLastTabTitle() {
        final PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(getApplicationContext());
        // Tab 2's label shows whether playback is running now, so onResume refreshes it each time.
        // It reads the same player state that getPageTitle in MainFragmentPagerAdapter uses.
        String title = (podcastPlayer.isPlaying() ? getString(R.string.title_currently_playing) : getString(R.string.title_last_played)).toUpperCase();
        binding.indicator.updateTab(2, title, 0);
    }

    private boolean writeToOPMLFile(final OutputStream stream) {
        boolean success = true;
        // Writes every subscribed podcast as UTF-8; closing the writer also closes the stream it
        // wraps. On an IOException it logs the message and stack trace and returns false.
        final Writer outputWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        OpmlWriter opmlWriter = new OpmlWriter();

        try {
            opmlWriter.write(DataModel.getDataModel().getSubscribedPodcasts(), outputWriter);
            outputWriter.close();
        } catch (IOException e) {
            FileLog.e(TAG, "Failed to export OPML file (2): " + e.getMessage());
            FileLog.e(TAG, Arrays.toString(e.getStackTrace()));
            success = false;
        }
        return success;
    }

    private void requestNotificationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{ POST_NOTIFICATIONS },
                SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
    }

    private void requestPermissions() {
        // Read and write are requested together in this order, and onRequestPermissionsResult
        // relies on that order when it reads grantResults by index.
        ActivityCompat.requestPermissions(this,
                new String[]{ READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE },
                SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
