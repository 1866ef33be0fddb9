/*
 * Reads colors and resource ids from a context's theme, and wraps a context in another theme.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed to its final value; if the theme lacks the
        // attribute, data keeps TypedValue's default of 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource an attribute of the theme points to, 0 when it is not set. */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getTextColor(Context context) {
        // Falls back to opaque black when the theme gives no primary text color.
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            array.recycle();
        }
    }
}
