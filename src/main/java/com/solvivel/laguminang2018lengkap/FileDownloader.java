/*
 * Runs queued download requests one at a time on the service's worker thread, streaming each HTTP
 * body into a side file and renaming it onto the target once it is complete. Cancellation works
 * through the shared cancelled set: onStartCommand marks the uri the moment a CANCEL arrives, the
 * running loop and later queued requests check the mark, and the CANCEL request itself clears it
 * when its turn comes. Every outcome goes out through send as a local broadcast whose action ends
 * in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one at a time. A CANCEL for a uri stops its running
 * download, or drops it while it waits in the queue. Every broadcast carries back the cache file
 * name, the uri and the target path.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.solvivel.laguminang2018lengkap.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Uris whose download is cancelled; the CANCEL intent clears its mark once it is handled. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before the queue reaches it, so a
        // download already in progress sees the mark on its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Requests are handled in arrival order, so every download of this uri queued before
            // the cancel has already been dropped, while ones queued after it run normally.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        if (cancelled.contains(fromUri)) {
            send(intent, "CANCELLED", null);
            return;
        }
        // An existing target counts as done without any network access unless OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(intent, "DOWNLOADED", null);
            return;
        }
        // Bytes go to toPath plus ".part" first, so the target only appears whole, through the
        // rename below.
        File partial = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 ends in the ERROR broadcast with the status line as the message,
            // e.g. "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Refused types match as case-insensitive prefixes: a refused "text/html" catches a
            // content type of "Text/HTML; charset=UTF-8".
            if (mimeType != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    if (mimeType.toLowerCase().startsWith(refused.toLowerCase())) {
                        connection.disconnect();
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            send(intent, "DOWNLOADING", null);
            // getContentLength gives -1 when the server sends no length, and PROGRESS then carries
            // -1 as the total.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped once the uri is
                    // marked.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    // One PROGRESS broadcast for each read of up to 16384 bytes; done counts the
                    // bytes written so far.
                    send(intent, "PROGRESS", progress);
                }
            } finally {
                out.close();
                in.close();
            }
            // The mark is still set here, because the CANCEL request that set it is queued behind
            // this one.
            if (cancelled.contains(fromUri)) {
                partial.delete();
                send(intent, "CANCELLED", null);
            } else if (!partial.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            } else {
                send(intent, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            // Removes whatever part was written, so a failed download leaves no .part file; a null
            // message falls back to the exception's toString.
            partial.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            send(intent, "ERROR", error);
        }
    }

    private void send(Intent request, String result, Intent extras) {
        // The action is PREFIX plus "FileDownloader.broadcast." plus the result. Timestamp
        // defaults to 0 and autoplay to false when the request lacks them, and the extras are
        // merged last, so PROGRESS and ERROR keys sit beside the echoed ones.
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (request.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
