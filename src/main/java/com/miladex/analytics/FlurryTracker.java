package com.miladex.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Thin wrapper over FlurryAgent. logEvent also forwards every event to Firebase.
 */
public class FlurryTracker {

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void startFlurrySession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endFlurrySession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void trackPageView() {
        FlurryAgent.onPageView();
    }

    public static void endTimedEvent(String event) {
        FlurryAgent.endTimedEvent(event);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        // Flurry has a separate overload for no parameters. Firebase receives the map, null or
        // not, either way.
        if (null == params) {
            FlurryAgent.logEvent(event, timed);
        } else {
            FlurryAgent.logEvent(event, params, timed);
        }
        Analytics.logFirebaseEventMap(event, params);
    }
}
