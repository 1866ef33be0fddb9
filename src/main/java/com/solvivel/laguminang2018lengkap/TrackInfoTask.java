/*
 * Base of the tasks that fetch track tags: a subclass sets a retriever's data source, reads it
 * with readTags and reports through Listener.
 */
package com.solvivel.laguminang2018lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's details off the main thread. Listeners are called on the main thread, and a
 * cancelled task calls nobody.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order matches the parameters of Listener.onTrackInfo, so tags[0] to tags[3]
        // pass straight through; an absent tag is null.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
