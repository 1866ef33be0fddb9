/*
 * Reads title, album, artist and year off the main thread with a MediaMetadataRetriever and passes
 * them to the listener in that order. Only the first uri is used: http and https uris go through
 * the header-map data source, and anything else is treated as a local path. A failing source gives
 * four nulls, so the listener is still called.
 */
package com.solvivel.laguminang2018lengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote or local file from its uri. */
class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
