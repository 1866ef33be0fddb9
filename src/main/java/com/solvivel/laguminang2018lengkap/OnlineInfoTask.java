/*
 * Fetches a stream server's status page on a background thread, parses its seven comma-separated
 * figures into TrackMetadata and hands the result, or null, to the listener on the main thread.
 * Any error along the way, from a bad uri to an unreadable page, ends as null rather than as an
 * exception.
 */
package com.solvivel.laguminang2018lengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". A failure gives null.
 */
class OnlineInfoTask extends TrackInfoTask<String, TrackMetadata> {

    interface Listener {
        void onInfoReceived(TrackMetadata metadata);
    }

    interface ResultListener {
        void onResult(TrackMetadata metadata);

        void onError(String message, int code);
    }

    private final Listener listener;

    OnlineInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Stream servers answer browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits for connecting and for each read, so a silent server ends the task
            // with a timeout, which the catch turns into null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // The cap is checked before each write, so the page stays below 65536 bytes plus
                // one 4096-byte buffer.
                while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The figures of a status page, or null when the page does not hold them. */
    static TrackMetadata parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas inside the
        // title: "<body>3,1,10,100,5,128,Song, Live</body>" gives 3 current, status 1, peak 10,
        // max 100, 5 unique, bitrate 128 and the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            // A non-numeric figure throws NumberFormatException, which is caught below and gives
            // null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Null reaches the listener too, for any failure or unparsable page.
        listener.onInfoReceived(metadata);
    }
}
