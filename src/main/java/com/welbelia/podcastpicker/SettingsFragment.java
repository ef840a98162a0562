/*
 * Binds a Settings object to the app's default shared preferences and keeps preference summaries
 * current, as the shared base of the settings screens. Subclasses assign settings, call
 * initPreferences and initSummary, and supply updatePrefSummary, which initSummary and the change
 * listener both feed. While the fragment is resumed it listens for preference changes:
 * update-interval changes restart the feed update check service, and a new storage folder prompts
 * the user to move downloaded episodes. That move runs on a worker thread, copying each file,
 * deleting the source and saving the episode's new path.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.FeedUpdateCheckService;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public abstract class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Must be assigned by the subclass before initPreferences runs, since that method dereferences
     * it without a check.
     */
    Settings settings;

    private static final String TAG = "SettingsFragment";


    /**
     * Does nothing while the fragment is detached, leaving settings unbound to any preferences.
     */
    void initPreferences() {
        Activity activity = getActivity();
        if (activity != null) {
            settings.setPreferences(PreferenceManager.getDefaultSharedPreferences(activity));
        }
    }

    /**
     * Builds two parallel arrays: index 0 is the localized "none" label with stored value "None",
     * then one name/guid pair per user playlist, so two playlists give three entries. "None" is
     * the value the summary code treats as no playlist.
     */
    void setPlaylistListPreferenceData(ListPreference listPreference) {
        Context context = getActivity();
        if (context != null) {
            List<Playlist> playlists = PlaylistManager.getInstance().getUserPlaylists();
            ArrayList<CharSequence> entries = new ArrayList<>();
            ArrayList<CharSequence> entryValues = new ArrayList<>();
            entries.add(context.getString(R.string.none));
            entryValues.add("None");
            for (Playlist playlist : playlists) {
                entries.add(playlist.name);
                entryValues.add(playlist.guid);
            }
            listPreference.setEntries(entries.toArray(new CharSequence[0]));
            listPreference.setDefaultValue("None");
            listPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
        }
    }

    /**
     * Depth-first walk: groups recurse into every child and only leaf preferences get a summary;
     * an empty group does nothing.
     */
    void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) p;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                initSummary(group.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Each of the three custom preference types opens its own dialog fragment, created from the
     * preference key and targeted at this fragment; any other type falls back to the default
     * dialog. If the fragment is detached, a custom dialog is neither shown nor passed to the
     * default handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ResetSettingsPreference) {
            dialogFragment = ResetSettingsDialogFragmentCompat.newInstance(preference.getKey());
        }
        else if (preference instanceof NewEpisodesToDownloadPreference) {
            dialogFragment = NewEpisodesToDownloadDialogFragmentCompat.newInstance(preference.getKey());
        }
        if (dialogFragment != null) {
            Activity activity = getActivity();
            if (activity != null) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(fm, "android.support.v7.preference.PreferenceFragment.DIALOG");
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so changes only reach this
     * fragment while it is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference returns null when the key has no preference on this screen, so
        // updatePrefSummary must accept null.
        updatePrefSummary(findPreference(key));
        if (key.equals("update_interval")||key.equals("update_feeds_in_bg")) {
            Context context = getActivity();
            if (context != null) {
                // Either update setting restarts the feed update check service.
                context.startService(new Intent(getActivity(), FeedUpdateCheckService.class));
            }
        } else if (key.equals("storage_folder")) {
            // Choosing yes runs moveDownloads; choosing no leaves existing files at their old
            // paths.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.move_to_new_storage_folder);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> moveDownloads());
            builder.setNegativeButton(R.string.no, (dialog, which) -> {});
            builder.setTitle(R.string.move_downloads);
            builder.show();
        }
    }

    /**
     * Sets the summary of p; p can be null when called from onSharedPreferenceChanged.
     */
    abstract void updatePrefSummary(Preference p);

    private void moveDownloads() {
        PlaylistManager playlistManager = PlaylistManager.getInstance();
        // Downloaded episodes are found through the playlist with id "downloaded"; without it
        // nothing is moved and no dialog appears.
        Playlist playlist = playlistManager.get("downloaded");
        if (playlist != null) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.moving_downloads));
            progressDialog.setMessage("");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // The maximum is the episode count plus one, and each episode adds one before its copy
            // starts, so with 3 episodes the bar stops at 3 of 4.
            progressDialog.setMax(playlist.size() + 1);
            progressDialog.show();
            // File copies run off the UI thread; dialog updates are posted back through
            // runOnUiThread.
            new Thread(() -> {
                try {
                    Activity activity = getActivity();
                    if (activity != null) {
                        String targetPath = PodcastPickerApp.globalSettings.getStoragePath();
                        for (PodcastEpisode episode : playlist.getPodcastEpisodes()) {
                            // Copied into a local so the posted lambda shows this iteration's
                            // name.
                            String episodeName = episode.name;
                            // Appends the part after the last '/' to the storage path, so
                            // "/x/y/ep.mp3" contributes "ep.mp3".
                            String newFilePath = targetPath +
                                    episode.localMediaFilePath.substring(episode.localMediaFilePath.lastIndexOf('/') + 1);
                            activity.runOnUiThread(() -> {
                                progressDialog.setMessage(episodeName);
                                progressDialog.incrementProgressBy(1);
                            });
                            File sourceFile = new File(episode.localMediaFilePath);
                            File destinationFile = new File(newFilePath);
                            // Copy file and modify data model if succeeded
                            if (moveFile(sourceFile, destinationFile)) {
                                // Only a successful move changes and saves the path; a failed one
                                // keeps the old path.
                                episode.localMediaFilePath = newFilePath;
                                episode.save();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop; episodes already moved keep their new, saved
                    // paths.
                    FileLog.e(TAG, "Failed to move downloads: " + e.getMessage());
                } finally {
                    // Runs on success or failure, so the dialog never stays open.
                    progressDialog.dismiss();
                }
            }).start();
        }
    }

    // Move file from src to dest
    private boolean moveFile(File src, File dest) {
        // A file already in the target folder stays: opening dest would truncate src.
        if (src.equals(dest))
            return true;
        // The whole file goes through one channel transfer; the source is deleted only when no
        // IOException occurred.
        boolean success = false;
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            in.transferTo(0, in.size(), out);
            success = true;
        } catch (IOException e) {
            FileLog.e(TAG, "Failed to move file: " + src.getAbsolutePath());
            FileLog.e(TAG, e.getMessage());
        }
        // Checked after the try block, so both channels are already closed when the source is
        // deleted.
        if (success) {
            src.delete();
        }
        return success;
    }
}
