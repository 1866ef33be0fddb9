/*
 * A plain holder for a track's artist, album and year, each null until set.
 */
package com.solvivel.laguminang2018lengkap;

/** The tags of a track. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
