/*
 * Base activity that frees image memory when the system reports memory pressure. On the
 * running-low, UI-hidden and running-critical trim levels, it trims the image cache held by the
 * DataModel singleton. Every other level is only logged, and only when logging is on.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;

/**
 * A derived class of AppCompatActivity used for automatic memory management 
 */
@SuppressLint("Registered")
public class MemoryFriendlyActivity extends AppCompatActivity {
    static final String TAG = "MemoryFriendlyActivity";
    
    @Override
    public void onTrimMemory(int level) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "onTrimMemory( ): " + level);
        }
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                final DataModel dataModel = DataModel.getDataModel();
                dataModel.getImageCache().trimMemory();
                break;
        }
    }
}
