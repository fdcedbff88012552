package com.miladex.events;

import com.miladex.geofencing.PlaceInfo;

/**
 * A place was removed and saved.
 */
public class PlaceRemovedEvent {

    private final PlaceInfo place;

    public PlaceRemovedEvent(PlaceInfo place) {
        this.place = place;
    }

    public PlaceInfo getPlace() {
        return place;
    }
}
