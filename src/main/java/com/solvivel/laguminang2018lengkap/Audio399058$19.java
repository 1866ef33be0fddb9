package com.solvivel.laguminang2018lengkap;

import android.widget.Toast;

final class Audio399058$19
    implements Runnable {

    final Audio399058 this$0;

    Audio399058$19(Audio399058 audio399058) {
        this.this$0 = audio399058;
    }


    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
