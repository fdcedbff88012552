package com.miladex.base;

import com.miladex.model.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Recordings grouped in folders (one per device), as the recording lists read them: video
 * recordings (RecordingStorage, type 0) or location recordings (RecordingManager, type 1).
 * Recordings are named by their bare file name.
 */
public interface RecordingSource {
    List<String> getFolders();

    int getFileCount(String folder);

    List<String> getFiles(String folder);

    File getFile(String name);

    void download(String name);

    void delete(String name, boolean includeCloud);

    boolean upload(String name, int type);

    int getStorageType();

    /**
     * The bare file names of the given recordings, newest first.
     */
    static List<String> namesNewestFirst(List<Recording> recordings) {
        Collections.sort(recordings, new Comparator<Recording>() {
            @Override
            public int compare(Recording a, Recording b) {
                long timeA = a.getDate() == null ? 0 : a.getDate().getTime();
                long timeB = b.getDate() == null ? 0 : b.getDate().getTime();
                return Long.compare(timeB, timeA);
            }
        });
        List<String> names = new ArrayList<>(recordings.size());
        for (Recording recording : recordings) {
            names.add(new File(recording.getFilename()).getName());
        }
        return names;
    }
}
