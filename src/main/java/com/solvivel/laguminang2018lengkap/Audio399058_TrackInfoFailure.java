/*
 * Runnable for a failed track-info fetch on the Audio399058 screen; unlike the success paths, it
 * fills no track-info fields and opens no info dialog.
 */
package com.solvivel.laguminang2018lengkap;

import android.widget.Toast;

final class Audio399058_TrackInfoFailure
    implements Runnable {

    final Audio399058 activity;

    Audio399058_TrackInfoFailure(Audio399058 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        this.activity.removeDialog(Audio399058.GETTING_TRACK_INFO_ID);
        // Closes the waiting dialog and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
