/*
 * An inert CloudSyncManager: the constructor ignores its callback, isAvailable always returns
 * false, getStatus returns 0 and setEnabled does nothing.
 */
package com.miladex.storage.cloud;

import android.app.Activity;

import com.miladex.storage.CloudSyncManager;
import com.miladex.storage.StorageCallback;

public class DisabledCloudStorage extends CloudSyncManager {

    public DisabledCloudStorage(StorageCallback callback) {
    }

    public static boolean isAvailable(Activity activity) {
        return false;
    }

    public static int getStatus() {
        return 0;
    }

    public static void setEnabled(Activity activity, boolean shouldEnable) {
    }
}
