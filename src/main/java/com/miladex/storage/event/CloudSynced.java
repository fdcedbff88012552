package com.miladex.storage.event;

/**
 * A cloud listing was applied; type is the callback's upload state (0 video, 1 location).
 */
public class CloudSynced {
    private final boolean success;
    private final int type;

    public CloudSynced(boolean success, int type) {
        this.success = success;
        this.type = type;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getType() {
        return type;
    }
}
