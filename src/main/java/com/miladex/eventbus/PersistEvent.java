package com.miladex.eventbus;

/**
 * A recording row was written. Mode 0 is a new recording; its row id is the key of the row.
 */
public class PersistEvent {
    private final int mode;
    private final Long recordingId;

    public PersistEvent(int mode, Long recordingId) {
        this.mode = mode;
        this.recordingId = recordingId;
    }

    public int getMode() {
        return mode;
    }

    public Long getRecordingId() {
        return recordingId;
    }
}
