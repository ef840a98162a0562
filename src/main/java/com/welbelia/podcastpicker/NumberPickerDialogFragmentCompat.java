/*
 * Shows a NumberPicker dialog for a NumberPickerPreference. When the dialog is bound, the picker
 * takes its range and current value from the preference. For two keys it also shows scaled labels.
 * On OK, the picker's raw position is written back through setValue.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

public class NumberPickerDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    @SuppressWarnings("unused")
    private static final String TAG = "NumberPickerDialogFragmentCompat";

    private NumberPicker numberPicker;
    private String key;

    /**
     * The key goes into the arguments under "key", the argument PreferenceDialogFragmentCompat
     * uses to look up the preference. The field copy only helps until the fragment is recreated.
     */
    static NumberPickerDialogFragmentCompat newInstance(String key) {
        final NumberPickerDialogFragmentCompat
                fragment = new NumberPickerDialogFragmentCompat();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        fragment.key = key;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates, e.g. on rotation, does not pass through newInstance,
        // but it keeps its arguments.
        key = requireArguments().getString("key");
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        numberPicker = view.findViewById(R.id.number_picker);
        // If the layout has no number_picker view, binding does nothing.
        if ( numberPicker != null ) {
            DialogPreference preference = getPreference();
            if (preference instanceof NumberPickerPreference) {
                NumberPickerPreference numberPickerPreference =
                        (NumberPickerPreference) preference;

                numberPicker.setMinValue(numberPickerPreference.getMinValue());
                numberPicker.setMaxValue(numberPickerPreference.getMaxValue());
                numberPicker.setValue(numberPickerPreference.getValue());
                // Only these two keys have a label array built by the preference, so other keys
                // show plain numbers.
                if (key.equals("min_free_space") || key.equals("update_interval"))
                    numberPicker.setDisplayedValues(numberPickerPreference.getNumberValues());
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // The raw picker value is stored, not the label. For example, picking "60" on
        // update_interval stores 6.
        if ( positiveResult ) {
            DialogPreference preference = getPreference();
            if (preference instanceof NumberPickerPreference) {
                ((NumberPickerPreference) preference).setValue(numberPicker.getValue());
            }
        }
    }
}
