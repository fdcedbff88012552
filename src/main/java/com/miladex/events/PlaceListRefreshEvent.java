package com.miladex.events;

/**
 * A place list came to the front and asks for fresh places (type 1: the list was resumed).
 */
public class PlaceListRefreshEvent {

    private final int type;

    public PlaceListRefreshEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
