/*
 * Holds a stream's listener counts, status, bitrate and title, with one shared empty instance.
 */
package com.solvivel.laguminang2018lengkap;

/** A live stream's station figures, as its server's status page gives them. */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String streamTitle = "";

    /** No figures; the screens compare with it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        // Maps a null title to an empty string, because the field can be assigned null directly.
        return streamTitle != null ? streamTitle : "";
    }
}
