package com.miladex.map.locationhistory;

import com.miladex.event.RecordingsChangedEvent;
import com.miladex.eventbus.EventBus;
import com.miladex.model.Recording;
import com.miladex.storage.event.LocationHistoryUpdateDurationEvent;
import com.miladex.storage.model.CloudFile;

/**
 * Keeps location recordings in step with the cloud: sizes from the listing, and the lists told
 * when recordings change or a download completes.
 */
public class LocationHistoryManager {
    private static LocationHistoryManager instance;

    public static LocationHistoryManager getInstance() {
        if (instance == null) {
            instance = new LocationHistoryManager();
        }
        return instance;
    }

    /**
     * A recording with no known size takes the cloud file's size.
     */
    public void updateRecording(CloudFile file, Recording recording) {
        if (recording.getSize() <= 0) {
            recording.setSize(file.getSize());
        }
    }

    public void updateRecordings(java.util.List<Recording> recordings) {
        if (!recordings.isEmpty()) {
            EventBus.post(new RecordingsChangedEvent());
        }
    }

    public void onFileDownloaded(CloudFile file) {
        EventBus.post(new LocationHistoryUpdateDurationEvent(file.getName()));
        EventBus.post(new RecordingsChangedEvent());
    }
}
