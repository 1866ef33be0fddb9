package com.solvivel.laguminang2018lengkap;

import android.widget.Toast;

final class Audio399130$19 implements Runnable {
    final Audio399130 outer;
    
    Audio399130$19(final Audio399130 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so only the toast
        // remains.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
