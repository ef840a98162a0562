/*
 * A DialogPreference that stores no value of its own and passes the reset to its change listener.
 * The constructors chain down to the four-argument super, using dialogPreferenceStyle as the
 * default style.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class ResetSettingsPreference extends DialogPreference {
    private boolean value = false;

    public ResetSettingsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public ResetSettingsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public ResetSettingsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ResetSettingsPreference(Context context) {
        this(context, null);
    }

    public void resetSettings() {
        final OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        // getOnPreferenceChangeListener returns null when none is registered, so a listener must
        // be set before this is called; it receives true as the new value.
        listener.onPreferenceChange(this, true);
    }
}
