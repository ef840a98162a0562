/*
 * Shows a dialog for choosing how new episodes are auto-downloaded and saves the choice to a
 * NewEpisodesToDownloadPreference. onBindDialogView finds four radio buttons and a number field,
 * gives every button one shared click listener, and checks the button that matches the stored mode
 * code. onDialogClosed turns the checked button back into a code (0 latest, 1 all, 2 none, 3
 * number). For mode 3 it also stores the typed count. The listener unchecks the other buttons
 * itself, so at most one stays checked after a click.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

public class NewEpisodesToDownloadDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private static final String TAG = "NewEpisodesToDownloadDialogFragmentCompat";

    private AppCompatRadioButton noneRadioButton;
    private AppCompatRadioButton latestRadioButton;
    private AppCompatRadioButton allRadioButton;
    private AppCompatRadioButton numberRadioButton;
    private EditText numberEditText;

    private String key;

    /**
     * Sets every button in the array to unchecked; the listener passes the three buttons other
     * than the one clicked.
     */
    private void uncheckRadioButtons(AppCompatRadioButton[] buttons) {
        for (AppCompatRadioButton button : buttons) {
            button.setChecked(false);
        }
    }

    /**
     * The key goes into the arguments under "key", which PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    static NewEpisodesToDownloadDialogFragmentCompat
    newInstance(String key) {
        final NewEpisodesToDownloadDialogFragmentCompat
            fragment = new NewEpisodesToDownloadDialogFragmentCompat();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        fragment.key = key;
        return fragment;
    }

    /**
     * Each branch clears the other three buttons. The trailing else belongs only to the
     * number-button test, so clicking none, latest or all also clears focus from the number field.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ( view == noneRadioButton )
                uncheckRadioButtons(new AppCompatRadioButton[]
                        { latestRadioButton, allRadioButton, numberRadioButton });
            if ( view == latestRadioButton )
                uncheckRadioButtons(new AppCompatRadioButton[]
                        { noneRadioButton, allRadioButton, numberRadioButton });
            if ( view == allRadioButton )
                uncheckRadioButtons(new AppCompatRadioButton[]
                        { noneRadioButton, latestRadioButton, numberRadioButton });
            if ( view == numberRadioButton ) {
                uncheckRadioButtons(new AppCompatRadioButton[]
                        { noneRadioButton, latestRadioButton, allRadioButton });
                // Focus moves to the count field so the user can type the number of episodes at
                // once.
                numberEditText.requestFocus();
            }
            else
                numberEditText.clearFocus();
        }
    };

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        numberEditText = view.findViewById(R.id.pref_download_number_edittext);
        noneRadioButton = view.findViewById(R.id.pref_radiobutton_auto_download_none);
        latestRadioButton = view.findViewById(R.id.pref_radiobutton_auto_download_latest);
        allRadioButton = view.findViewById(R.id.pref_radiobutton_auto_download_all);
        numberRadioButton = view.findViewById(R.id.pref_radiobutton_auto_download_number);

        noneRadioButton.setOnClickListener(onClickListener);
        latestRadioButton.setOnClickListener(onClickListener);
        allRadioButton.setOnClickListener(onClickListener);
        numberRadioButton.setOnClickListener(onClickListener);

        // Nothing is pre-checked unless the dialog's preference is the expected type.
        DialogPreference preference = getPreference();
        if (preference instanceof NewEpisodesToDownloadPreference) {
            NewEpisodesToDownloadPreference downloadPreference = (NewEpisodesToDownloadPreference) preference;
            String storedMode = downloadPreference.getValue();
            if (storedMode != null) {
                // A stored code outside 0 to 3 matches no case and leaves all four buttons
                // unchecked.
                int value = Integer.parseInt(storedMode);
                switch (value) {
                    case 0:
                        latestRadioButton.setChecked(true);
                        break;
                    case 1:
                        allRadioButton.setChecked(true);
                        break;
                    case 2:
                        noneRadioButton.setChecked(true);
                        break;
                    case 3:
                        numberRadioButton.setChecked(true);
                        // The count lives in its own shared preference and defaults to 1, so it is
                        // shown only in number mode.
                        numberEditText.setText(String.valueOf(downloadPreference.getNumberOfEpisodesToDownload()));
                        break;
                }
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if ( positiveResult ) {
            // Starting at 0 means a checked latest button, or no checked button, both save as code
            // 0 (latest).
            int value = 0;
            DialogPreference preference = getPreference();
            if (preference instanceof NewEpisodesToDownloadPreference) {
                if ( allRadioButton.isChecked() ) {
                    value = 1;
                }
                else if ( noneRadioButton.isChecked() ) {
                    value = 2;
                }
                else if ( numberRadioButton.isChecked() ) {
                    // Code 3 is saved even if the count is not, so an empty field keeps the
                    // previous count.
                    value = 3;
                    String numberText = numberEditText.getText().toString();
                    if ( !numberText.isEmpty() ) {
                        try {
                            int numberOfEpisodes = Integer.parseInt(numberText);
                            NewEpisodesToDownloadPreference downloadPreference
                                    = (NewEpisodesToDownloadPreference) preference;
                            downloadPreference.setNumberOfEpisodesToDownload(numberOfEpisodes);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Failed to parse string: " + numberText);
                        }
                    }
                }
                ((NewEpisodesToDownloadPreference) preference).setValue(String.valueOf(value));
            }
        }
    }
}
