package com.miladex.base;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.miladex.analytics.Analytics;
import com.miladex.eventbus.EventBus;
import com.miladex.model.DaoHelper;
import com.miladex.storage.CloudStorageFactory;
import com.miladex.storage.firestore.DocEventSender;

/**
 * The manifest's application. It keeps the application context for the static helpers and sets
 * up at launch what the jobs use: the database, the power state listener and analytics.
 */
public class VieApplication extends Application {
    private static Context context;

    public static DaoHelper daoHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        daoHelper = DaoHelper.get();
        PowerStateManager.getInstance(this);
        PowerStateManager.registerReceivers(this);
        // the messages posted on the bus go to the user's other devices
        EventBus.register(DocEventSender.getInstance());
        CloudStorageFactory.registerReceiver(this);
        Analytics.setAnalytics(FirebaseAnalytics.getInstance(this));
        Analytics.trackAppOpen();
    }

    public static Context getContext() {
        return context;
    }
}
