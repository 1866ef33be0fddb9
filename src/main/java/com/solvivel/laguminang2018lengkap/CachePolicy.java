/*
 * Decides cache use from external storage state alone.
 */
package com.solvivel.laguminang2018lengkap;

import android.os.Environment;

/** Downloads live on external storage, so the cache works only while it is mounted. */
final class CachePolicy {
    private CachePolicy() {
    }

    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean keepDownloads() {
        // Keeping downloads and resuming queued ones both follow the mount state, so an unmounted
        // storage turns off all three.
        return isCacheAvailable();
    }

    static boolean resumeQueuedDownloads() {
        return isCacheAvailable();
    }
}
