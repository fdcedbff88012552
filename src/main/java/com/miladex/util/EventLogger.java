package com.miladex.util;

import com.miladex.analytics.Analytics;

/**
 * The one logger of app events: an event and its value ("id::value") go to the log and to
 * analytics.
 */
public class EventLogger {

    public static void log(String event, String value) {
        Logger.info("event %s: %s", event, value);
        Analytics.trackParamEvent(event, value);
    }
}
