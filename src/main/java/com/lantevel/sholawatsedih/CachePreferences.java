/*
 * Holds the app's fixed caching switches and combines one of them with the external storage state.
 * Both switches are compile-time constants, so their getters always return true here.
 */
package com.lantevel.sholawatsedih;

import android.os.Environment;

/** How this app is built to use the audio cache. */
public final class CachePreferences {

    private static final boolean CACHING_ENABLED = true;
    // Downloads left QUEUED (for instance when the app was closed) are started again.
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CachePreferences() {
    }

    /** Caching is on and the storage that holds AudioCacheMap.getDirectory() is mounted. */
    public static boolean isCacheAvailable() {
        // Looks only at primary external storage; a read-only mount (MEDIA_MOUNTED_READ_ONLY)
        // counts as unavailable.
        return isCachingEnabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
