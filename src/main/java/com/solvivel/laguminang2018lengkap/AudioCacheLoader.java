/*
 * Loads a saved cache map on the IntentService worker thread, one intent at a time: the named
 * private file is read, parsed and registered with AudioCacheService, then a local broadcast
 * reports LOADED, FILE_NOT_FOUND or ERROR and carries back the file name and merge flag.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with
 * AudioCacheService under the file's name before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.solvivel.laguminang2018lengkap.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Registration comes before the broadcast, so a LOADED receiver can already fetch the
            // map by its name; an unknown state name in the file makes fromJson throw, which ends
            // as ERROR.
            AudioCacheMap map = AudioCacheMap.fromJson(AudioCacheSaver.readFile(this, fileName));
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only echoed back, and is false when the request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
