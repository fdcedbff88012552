package com.miladex.event;

/**
 * The user asked to start recording location history (the empty view's action).
 */
public class LocationHistoryRequestedEvent {
    public LocationHistoryRequestedEvent() {
    }
}
