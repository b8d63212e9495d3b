package com.mivorio.dev295341.app292358;

import android.os.Environment;

/**
 * External storage checks made before the cache writes or trusts its files.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    // Mounted for reading and writing.
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Mounted, possibly read-only.
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
