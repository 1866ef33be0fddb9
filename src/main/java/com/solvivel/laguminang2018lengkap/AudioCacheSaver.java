/*
 * Writes a registered cache map to its private file on the IntentService worker thread and reports
 * SAVED or ERROR, with the file name, as a local broadcast. It also holds the file helpers and the
 * foreground notification that the loader and updater share. The service goes to the foreground in
 * onCreate, before its first intent is handled.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name into that file in the
 * app's private files. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.solvivel.laguminang2018lengkap.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map is turned into an IOException so it reports ERROR
            // through the same path as a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            writeFile(this, fileName, map.toJson());
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static android.app.Notification foregroundNotification(Context context) {
        // Shared by this service and the updater under the same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    static String readFile(Context context, String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Chunks are gathered as bytes and decoded once at the end, so a UTF-8 character split
            // across two 8 KiB reads still decodes whole.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static void writeFile(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
