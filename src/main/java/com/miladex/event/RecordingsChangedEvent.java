package com.miladex.event;

/**
 * Location recordings were added, changed or deleted; folder lists redraw.
 */
public class RecordingsChangedEvent {
    public RecordingsChangedEvent() {
    }
}
