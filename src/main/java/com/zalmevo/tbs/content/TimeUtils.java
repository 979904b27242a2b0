/*
 * Formats playback positions for display.
 */
package com.zalmevo.tbs.content;

import java.util.Locale;

public class TimeUtils {
    /**
     * Seconds as "mm:ss" for the ad progress labels, e.g. 75.6 gives "01:15".
     */
    public static String secondsToTimeString(double seconds) {
        // The cast drops the fraction. Minutes are not capped at two digits, so 6000 seconds
        // prints as "100:00".
        int total = (int) seconds;
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }
}
