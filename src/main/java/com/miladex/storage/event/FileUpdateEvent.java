package com.miladex.storage.event;

/**
 * A file's sync state changed; type is the callback's upload state (0 video, 1 location).
 */
public class FileUpdateEvent {
    private final int type;

    public FileUpdateEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
