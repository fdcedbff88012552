package com.miladex.events;

import com.miladex.geofencing.PlaceInfo;

/**
 * A place was edited and saved.
 */
public class PlaceEditedEvent {

    private final PlaceInfo place;

    public PlaceEditedEvent(PlaceInfo place) {
        this.place = place;
    }

    public PlaceInfo getPlace() {
        return place;
    }
}
