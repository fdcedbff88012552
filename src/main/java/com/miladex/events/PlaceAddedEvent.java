package com.miladex.events;

import com.miladex.geofencing.PlaceInfo;

/**
 * A place was added and saved.
 */
public class PlaceAddedEvent {

    private final PlaceInfo place;

    public PlaceAddedEvent(PlaceInfo place) {
        this.place = place;
    }

    public PlaceInfo getPlace() {
        return place;
    }
}
