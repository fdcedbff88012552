/*
 * Turns a count of seconds into a clock-style duration, and a Date into the locale's medium date
 * with a short time.
 */
package com.miladex.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05; 125
        // seconds gives 2:05.
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatDate(Date date) {
        if (date == null) {
            // A null date gives an empty string rather than throwing.
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
