package com.miladex.storage.event;

/**
 * A location recording's content (and so its duration) changed.
 */
public class LocationHistoryUpdateDurationEvent {
    public final String filename;

    public LocationHistoryUpdateDurationEvent(String filename) {
        this.filename = filename;
    }
}
