/*
 * Keeps a static flag that is true while the service exists: onCreate sets it and onDestroy clears
 * it, so other code can call isRunning without binding.
 */
package com.miladex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miladex.util.Logger;

/**
 * The app's background service. It knows whether it is running: from onCreate until onDestroy.
 */
public class CybrookService extends Service {

    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Logger.info("CybrookService created");
    }

    @Override
    public void onDestroy() {
        running = false;
        Logger.info("CybrookService destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }
}
