package com.solvivel.laguminang2018lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and leaves the
 * content ad layout empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void clearQueuedAd() {
    }
}
