/*
 * Failure handler for the Audio399130 track info fetch, run as a Runnable that needs only the
 * activity because no item data is shown.
 */
package com.solvivel.laguminang2018lengkap;

import android.widget.Toast;

final class Audio399130_TrackInfoFailure implements Runnable {
    final Audio399130 activity;
    
    Audio399130_TrackInfoFailure(final Audio399130 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio399130.DIALOG_WAIT_GETTING_INFO);
        // The waiting dialog is removed first, so only the toast remains.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
