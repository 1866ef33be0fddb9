/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, asset folder
 * and sound type from the intent, opens the track from the network or the app's assets, writes it
 * into the public folder for that type, and points the system default of that type at the new
 * MediaStore row. From Android 10 the row is inserted first and the file written through it;
 * earlier versions write the file first and register it by path. Any IOException or
 * RuntimeException ends the chain, and the one broadcast becomes ERROR.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for a sound type, registers it in the MediaStore and
 * makes it the default sound of that type; broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.solvivel.laguminang2018lengkap.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type counts as a ringtone. A missing item makes item.uri throw inside the try,
        // so that case also ends as ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = RINGTONE_SET;
        try {
            // For example, TYPE_ALARM gives DIRECTORY_ALARMS, and any type other than notification
            // or alarm falls to DIRECTORY_RINGTONES.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The stored name is the uri's last segment, so a uri ending in /tracks/song.mp3 is
            // saved as song.mp3; before Android 10 it overwrites an earlier file of that name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                    : getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on the MediaStore places the file itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the folder when it is missing; a failed mkdirs on an absent folder stops
                // before any file is written.
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException("Cannot create " + target.getParent());
                }
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + target);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = ERROR;
        }
        Intent broadcast = new Intent(result);
        // Receivers' filters must list CATEGORY_DEFAULT, because an IntentFilter matches an intent
        // only if it holds every category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes both streams even when a read or
     * write fails; the caller hands over both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
