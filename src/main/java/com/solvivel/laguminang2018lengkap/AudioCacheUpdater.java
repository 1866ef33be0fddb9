/*
 * Marks one uri as downloaded in a given cache file on the IntentService worker thread: it edits
 * the map registered under that name, else the map read from the file, else a new empty one, then
 * writes the map back and broadcasts SAVED or ERROR with all the starting extras.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is the uri, PATH
 * the downloaded file. SAVED carries back every extra it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.solvivel.laguminang2018lengkap.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without any broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A registered map is changed in memory as well, so its status listener hears the
            // change.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.fromJson(AudioCacheSaver.readFile(this, fileName));
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path and downloaded flag are set before the status, so whoever hears DOWNLOADED
            // already sees both.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map.toJson());
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets the file name, key and
        // path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
