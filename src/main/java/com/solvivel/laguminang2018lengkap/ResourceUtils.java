/*
 * Looks up the app's label resource and turns a string id into text; an id of 0 or less gives an
 * empty string.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Context;

final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The string id of the app's name, the station name in share texts. */
    static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int titleId) {
        return titleId > 0 ? context.getString(titleId) : "";
    }
}
