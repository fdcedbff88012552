/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics; the served
 * builds need AndroidX): logEvent(String, Bundle) keeps the events it is given, in order, and
 * logs each one.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /** One logged event: its name and its parameters (null when none were given). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params == null ? null : new Bundle(params);
        }
    }

    private final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params));
        Log.i(TAG, "event " + name + " " + params);
    }

    /** What a run reads back: the events logged so far, in order. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
