package com.miladex.storage.event;

/**
 * The outcome of creating a Drive folder: status 1 created, 2 failed.
 */
public class CloudMakeDirEvent {
    public final int status;
    public final String parentId;
    public final String name;

    public CloudMakeDirEvent(int status, String parentId, String name) {
        this.status = status;
        this.parentId = parentId;
        this.name = name;
    }
}
