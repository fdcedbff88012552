package com.miladex.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.miladex.util.Logger;

/**
 * The app's notification listener, enabled by the user in the notification access settings
 * (PowerStateManager.isNotificationListenerEnabled). It only logs what the system tells it.
 */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        Logger.info("NotificationListener connected");
    }

    @Override
    public void onListenerDisconnected() {
        Logger.info("NotificationListener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Logger.debug("NotificationListener posted %s", sbn.getPackageName());
    }
}
