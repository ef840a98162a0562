/*
 * Builds the settings screen for one podcast, using the preferences defined in
 * preferences_podcast. onCreate takes the SpecializedSettings of the podcast last viewed in the
 * DataModel state, stores it in the inherited settings field and checks its authentication info.
 * It then calls initPreferences, inflates the XML, fills in XML defaults and sets summaries
 * through initSummary. updatePrefSummary rewrites the summary of one preference and then copies
 * that key's stored value into settings, so settings must be assigned before any summary is built.
 * The fragment listens for shared-preference changes only between onResume and onPause.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.SpecializedSettings;

/**
 * Fragment used to show the settings present in preferences_podcast.xml
 */
public class SettingsPodcastFragment extends SettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * View models created through this fragment's default factory get no creation extras.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataModel model = DataModel.getDataModel();
        // The podcast comes from the shared app state, not from fragment arguments, so the screen
        // always edits whichever podcast was viewed last.
        SpecializedSettings podcastSettings = model.getPodcastSettings(model.getState().lastViewedPodcastID);
        // This must be assigned before initSummary runs, because updatePrefSummary calls
        // settings.updateFromPreferences for every preference it visits.
        settings = podcastSettings;
        podcastSettings.checkAuthenticationInfo();
        initPreferences();

        // The XML is inflated after initPreferences has run with the podcast's settings in place.
        addPreferencesFromResource(R.xml.preferences_podcast);

        //noinspection ConstantConditions
        FragmentActivity activity = getActivity();
        // getActivity is null when the fragment is not attached, and then no defaults are written.
        if (activity != null) {
            // This writes XML defaults only for keys that have no stored value yet; passing true
            // makes it read the defaults again even if they were applied before.
            PreferenceManager.setDefaultValues(activity, R.xml.preferences_podcast, true);
        }

        initSummary(getPreferenceScreen());

        final ListPreference preference = findPreference("add_to_playlist");
        if (preference != null) {
            // The playlist choices are filled once now and again on every click, so playlists
            // created while the screen is open still appear. Returning false lets the
            // ListPreference go on and open its dialog.
            setPlaylistListPreferenceData(preference);
            preference.setOnPreferenceClickListener(pref -> {
                setPlaylistListPreferenceData(preference);
                return false;
            });
        }

        // Below API level 24 the playback speed entry is taken out of the playback category, so it
        // is never shown there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            PreferenceCategory category = findPreference("playback");
            FloatListPreference speedPreference = findPreference("playback_speed");
            if (category != null && speedPreference != null) {
                category.removePreference(speedPreference);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // This is paired with the registration in onResume, so no change callbacks arrive while
        // the screen is paused.
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    void updatePrefSummary(Preference p) {
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        if (p instanceof NumberPickerPreference) {
            // update the numeric summaries
            int id = 0;
            switch (p.getKey()) {
                case "keep_played_episodes" -> {
                    NumberPickerPreference np = (NumberPickerPreference) p;
                    // The string is chosen from getReadValue but formatted with getValue. A read
                    // value of 1 gives the single-episode wording, and any other value, such as 3,
                    // gives the plural wording.
                    id = np.getReadValue() == 1 ? R.string.pref_summary_keep_last_played_episode :
                            R.string.pref_summary_keep_played_episodes;
                }
                case "forward_offset", "back_offset", "begin_offset" ->
                        id = R.string.pref_summary_skip_seconds;
                case "max_episodes_in_feed" -> id = R.string.pref_summary_max_episodes_in_feed;
            }
            if (id != 0) {
                p.setSummary(String.format(activity.getString(id), ((NumberPickerPreference) p).getValue()));
            }
        } else if (p instanceof ListPreference) {
            switch (p.getKey()) {
                case "auto_download" -> {
                    int resId = 0;
                    ListPreference autoDownloadPreference = (ListPreference) p;
                    int value = Integer.parseInt(autoDownloadPreference.getValue());
                    // Stored values map as follows: "0" gives latest, "1" gives all and "2" gives
                    // none.
                    switch (value) {
                        case 0 -> resId = R.string.pref_summary_auto_download_latest;
                        case 1 -> resId = R.string.pref_summary_auto_download_all;
                        case 2 -> resId = R.string.pref_summary_auto_download_none;
                    }
                    p.setSummary(activity.getString(resId));
                }
                case "add_to_playlist" -> {
                    // The "do not add" summary is set first and stays when the value is null,
                    // empty or "None", or when PlaylistManager has no playlist with that id.
                    p.setSummary(getActivity().getString(R.string.pref_summary_do_not_add_to_playlist));

                    ListPreference playlistPreference = (ListPreference) p;
                    String playlistID = playlistPreference.getValue();
                    if (!(playlistID == null || playlistID.length() == 0 || playlistID.equals("None"))) {
                        Playlist playlist = PlaylistManager.getInstance().get(playlistID);
                        if (playlist != null) {
                            String summaryText = String.format(activity.getString(R.string.pref_summary_add_to_playlist), playlist.name);
                            p.setSummary(summaryText);
                        }
                    }
                }
            }
        } else if (p instanceof EditTextPreference) {
            switch (p.getKey()) {
                case "username" -> {
                    String username = ((EditTextPreference)p).getText();
                    String summary = "";
                    // A null username gives an empty summary rather than the formatted text.
                    if (username != null) {
                        summary = String.format(getString(R.string.username_summary), username);
                    }
                    p.setSummary(summary);
                }
                case "password" -> {
                    String password = ((EditTextPreference)p).getText();
                    if (password != null) {
                        // Only the length of the password is shown. For example, "abc" becomes
                        // "***", and a null password gives an empty summary.
                        int len = password.length();
                        StringBuilder builder = new StringBuilder();
                        for (int index = 0; index < len; index++) {
                            builder.append('*');
                        }
                        p.setSummary(builder.toString());
                    } else {
                        p.setSummary("");
                    }
                }
            }
        }
        // This runs for every preference type, including keys whose summary was not changed above;
        // a key with no preference on this screen (auto_download_num) gives null.
        if (p != null)
            settings.updateFromPreferences(p.getSharedPreferences(), p.getKey());
    }
}
