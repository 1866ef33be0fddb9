/*
 * Each method identifies a cached track by its source URI string and reports its state, progress
 * or downloaded flag.
 */
package com.solvivel.laguminang2018lengkap;

/** Takes the state changes of cached tracks. */
interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setCacheProgress(String fromUri, int progress);

    void setItemDownloaded(String fromUri, boolean downloaded);
}
