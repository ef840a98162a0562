/*
 * Confirmation dialog for a ResetSettingsPreference. newInstance stores the preference key under
 * "key", which the base dialog class uses to find its preference. A positive close calls
 * resetSettings on that preference; other preference types and a negative close do nothing.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

public class ResetSettingsDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    static ResetSettingsDialogFragmentCompat newInstance(String key) {
        final ResetSettingsDialogFragmentCompat fragment = new ResetSettingsDialogFragmentCompat();

        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Callback that is called when the dialog is dismissed.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            DialogPreference pref = getPreference();
            if (pref instanceof ResetSettingsPreference) {
                ResetSettingsPreference prefResetSettings = (ResetSettingsPreference) pref;
                prefResetSettings.resetSettings();
            }
        }
    }
}
