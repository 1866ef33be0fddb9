/*
 * One-method callback through which a finished load hands over its TrackInfo.
 */
package com.solvivel.laguminang2018lengkap;

interface LoadCallback {
    void onLoaded(TrackInfo trackInfo);
}
