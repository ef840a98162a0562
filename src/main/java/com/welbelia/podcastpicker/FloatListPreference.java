/*
 * List preference whose chosen value is stored as a float rather than a string. persistString
 * parses the entry value with Helpers.floatFromString, and getPersistedString formats the stored
 * float back into a string for the list to match against its entry values.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.welbelia.podcastpicker.model.Helpers;

public class FloatListPreference extends ListPreference {
   
   public FloatListPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   
   public FloatListPreference(Context context) {
      super(context);
   }
   
   @Override
   protected String getPersistedString(String defaultReturnValue) {
      String v = defaultReturnValue;
      SharedPreferences prefs = getSharedPreferences();
      String key = getKey();
      if (prefs.contains(key)) {
         float floatV = getPersistedFloat(1.0f);
         v = Helpers.getInstance().formatFloatNoTrailingZeros(floatV);
      }
      return v;
   }

   @Override
   protected boolean persistString(String value) {
      boolean res = false;
      // A null value stores nothing and reports false.
      if (value != null) {
         float floatV = Helpers.getInstance().floatFromString(value);
         res = persistFloat(floatV);
      }
      return res;
   }
    
}
