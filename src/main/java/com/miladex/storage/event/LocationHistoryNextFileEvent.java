package com.miladex.storage.event;

/**
 * The location recorder moved on from a file; lists drop its row.
 */
public class LocationHistoryNextFileEvent {
    public String filename;

    public LocationHistoryNextFileEvent(String filename) {
        this.filename = filename;
    }
}
