package com.miladex.eventbus;

/**
 * Recordings of a storage type (0 video, 1 location) were deleted or changed on this device.
 */
public class StorageChangedEvent {
    private final int type;

    public StorageChangedEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
