package com.miladex.util;

import android.util.Log;

/**
 * Reports a caught error: it goes to the log with its stack trace.
 */
public class ErrorReporter {
    static final String TAG = "ErrorReporter";

    public static void report(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }
}
