/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): the served Flurry has no
 * onPageView. It keeps, in memory and in order, the sessions, page views and events it is given,
 * and logs each one.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** One logged event: its name, its parameters (null when none were given) and whether it is timed. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;
        public boolean ended;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params == null ? null : Collections.unmodifiableMap(new HashMap<>(params));
            this.timed = timed;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static final List<Context> sessions = new ArrayList<>();
    private static int pageViews;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context) {
        sessions.add(context);
        Log.i(TAG, "session started: " + context + " (open sessions: " + sessions.size() + ")");
    }

    public static synchronized void onEndSession(Context context) {
        sessions.remove(context);
        Log.i(TAG, "session ended: " + context + " (open sessions: " + sessions.size() + ")");
    }

    public static synchronized void onPageView() {
        pageViews++;
        Log.i(TAG, "page view " + pageViews);
    }

    public static void logEvent(String event, boolean timed) {
        logEvent(event, null, timed);
    }

    public static synchronized void logEvent(String event, Map<String, String> params, boolean timed) {
        events.add(new Event(event, params, timed));
        Log.i(TAG, "event " + event + " " + params + (timed ? " (timed)" : ""));
    }

    /** Ends the latest running timed event of that name. */
    public static synchronized void endTimedEvent(String event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.timed && !e.ended && e.name.equals(event)) {
                e.ended = true;
                Log.i(TAG, "timed event ended: " + event);
                return;
            }
        }
    }

    /** What a run reads back: the events logged so far, in order. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized boolean isSessionActive() {
        return !sessions.isEmpty();
    }
}
