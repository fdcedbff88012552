package com.miladex.base;

import com.miladex.model.Recording;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Video recordings waiting to upload (by bare name) and the upload status the cloud storage
 * reports (by full path).
 */
public class UploadQueue {
    private static UploadQueue instance;

    private final Set<String> pending = new LinkedHashSet<>();
    private final Map<String, int[]> progress = new HashMap<>();

    public static UploadQueue get() {
        if (instance == null) {
            instance = new UploadQueue();
        }
        return instance;
    }

    /**
     * False when RecordingStorage.UPLOAD_LIMIT recordings already wait.
     */
    public boolean add(String name) {
        if (pending.contains(name)) {
            return true;
        }
        if (pending.size() >= RecordingStorage.UPLOAD_LIMIT) {
            return false;
        }
        pending.add(name);
        return true;
    }

    public boolean isPending(String name) {
        return pending.contains(name);
    }

    public void setPending(String name, boolean isPending) {
        if (isPending) {
            pending.add(name);
        } else {
            pending.remove(name);
        }
    }

    public void clear() {
        pending.clear();
        progress.clear();
    }

    /**
     * Recordings found in the cloud listing are uploaded, so they no longer wait.
     */
    public void updateRecordings(List<Recording> recordings) {
        for (Recording recording : recordings) {
            pending.remove(getRecordingKey(recording));
        }
    }

    public String getRecordingKey(Recording recording) {
        return new File(recording.getFilename()).getName();
    }

    public void updateProgress(String path, int status, int uploadType) {
        progress.put(path, new int[]{status, uploadType});
    }

    /**
     * The storage reports status 1 when an upload starts and 2 when it stops on an error.
     */
    public boolean isUploading(String path) {
        int[] value = progress.get(path);
        return value != null && value[0] == 1;
    }
}
