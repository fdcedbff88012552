/*
 * Gives static access to strings, dimensions and toasts through the context stored by
 * VieApplication, so every call needs its onCreate to have run. It also tracks app state.
 * onAppForeground and onAppBackground set a per-instance foreground flag, and the foreground call
 * asks DeviceDocStore to refresh if stale. enable and disable set static fields.
 */
package com.miladex.base;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.miladex.storage.firestore.DeviceDocStore;
import com.miladex.util.Logger;

/**
 * Resources and messages through the application context, plus the app's foreground state and
 * the enabled state that StateEvent toggles.
 */
public class ResourceUtils {
    private static ResourceUtils instance;

    /**
     * Starts enabled. disable() leaves enabledMode at its last value.
     */
    private static boolean enabled = true;
    private static int enabledMode = 0;
    /**
     * An instance field, so only the object from getInstance() reflects the callbacks made on it.
     */
    private boolean foreground = false;

    public static synchronized ResourceUtils getInstance() {
        if (instance == null) {
            instance = new ResourceUtils();
        }
        return instance;
    }

    public static Context getContext() {
        return VieApplication.getContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    /**
     * Same result as getString(resId, args).
     */
    public static String format(int resId, Object... args) {
        return getString(resId, args);
    }

    public static int getDimensionPx(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    public static void showMessage(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public static void toast(String message, int duration) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(getContext(), message, duration).show();
    }

    public void onAppForeground() {
        foreground = true;
        Logger.info("app foreground");
        DeviceDocStore.getInstance().refreshIfStale();
    }

    public void onAppBackground() {
        foreground = false;
        Logger.info("app background");
    }

    public static void enable(int mode) {
        enabled = true;
        enabledMode = mode;
        Logger.info("enabled, mode %d", mode);
    }

    public static void disable() {
        enabled = false;
        Logger.info("disabled");
    }
}
