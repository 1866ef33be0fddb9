/*
 * Turns milliseconds into a clock string with US digits. For example, 3,725,000 ms is 3725 s,
 * shown as 1:02:05, and 59,999 ms shows as 0:59.
 */
package com.solvivel.laguminang2018lengkap;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from an hour on; a negative time is 0:00. */
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
