/*
 * Turns player positions in milliseconds into clock strings for display.
 */
package com.lantevel.sholawatsedih;

import java.util.Locale;

/** Player times as the screens show them. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss, or h:mm:ss from an hour on; a negative time (unknown) shows as 0:00. */
    public static String format(int millis) {
        // Division truncates, so 999 ms shows as 0:00; 3,725,000 ms is 3725 s, which splits into 1
        // h, 2 min and 5 s to give "1:02:05".
        int seconds = millis < 0 ? 0 : millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
