package com.miladex.base;

import java.io.File;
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
}
