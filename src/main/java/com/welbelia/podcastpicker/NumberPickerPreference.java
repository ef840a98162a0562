/*
 * Preference that stores an integer chosen with a number picker. Its range, step and display
 * labels depend on its key. The constructor sets minValue, maxValue and stepSize from the key,
 * then builds label strings for keys whose labels are scaled. The dialog fragment reads min, max,
 * value and labels from here and writes back through setValue. Callers that need the scaled number
 * use getReadValue.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class NumberPickerPreference extends DialogPreference {

    public NumberPickerPreference(Context context) {
        this(context, null);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public NumberPickerPreference(Context context,
                                   AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // getKey() is only available after super has read the XML attributes, and labels need the
        // range, so this order is required.
        updateMinMaxValues();
        updatePickerValues();
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_number_picker;
    }

    @SuppressWarnings("unused")
    private static final String TAG = "NumberPickerPreference";

    private int maxValue = 100;
    private int minValue = 0;
    private int stepSize = 1;
    private int value;
    private String[] numberValues;

    /**
     * A key not listed here keeps the field defaults: range 0 to 100, step 1.
     */
    private void updateMinMaxValues() {
        switch (getKey()) {
            case "update_interval":
                minValue = 1;
                maxValue = 144;
                stepSize = 10;
                break;
            case "back_offset":
            case "forward_offset":
                minValue = 0;
                maxValue = 100;
                stepSize = 1;
                break;
            case "begin_offset":
                minValue = 0;
                maxValue = 300;
                stepSize = 1;
                break;
            case "max_episodes_in_feed":
                minValue = 1;
                maxValue = 500;
                stepSize = 1;
                break;
            case "min_free_space":
                minValue = 1;
                maxValue = 50;
                stepSize = 100;
                break;
            case "keep_played_episodes":
                minValue = 0;
                maxValue = 50;
                stepSize = 1;
                break;
        }
    }

    private void updatePickerValues() {
        if ( getKey().equals("min_free_space") ||
                getKey().equals("update_interval") ) {
            // Holds maxValue entries, with index i - 1, which relies on minValue being 1 for both
            // keys. update_interval gives 144 labels, "10" to "1440"; min_free_space gives 50
            // labels, "100" to "5000".
            numberValues = new String[maxValue];
            for (int i = minValue; i < maxValue + 1; ++i)
                numberValues[i - 1] = Integer.toString(i * stepSize);
        }
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public String[] getNumberValues() {
        return numberValues;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scales the stored picker position by the step. For example, update_interval at 6 reads 60,
     * and min_free_space at 3 reads 300.
     */
    public int getReadValue() {
        return value * stepSize;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, falling back to minValue when it is absent.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Uses the persisted int, or minValue if none. The field starts at 0, so a value of 0 is
        // not written back.
        setValue(getPersistedInt(minValue));
    }

    public void setValue(int value) {
        // Persists only when the value changes.
        if (this.value != value) {
            this.value = value;
            persistInt(this.value);
        }
    }
}
