/*
 * Turns a millisecond count into a clock string, truncating to whole seconds and adding an hours
 * field only when it is nonzero.
 */
package com.lantavel.postmalonebestsong;

import java.util.Locale;

/**
 * Milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int msecs) {
        int secs = msecs / 1000;
        int hours = secs / 3600;
        // Taking minutes modulo 60 drops whole hours: 3,725,000 ms is 3725 s, which gives 1:02:05.
        int minutes = secs / 60 % 60;
        int seconds = secs % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
