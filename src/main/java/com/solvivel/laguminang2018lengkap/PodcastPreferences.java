/*
 * Returns the constant STREAM whatever the context, and reads nothing from preferences.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Every screen plays through the streaming player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
