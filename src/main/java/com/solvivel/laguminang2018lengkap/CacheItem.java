/*
 * Holds the per-uri record that AudioCacheMap stores, reads and writes to JSON.
 */
package com.solvivel.laguminang2018lengkap;

/** One track in the audio cache: its state, download progress and local file. */
class CacheItem {

    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * volatile makes a write from one thread visible to readers on others without a lock.
     */
    volatile CacheState state = CacheState.NONE;
    volatile boolean downloaded;
    volatile String localFile;
    volatile int progress;
    volatile int playbackPosition;

    static CacheItem empty() {
        return EMPTY;
    }
}
