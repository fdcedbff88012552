/*
 * Writes formatted lines to the Android log at a chosen priority; log and debug both use DEBUG.
 * write chooses the tag, moving the arguments along when the first parameter turns out to be a
 * tag. format falls back to the raw format plus the argument list when formatting fails.
 */
package com.miladex.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's log. Each method takes a format and its arguments, formatted only when arguments are
 * given. A first argument without '%' followed by a text is a tag: log("Cloud", "%d files", n).
 */
public class Logger {
    static final String TAG = "TrackViex";

    public static void log(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    public static void debug(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    public static void verbose(String format, Object... args) {
        write(Log.VERBOSE, format, args);
    }

    public static void error(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    private static void write(int priority, String format, Object... args) {
        String tag = TAG;
        // For example, log("Cloud", "%d files", 3) logs "3 files" under Cloud. But info("hello",
        // "x") is also read as a tag: it logs "x" under "hello".
        if (format != null && !format.contains("%") && args != null && args.length > 0
                && args[0] instanceof String) {
            tag = format;
            format = (String) args[0];
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        Log.println(priority, tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is not parsed as a format, so a lone '%' prints as written.
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException | NullPointerException e) {
            // A bad format such as format("%d", "x") logs "%d [x]" instead of throwing.
            return format + " " + Arrays.toString(args);
        }
    }
}
