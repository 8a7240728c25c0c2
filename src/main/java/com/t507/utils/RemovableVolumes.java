package com.t507.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/**
 * Finds a mounted removable volume, such as a U disk.
 */
public class RemovableVolumes {

    /**
     * The path of the first mounted removable volume, or "" when there is none.
     */
    public static String getMountedPath(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
                return volume.getDirectory().getPath();
            }
        }
        return "";
    }
}
