package com.miladex.events;

/**
 * A change of the app's state. PowerStateManager re-logs the power state on each one, and a
 * TYPE_TOGGLE event also turns ResourceUtils on or off by its enabled flag.
 */
public class StateEvent {

    public static final int TYPE_TOGGLE = 1;

    public int type;
    public boolean enabled;

    public StateEvent(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }
}
