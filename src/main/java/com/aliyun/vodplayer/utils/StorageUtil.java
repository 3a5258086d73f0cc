/*
 * Measures usable space on external storage and on the data directory, dividing bytes by 1024 so
 * results compare directly with the kb thresholds.
 */
package com.aliyun.vodplayer.utils;

import android.os.Environment;

/**
 * Free space on the device, in kb.
 */
public class StorageUtil {
    /**
     * A download may start only if this much is left once it has finished.
     */
    public static final long MINIST_STORAGE_SIZE = 50 * 1024;
    /**
     * Below this, running downloads are stopped.
     */
    public static final long MIN_STORAGE_SIZE = 20 * 1024;

    public static boolean isExternalMemoryPath(String path) {
        // A null path is never treated as external.
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static long getAvailableExternalMemorySize() {
        // Integer division drops the remainder, so 1536 usable bytes report as 1.
        return Environment.getExternalStorageDirectory().getUsableSpace() / 1024;
    }

    public static long getAvailableInternalMemorySize() {
        return Environment.getDataDirectory().getUsableSpace() / 1024;
    }
}
