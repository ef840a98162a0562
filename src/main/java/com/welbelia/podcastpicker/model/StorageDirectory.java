/*
 * Pairs an Android StorageVolume with a path string. Only the volume is visible to the package;
 * the path is private and nothing in this class reads it.
 */
package com.welbelia.podcastpicker.model;

import android.os.storage.StorageVolume;

/**
 * A storage volume together with its path.
 */

class StorageDirectory {
    @SuppressWarnings("unused")
    private final String path;
    final StorageVolume storageVolume;

    StorageDirectory(StorageVolume storageVolume, String path) {
        this.storageVolume = storageVolume;
        this.path = path;
    }
}
