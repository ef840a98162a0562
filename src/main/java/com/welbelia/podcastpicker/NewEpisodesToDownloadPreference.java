/*
 * Holds a download-mode code as a string persisted under the preference's own key. A separate
 * integer count is kept under "auto_download_num" in the same SharedPreferences. The dialog
 * fragment reads and writes both through the getters and setters here.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class NewEpisodesToDownloadPreference extends DialogPreference {

    public NewEpisodesToDownloadPreference(Context context) {
        this(context, null);
    }

    public NewEpisodesToDownloadPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public NewEpisodesToDownloadPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public NewEpisodesToDownloadPreference(Context context,
                                           AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_new_episodes_to_download;
    }

    @SuppressWarnings("unused")
    private static final String TAG = "NewEpisodesToDownloadPreference";

    private String value = "";

    public int getNumberOfEpisodesToDownload() {
        // Returns 1 when no count has been stored yet.
        return getSharedPreferences().getInt("auto_download_num", 1);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is ignored; onSetInitialValue supplies its own fallback.
        return "";
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Uses the persisted code, or "1" (all) when nothing is stored. Because the field starts
        // as "", this call always differs and writes the value back.
        setValue(getPersistedString("1"));
    }

    public void setNumberOfEpisodesToDownload(int i) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("auto_download_num", i);
        editor.apply();
    }

    public void setValue(String value) {
        // Writes only on a change, so saving the same code again does not touch storage.
        if (!this.value.equals(value)) {
            this.value = value;
            persistString(value);
        }
    }
}
