package com.miladex.storage;

import android.text.TextUtils;

/**
 * What a failed Drive request tells the user. Mode 0 (MODE_REPORT) reports the failure, showing
 * the message when there is one. Mode 1 (MODE_RETRY) is for background work that runs again by
 * itself (the sync listing, resumable uploads): its failures stay quiet; maxRetries is kept
 * with it.
 */
public class RetryPolicy {

    public static final int MODE_REPORT = 0;
    public static final int MODE_RETRY = 1;

    private int mode;
    private int maxRetries;
    private String message;

    public RetryPolicy(int mode, String message) {
        this.mode = mode;
        this.message = message;
    }

    public RetryPolicy(int mode, int maxRetries) {
        this.mode = mode;
        this.maxRetries = maxRetries;
    }

    public boolean isEnabled() {
        return mode == MODE_REPORT;
    }

    public boolean isShowError() {
        return !TextUtils.isEmpty(message);
    }

    public String getMessage() {
        return message;
    }
}
