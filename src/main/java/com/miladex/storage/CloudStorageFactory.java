/*
 * Holds two process-wide sync managers in static fields, one built around TrackViewStorageCallback
 * and one around LocationStorageProvider. Each is created on first access and is a
 * GoogleDriveStorage, unless FeatureFlags.isChinaBuild() is true, in which case a
 * DisabledCloudStorage takes its place. A connectivity broadcast receiver feeds
 * updateStorageState, which compares against the connection seen on the previous call to pause
 * uploads on both managers when the link drops and resume them when it returns. disableCloud
 * detaches both managers, clears the stored file states and posts a CloudDisableEvent.
 */
package com.miladex.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.eventbus.EventBus;
import com.miladex.network.NetworkStatus;
import com.miladex.storage.cloud.DisabledCloudStorage;
import com.miladex.storage.cloud.GoogleDriveStorage;
import com.miladex.storage.event.CloudDisableEvent;

public class CloudStorageFactory {

    private static CloudSyncManager cloudStorage;
    private static CloudSyncManager locationStorage;

    /**
     * Connection state recorded at the end of the previous updateStorageState call; it starts
     * false, so the first change that finds a connection counts as a reconnect and resumes
     * uploads.
     */
    private static boolean wasConnected = false;

    public static CloudSyncManager getCloudStorage() {
        if (cloudStorage == null) {
            if (!FeatureFlags.isChinaBuild()) {
                cloudStorage = new GoogleDriveStorage(new TrackViewStorageCallback());
            } else {
                cloudStorage = new DisabledCloudStorage(new TrackViewStorageCallback());
            }
        }

        return cloudStorage;
    }

    public static CloudSyncManager getLocationStorage() {
        if (locationStorage == null) {
            if (!FeatureFlags.isChinaBuild()) {
                locationStorage = new GoogleDriveStorage(new LocationStorageProvider());
            } else {
                locationStorage = new DisabledCloudStorage(new LocationStorageProvider());
            }
        }

        return locationStorage;
    }

    public static void startCloud() {
        getCloudStorage().onStart();
    }

    public static void startLocation() {
        getLocationStorage().onStart();
    }

    /**
     * Only the cloud manager is attached to the context here, although disableCloud detaches both
     * managers.
     */
    public static void initStorage(Context context) {
        getCloudStorage().onAttachContext(context);
    }

    public static void disableCloud(Context context) {
        // Stored file states are cleared before the managers detach, and the disable event is
        // posted last, after account prefs have been reset on that build type.
        FileStateStore.clearAll();
        getCloudStorage().onDetachContext(context);
        getLocationStorage().onDetachContext(context);
        if (FeatureFlags.isChinaBuild()) {
            clearAccountPrefs();
        }
        EventBus.post(new CloudDisableEvent());
    }

    public static int getStorageType() {
        if (FeatureFlags.isChinaBuild()) {
            return DisabledCloudStorage.getStatus();
        }

        // Outside that build the result is 1 when the account is local-only and 0 otherwise.
        return AccountPrefs.isLocalOnly() ? 1 : 0;
    }

    public static void pauseAll() {
        getCloudStorage().cancelUploads();
        getLocationStorage().cancelUploads();
    }

    public static void resumeAll() {
        getCloudStorage().continuePendingUploads();
        getLocationStorage().continuePendingUploads();
    }

    /**
     * On a connectivity change, the call acts only while the cloud is not suspended. Otherwise a
     * suspended cloud resumes, and a connected, unsuspended one is left as is.
     */
    public static void updateStorageState(boolean connectivityChanged) {
        if (connectivityChanged) {
            // only react when the connectivity changed since the last call
            if (!AccountPrefs.isCloudSuspended()) {
                if (wasConnected && !NetworkStatus.isConnected()) {
                    pauseAll();
                } else if (!wasConnected && NetworkStatus.isConnected()) {
                    resumeAll();
                }
            }
        } else {
            if (AccountPrefs.isCloudSuspended()) {
                resumeAll();
            } else if (!NetworkStatus.isConnected()) {
                pauseAll();
            }
        }
        // Recorded on every call, whichever branch ran, so the next connectivity change is
        // compared against the state seen now.
        wasConnected = NetworkStatus.isConnected();
    }

    /**
     * Each connectivity change goes to updateStorageState(true), which pauses or resumes uploads.
     */
    public static void registerReceiver(Context context) {
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStorageState(true);
        }
    };

    public static void clearAccountPrefs() {
        AccountPrefs.setAccountEmail(null);
        AccountPrefs.setAccountFolderId(null);
        AccountPrefs.setAccountId(null);
    }
}
