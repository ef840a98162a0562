/*
 * Provides the global settings screen on top of SettingsFragment. onCreate binds the app-wide
 * settings, loads the preference XML, fills in defaults and summaries, then wires per-key
 * behaviour: a permission-gated storage folder picker, a playlist list refreshed on each click,
 * removal of the playback speed entry, and a reset action that closes the screen.
 * updatePrefSummary formats a summary for each known key and then pushes the preference's value
 * into the settings object, so both startup and later changes pass through it.
 */
package com.welbelia.podcastpicker;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;

public class SettingsGlobalFragment extends SettingsFragment {


    /**
     * Left empty; preferences are added in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede initPreferences, which dereferences settings.
        settings = PodcastPickerApp.globalSettings;
        initPreferences();
        this.addPreferencesFromResource(R.xml.preferences);
        Activity activity = getActivity();
        if (activity != null) {
            // With readAgain true the XML defaults are applied again, but only to keys that have
            // no stored value yet.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
        }
        // Runs after defaults are written so every summary reflects a stored value.
        initSummary(getPreferenceScreen());
        Preference preference = findPreference("storage_folder");
        if (preference != null) {
            updatePrefSummary(preference);
            preference.setOnPreferenceClickListener(clickedPreference -> {
                String storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
                int permissionCheckRead = ContextCompat.checkSelfPermission(getActivity(), storagePermission);
                int permissionCheckWrite = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Both permissions are needed to open the dialog directly. Otherwise the rationale
                // check below asks about write when read is already granted, and about read in
                // every other case.
                if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                        permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                    showSelectStorageDialog();
                } else {
                    // Check whether we should show a rationale
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionCheckRead ==
                            PackageManager.PERMISSION_GRANTED ? Manifest.permission.WRITE_EXTERNAL_STORAGE : storagePermission)) {
                        // Without a view no rationale is shown and nothing is requested; with one,
                        // an indefinite snackbar waits for OK before requesting.
                        View v = getView();
                        if (v != null) {
                            Snackbar snackbar = Snackbar.make(v, R.string.request_storage_access, Snackbar.LENGTH_INDEFINITE);
                            View snackbarView = snackbar.getView();
                            // White background with black text for the snackbar.
                            snackbarView.setBackgroundColor(getResources().getColor(R.color.white));
                            TextView text = snackbarView.findViewById(R.id.snackbar_text);
                            text.setTextColor(getResources().getColor(R.color.black));
                            snackbar.setAction(R.string.ok, view -> requestPermissions());
                            snackbar.show();
                        }
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions();
                    }
                }
                // Returning true marks the click as handled.
                return true;
            });
        }
        ListPreference playlistPreference = findPreference("add_to_playlist");
        if (playlistPreference != null) {
            // Filled now for the summary, and again on every click so playlists created since then
            // appear; returning false lets the list dialog still open.
            setPlaylistListPreferenceData(playlistPreference);
            playlistPreference.setOnPreferenceClickListener(clickedPreference -> {
                setPlaylistListPreferenceData(playlistPreference);
                return false;
            });
        }
        PreferenceCategory category = findPreference("playback");
        FloatListPreference speedPreference = findPreference("playback_speed");
        if (category!=null && speedPreference != null) {
            // Removes playback speed from the playback category, so this screen never shows it.
            category.removePreference(speedPreference);
        }
        preference = getPreferenceScreen().findPreference("resetDialog");
        if (preference!=null) {
            // Reinitializes the global settings, rebinds them to the preferences and closes the
            // screen; returning false keeps newValue from being stored.
            preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                PodcastPickerApp.globalSettings.init();
                initPreferences();
                this.getActivity().finish();
                return false;
            });
        }
    }

    /**
     * Requests read then write, the order whose result indices the activity's handler reads.
     */
    private void requestPermissions() {
        Activity activity = getActivity();
        if (activity != null) {
            // Request the permission. As the result of the request, the
            // onRequestPermissionsResult() callback method is invoked with the
            // same id.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(getActivity(),
                    permissions,
                    SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Opened by the storage preference click and by the activity after a grant. The chosen path
     * goes into the global settings and the storage_folder preference; a changed value reaches
     * onSharedPreferenceChanged while resumed, which offers to move downloads.
     */
    void showSelectStorageDialog() {
        SelectStorageDialog.showDialog(getActivity(), new SelectStorageDialog.RunnableWithString() {
            @Override
            public void run(String path) {
                PodcastPickerApp.globalSettings.setStoragePath(path);
                Preference preference = findPreference("storage_folder");
                if (preference != null) {
                    SharedPreferences preferences = preference.getSharedPreferences();
                    preferences.edit().putString("storage_folder", path).apply();
                    updatePrefSummary(preference);
                }
            }
        });
    }

    @Override
    protected void updatePrefSummary(Preference p) {
        // Zero means no summary resource was picked, and no summary is set.
        int id = 0;
        if (p instanceof NumberPickerPreference) {
            switch (p.getKey()) {
                case "begin_offset":
                case "back_offset":
                case "forward_offset":
                    id = R.string.pref_summary_skip_seconds;
                    break;
                case "max_episodes_in_feed":
                    id = R.string.pref_summary_max_episodes_in_feeds;
                    break;
                case "keep_played_episodes":
                    // Picks wording by value: 0 and 1 have their own strings, any other count,
                    // such as 3, uses the general one.
                    switch (((NumberPickerPreference)p).getReadValue()) {
                        case 0:
                            id = R.string.pref_summary_keep_no_played_episode;
                            break;
                        case 1:
                            id = R.string.pref_summary_keep_last_played_episode;
                            break;
                        default:
                            id = R.string.pref_summary_keep_played_episodes;
                            break;
                    }
                    break;
                case "min_free_space":
                    id = R.string.pref_summary_min_free_space;
                    break;
                case "update_interval":
                    id = R.string.pref_summary_update_interval;
                    break;
            }
            if (id != 0) {
                // The chosen format string is filled with the picker's number.
                p.setSummary(String.format(getString(id), ((NumberPickerPreference) p).getReadValue()));
            }
        } else if (p instanceof ListPreference) {
            switch (p.getKey()) {
                case "add_to_playlist":
                    String playlistId = ((ListPreference) p).getValue();
                    // A null, empty or "None" value reads as not adding; a guid with no matching
                    // playlist leaves the summary unchanged.
                    if (playlistId == null || playlistId.equals("None") || playlistId.length() == 0) {
                        p.setSummary(getString(R.string.pref_summary_do_not_add_to_playlist));
                    } else {
                        Playlist playlist = PlaylistManager.getInstance().get(playlistId);
                        if (playlist != null) {
                            p.setSummary(String.format(getString(R.string.pref_summary_add_to_playlist), playlist.name));
                        }
                    }
                    break;
                case "auto_download":
                    // The stored string is parsed as an integer: 0 latest, 1 all, 2 none.
                    switch (Integer.parseInt(((ListPreference) p).getValue())) {
                        case 0:
                            id = R.string.pref_summary_auto_download_latest;
                            break;
                        case 1:
                            id = R.string.pref_summary_auto_download_all;
                            break;
                        case 2:
                            id = R.string.pref_summary_auto_download_none;
                            break;
                    }
                    p.setSummary(getString(id));
                    break;
            }
        }else if (p!=null && p.getKey().equals("storage_folder")) {
            String path = PodcastPickerApp.globalSettings.getStoragePath();
            // Cuts the path at "Android", so "/storage/emulated/0/Android/data/x" shows as
            // "/storage/emulated/0/".
            int start = path.indexOf("Android");
            if (start != -1)
                path = path.substring(0,start);
            p.setSummary(String.format(getString(R.string.pref_summary_storage_folder), path));
        }
        // Every non-null preference ends here, so the settings object sees each change by key.
        if (p!=null)
            settings.updateFromPreferences(p.getSharedPreferences(), p.getKey());
    }

}
