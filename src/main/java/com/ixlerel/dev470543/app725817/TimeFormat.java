package com.ixlerel.dev470543.app725817;

import java.util.Locale;

/**
 * Formats a play position for the time labels: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // Integer division drops partial seconds. 3,599,999 ms gives "59:59" and 3,600,000 gives
        // "1:00:00".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
