/*
 * Failure path of the Audio399098 track info fetch, as a Runnable that holds only the activity
 * because no item data is shown.
 */
package com.solvivel.laguminang2018lengkap;

import android.widget.Toast;

final class Audio399098_TrackInfoFailure
    implements Runnable {

    final Audio399098 activity;

    Audio399098_TrackInfoFailure(Audio399098 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        this.activity.removeDialog(Audio399098.DIALOG_WAIT_GETTING_INFO);
        // Closes the waiting dialog and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
