package com.miladex.eventbus;

/**
 * A recording was made; type 1 is a location recording. The id is the row key as text.
 */
public class RecordingEvent {
    private final int type;
    private final String recordingId;

    public RecordingEvent(int type, String recordingId) {
        this.type = type;
        this.recordingId = recordingId;
    }

    public int getType() {
        return type;
    }

    public String getRecordingId() {
        return recordingId;
    }
}
